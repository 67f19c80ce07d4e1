/*
 * A fixed "about" screen built on BaseFragment: it inflates the about layout and, once the
 * activity exists, sets the about title, a back button that calls finish, and an empty toolbar
 * menu.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldenor.zyhy.R;

public class CMAboutFragment extends BaseFragment {

    static CMAboutFragment newInstance() {
        CMAboutFragment f = new CMAboutFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_about, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The super call must come first because it looks up the toolbar, which the setters need.
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.about);
        setLeftBack();
        setMenu(0);
    }
}
