package com.obtania.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.obtania.controllers.FragmentStack;

public class FragmentCaltex extends Fragment {

    /**
     * Set by the owner. It stays null until then.
     */
    public FragmentStack stack = null;

    /**
     * @return Should the activity be closed
     */
    public boolean onBackPressed() {
        // With no stack, or an empty one, the activity should close. Otherwise the current
        // fragment is popped and the activity stays open.
        if (stack == null || stack.isEmpty()) {
            return true;
        } else {
            stack.pop(stack.getCurrent());
            return false;
        }
    }

    /**
     * Return the title of the current fragment
     * @return Title
     */
    public String getTitle(Context context) {
        // No title by default.
        return null;
    }
}
