package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalbero.tvdshop.R;

/**
 * The side drawer declared in activity_main. It only supplies the drawer's view;
 * MainActivity.setupNavigationDrawer fills its rows and sizes it through getView().
 * It is a plain Fragment, not a BaseFragment, so it never becomes the current screen.
 */
public class NavigationDrawerFragment extends Fragment {

    public NavigationDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }
}
