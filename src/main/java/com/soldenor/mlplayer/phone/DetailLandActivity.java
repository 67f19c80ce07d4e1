package com.soldenor.mlplayer.phone;

/**
 * The landscape twin of DetailActivity, for courseware whose orientation string contains "L"
 * (BaseActivity.PushFragmentTo and startDialogFragmentForResult with a position). It shows the
 * fragment the same way; the manifest fixes its orientation to landscape.
 */
public class DetailLandActivity extends DetailActivity {
}
