/*
 * Works like the detail host, showing CMGlobal's mDetailFragment after the same hash check. The
 * login exemption here depends on a class name passed under NAME, not on the fragment's own class,
 * and covers only two pages. Closing by fling also plays a slide transition.
 */
package com.soldenor.mlplayer.phone;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMFindPasswordFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMServiceAndSupportFragment;
import com.soldenor.mlplayer.ui.FrameLayoutCustom;
import com.soldenor.mlplayer.ui.LinearLayoutCustom;
import com.soldenor.mlplayer.ui.OnFlingListener;
import com.soldenor.zyhy.R;

public class DialogActivity extends BaseActivity implements OnFlingListener {
	
	/**
	 * Intent extra key whose value is the class name of the fragment being shown.
	 */
	public static final String NAME = "name";
	
	private  boolean mCheckFlingView = false;
	private BaseFragment fragment = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra(NAME);
		// NAME is dereferenced only when mblogin is false, so callers must supply it whenever the
		// user may be logged out.
		if (CMGlobal.getInstance().mLoginUIData.mblogin || name.equals(CMServiceAndSupportFragment.class.getName()) || name.equals(CMFindPasswordFragment.class.getName())) {			
			if (savedInstanceState == null) {
				// The fragment is fetched only on first creation. After a restore, fragment stays
				// null and back presses take the default path.
				fragment  = CMGlobal.getInstance().mDetailFragment;
				if (fragment.hashCode()!= getIntent().getIntExtra("hash", 0)) {
					finish();
				}
				else {
					getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
				}
			} else {
				 Toast.makeText(this, "DetailActivity no branch ", Toast.LENGTH_LONG).show();
				 finish();
			}
		}
		else {
			CMGlobal.getInstance().BackToLogin(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(mCheckFlingView == false ) {
			View v = getWindow().getDecorView().findViewById(R.id.flingcontainer);
			if(v != null) {
				if(v instanceof LinearLayoutCustom) {
					LinearLayoutCustom lv = (LinearLayoutCustom)v;
					lv.setOnFlingListener(this);
				}
				else if(v instanceof FrameLayoutCustom) {
					FrameLayoutCustom fv = (FrameLayoutCustom)v;
					fv.setOnFlingListener(this);
				}
			}
			
			mCheckFlingView = true;
		}
		
	}
	
	@Override
	public void OnFling(int direction) {
		
		if(direction == 2) {
			finish();
			// The transition is set right after finish so the closing animation slides in from the
			// left and out to the right.
			CMGlobal.overridePendingTransition(this, R.anim.slide_in_left, R.anim.slide_out_right);
    	}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	@Override
	public void onBackPressed() {
		if (fragment == null || !fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
