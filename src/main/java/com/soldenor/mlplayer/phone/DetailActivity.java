/*
 * Shows one stored fragment full screen in android.R.id.content. The fragment is taken from
 * CMGlobal's mDetailFragment, which the caller sets before launching and identifies by hashCode in
 * the "hash" intent extra. The fragment is shown only if the user is logged in or it is one of the
 * pages allowed without login; otherwise the user is sent back to login. On its first resume the
 * activity registers as fling listener on the flingcontainer view so a swipe can close it, and
 * back presses go to the fragment first.
 */
package com.soldenor.mlplayer.phone;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMFindPasswordFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMLoadingFragment;
import com.soldenor.mlplayer.CMModifyPasswordFragment;
import com.soldenor.mlplayer.CMSMSRetrievePasswordFragment;
import com.soldenor.mlplayer.CMServiceAndSupportFragment;
import com.soldenor.mlplayer.ui.FrameLayoutCustom;
import com.soldenor.mlplayer.ui.LinearLayoutCustom;
import com.soldenor.mlplayer.ui.OnFlingListener;
import com.soldenor.zyhy.R;

public class DetailActivity extends BaseActivity implements OnFlingListener {
	private  boolean mCheckFlingView = false;
	private BaseFragment fragment ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragment  = CMGlobal.getInstance().mDetailFragment;
		
		// Class names are compared for exact equality, so a subclass of an exempt fragment still
		// needs a login.
		if (fragment!=null && (CMGlobal.getInstance().mLoginUIData.mblogin || 
				fragment.getClass().getName().equals(CMServiceAndSupportFragment.class.getName()) ||
				fragment.getClass().getName().equals(CMFindPasswordFragment.class.getName()) ||
				fragment.getClass().getName().equals(CMModifyPasswordFragment.class.getName()) ||
				fragment.getClass().getName().equals(CMSMSRetrievePasswordFragment.class.getName()) ||
				fragment.getClass().getName().equals(CMLoadingFragment.class.getName()))) {
			if (savedInstanceState == null) {
				// If mDetailFragment was replaced after this launch, the hashes differ and the
				// activity closes without showing anything. A missing extra reads as 0.
				if (fragment.hashCode()!= getIntent().getIntExtra("hash", 0)) {
					finish();
				}
				else {
					getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
				}

			} else {
				 // A recreated instance (savedInstanceState present) is not rebuilt from saved
				 // state; it shows this notice and closes.
				 Toast.makeText(this, "DetailActivity no branch ", Toast.LENGTH_LONG).show();
				 finish();
			}
		}
		else {
			CMGlobal.getInstance().BackToLogin(this);
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void setStatusBar() {
		super.setStatusBar();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The lookup runs only on the first resume. If flingcontainer is absent then, or is
		// neither custom layout, no fling listener is ever set.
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
		
		// Only direction value 2 closes the activity; other values are ignored.
		if(direction == 2) {
			finish();
    	}
	}
	
	 @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        // Reports every touch the views did not consume as unhandled.
	        return false;
	    }
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// The fragment gets first refusal; the default back action runs only when there is no
		// fragment or it returns false.
		if (fragment == null || !fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
	
}
