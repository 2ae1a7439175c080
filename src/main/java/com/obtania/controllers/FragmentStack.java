/*
 * Keeps a manual back stack of FragmentCaltex fragments shown in one container. push moves the
 * current fragment onto a Vector, replaces the container with the new one and makes it visible.
 * pop brings back the last stacked fragment, or, when the stack is empty, removes the given
 * fragment and hides the container. push also gives each fragment a reference to this stack.
 */
package com.obtania.controllers;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.obtania.fragments.FragmentCaltex;

import java.util.Vector;

public class FragmentStack {
    private int id;
    private View view;
    private Context context;
    private FragmentManager manager;
    private Vector<FragmentCaltex> backStack = new Vector<FragmentCaltex>();
    private FragmentCaltex current = null;

    public FragmentStack(Context c, FragmentManager m, View v, int i) {
        context = c;
        manager = m;
        id = i;
        // The container view is looked up inside v by the same id; if it is null, the visibility
        // changes are skipped.
        view = v.findViewById(id);
    }

    public void pop(FragmentCaltex c) {
        if (backStack.size() > 0) {
            FragmentCaltex f = backStack.lastElement();
            if (f != null) {
                // The replace and the later removal of current run as separate transactions, and
                // the restored fragment is then dropped from the stack.
                manager.beginTransaction().replace(id, f).commit();
                backStack.removeElement(f);
            }
            if (current != null)
                manager.beginTransaction().remove(current).commit();
            current = f;
        } else {
            if (c != null)
                manager.beginTransaction().remove(c).commit();

            if (view != null)
                view.setVisibility(View.GONE);
            current = null;
        }
    }

    /**
     * The current fragment moves onto the back stack. current is updated before the commit, which
     * also goes through after the activity saved its state, so the stack matches what shows.
     */
    public void push(FragmentCaltex vc) {
        if (current != null)
            backStack.add(current);

        vc.stack = this;
        if (view != null)
            view.setVisibility(View.VISIBLE);
        current = vc;
        try {
            manager.beginTransaction().replace(id, vc).commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    public boolean isEmpty() {
        // True only when nothing is stacked and nothing is currently shown.
        return  backStack.isEmpty() && current == null;
    }

    public FragmentCaltex getCurrent() {
        return current;
    }
}
