/*
 * Inflates the shared header layout and wires its left button to toggle the sliding menu of the
 * app-wide activity when one is set.
 */
package com.obtania.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obtania.app.App;
import com.obtania.app.R;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class FragmentBase extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.header, null);

        view.findViewById(R.id.btn_header_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // App.activity is cast to SlidingFragmentActivity, so it must be one; while it is
                // null the tap does nothing.
                if (App.activity != null) {
                    ((SlidingFragmentActivity)App.activity).toggle();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
