/*
 * Shows a static layout page and sets its title and back button once the activity exists.
 * newInstance passes no arguments, so the page keeps no state of its own.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldenor.zyhy.R;

/**
 * The service and support page opened from the login screen: how to get help, with the version.
 */
public class CMServiceAndSupportFragment extends BaseFragment {

    public static CMServiceAndSupportFragment newInstance() {
        CMServiceAndSupportFragment f = new CMServiceAndSupportFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_service_support, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.service_support);
        setLeftBack();
        setMenu(0);
    }
}
