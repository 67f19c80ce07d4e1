/*
 * Base activity that wires a shared title bar, toolbar, status bar colour, loading spinner and
 * search slide animation, and routes fragments either into this activity's own back stack or into
 * a separate host activity, depending on what the shared CMGlobal instance's IsPad() returns.
 * Results travel by two matching paths. On the IsPad() path, the start…ForResult methods stash a
 * listener and a pending result that setFragmentResult fills in; onBackStackChanged delivers it
 * once the "dialog" fragment is gone. On the other path, the same calls use the activity result
 * mechanism and onActivityResult forwards to the listener.
 */
package com.soldenor.mlplayer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.phone.DetailLandActivity;
import com.soldenor.mlplayer.phone.DialogActivity;
import com.soldenor.mlplayer.ui.MaterialProgressDrawable;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.zyhy.R;

/**
 * Every activity built on this class registers itself with CMGlobal while alive, and listens to
 * its own fragment back stack only while a dialog result is pending.
 */
@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
	/**
	 * Receives a fragment's result on either routing path, with the same arguments as
	 * onActivityResult.
	 */
	public interface OnFragmentResultListener {
		void onFragmentResult(int requestCode, int resultCode, Intent data);
	}
	
	/**
	 * Looked up lazily from R.id.titletext; every title helper returns silently while the layout
	 * has no such view.
	 */
	private TextView mTitleTextView = null;
	View mTitleView = null;
	Toolbar mToolbar = null;
	private RadioGroup titleGroup;
	private LinearLayout mLoading = null;
	private MaterialProgressDrawable mProgress = null;
	
	/**
	 * mFragResult, mData and mRequestCode hold the pending result on the IsPad() path, reset to 0
	 * and null each time a dialog starts.
	 */
	OnFragmentResultListener mFragListener = null;
	int mFragResult = 0;

	int mRequestCode = 0;
	Intent mData = null;
	
	@Override
	public void setTitle(CharSequence title) {
		// The text title and the radio group are alternate title modes, so showing text hides the
		// group that setGroupTitle makes visible.
		if (mTitleTextView == null) {
			View v = findViewById(R.id.titletext);
			if (v == null)
				return;
			mTitleTextView = (TextView) v;
		}
		mTitleTextView.setText(title);
		
		if (titleGroup != null) {
			titleGroup.setVisibility(View.GONE);
		}
	}
	
	public void setTitleSelected(Boolean select) {
	    if (mTitleTextView!=null) {
	        mTitleTextView.setSelected(select);
        }
    }
	
	public void setGroupTitle() {
		if (titleGroup == null) {
			View v = findViewById(R.id.radiogroup);
			if (v == null)
				return;
			titleGroup = (RadioGroup) v;
		}
		titleGroup.setVisibility(View.VISIBLE);
	}
	
	public void setRadioGroupListener(RadioGroup.OnCheckedChangeListener changeListener) {
		if (titleGroup == null) {
			View v = findViewById(R.id.radiogroup);
			if (v == null)
				return;
			titleGroup = (RadioGroup)v;
		}
		
		titleGroup.setOnCheckedChangeListener(changeListener);
	}
	
	public void setRadioGroupDisable() {
		if (titleGroup != null) {
			int old = titleGroup.getDescendantFocusability(); // 保存ViewGroup 的 original
			titleGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);// 阻止向子View传递事件
			// performClick checks the first button and fires any listener set through
			// setRadioGroupListener, just as a user tap would.
			titleGroup.getChildAt(0).performClick();// 设置需要的效果
			titleGroup.setDescendantFocusability(old); // 还原ViewGroup
		}
	}
	
	public void setRadioGroupIndex(int index) {
		// Only an upper bound is checked; with 3 buttons, index 3 does nothing, while index 1
		// clicks the second button.
		if (titleGroup != null && index<titleGroup.getChildCount()) {
			int old = titleGroup.getDescendantFocusability(); // 保存ViewGroup 的 original
			titleGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);// 阻止向子View传递事件
			titleGroup.getChildAt(index).performClick();// 设置需要的效果
			titleGroup.setDescendantFocusability(old); // 还原ViewGroup
		}
	}
	
	@Override
	public void setTitle(int title) {
		// Resolves the string resource and reuses the CharSequence version, including its hiding
		// of the radio group.
		setTitle(getString(title));
	}

	public void setTitleDrawable(int drawble) {
		if (mTitleTextView == null) {
			View v = findViewById(R.id.titletext);		
			if(v==null)
				return;		
			mTitleTextView = (TextView) v;
		}
		// Places the drawable on the right side of the title text; passing 0 removes it.
		mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,drawble,0);
	}
	
	public void setTitleOnclickListener(View.OnClickListener clickListener) {
		if (mTitleTextView == null) {
			View v = findViewById(R.id.titletext);
			if (v == null)
				return;
			mTitleTextView = (TextView) v;
		}
		mTitleTextView.setOnClickListener(clickListener);
	}
	
	/**
	 * Shows the back icon and makes the navigation button close this activity.
	 */
	public void setLeftBack() {
		setLeftNaviImg(R.drawable.top_but_back_fg);
		setLeftOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public View getTitleView() {
		// Caches only a found view; if R.id.titlebar is absent, null is returned and the lookup
		// repeats on the next call.
		if (mTitleView == null)
			mTitleView = findViewById(R.id.titlebar);
		return mTitleView;
	}
	
	public void setLeftNaviImg(int resid) {
		if (mToolbar == null) {
			View v = findViewById(R.id.toolbar);
			if (v == null)
				return;
			mToolbar = (Toolbar) v;
		}
		// Resource id 0 means no icon, so the navigation icon is cleared instead of loaded.
		if (resid == 0)
			mToolbar.setNavigationIcon(null);
		else
			mToolbar.setNavigationIcon(resid);
	}
	
	public void setLeftOnClick(View.OnClickListener listener) {
		if (mToolbar == null) {
			View v = findViewById(R.id.toolbar);
			if (v == null)
				return;
			mToolbar = (Toolbar) v;
		}
		
		mToolbar.setNavigationOnClickListener(listener);
	}
	
	public void setMenu(int menuId) {
		if (mToolbar == null) {
			View v = findViewById(R.id.toolbar);
			if (v == null)
				return;
			mToolbar = (Toolbar) v;
		}
		
		// The old items are cleared on every call, so menuId 0 leaves the toolbar with an empty
		// menu.
		mToolbar.getMenu().clear();
		if (menuId != 0)
			mToolbar.inflateMenu(menuId);
	}
	
	public void setMenuOnClick(Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
		if (mToolbar == null) {
			View v = findViewById(R.id.toolbar);
			if (v == null)
				return;
			mToolbar = (Toolbar) v;
		}

		mToolbar.setOnMenuItemClickListener(onMenuItemClickListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Turns on debug mode for the MobclickAgent analytics library; onResume and onPause report
        // each visible session to it.
        MobclickAgent.setDebugMode( true );
		
		// Paired with DelCurContext in onDestroy, which runs before super.onDestroy so the
		// activity leaves CMGlobal while it is still whole.
		CMGlobal.getInstance().AddCurContext( this );
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Tinting the status bar after each layout inflation lets subclasses change the colour by
		// overriding setStatusBar.
		super.setContentView(layoutResID);
		setStatusBar();
	}
	
	protected void setStatusBar() {
			StatusBarUtil.setColor(this, getResources().getColor(R.color.theme_normal));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		CMGlobal.getInstance().DelCurContext( this );
		
		super.onDestroy();
	}
		
	public void PopFragments() {
		FragmentManager mgr = getSupportFragmentManager();
		// The count is read once and that many pops are queued; popBackStack is asynchronous, so
		// the stack is not yet empty when this returns.
		int nCount = mgr.getBackStackEntryCount();
		
		while (nCount-- > 0) {
			mgr.popBackStack();
		}
	}
	
	public void PopOneFragment() {
		FragmentManager mgr = getSupportFragmentManager();
		if (mgr.getBackStackEntryCount() > 0 ) {
			mgr.popBackStack();
		}
	}
	
	public void PushFragmentToDetails(BaseFragment fragment, String name) {
		// Uses container id 0, which matters only on the IsPad() path where the fragment replaces
		// a container.
		PushFragmentTo(fragment, name, 0);			
	}
	
	public synchronized void PushFragmentTo(BaseFragment fragment, String name, int id) {		
		// In this mode the fragment replaces the container in place and joins the back stack under
		// name, so Back restores the previous fragment.
		if (CMGlobal.getInstance().IsPad()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(id, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(name);
			ft.commit();
		}
		else {
			Intent intent = new Intent( );
			intent.setClass( BaseActivity.this, DetailActivity.class );
			// Only the hash code goes in the intent; the fragment object itself is passed through
			// CMGlobal.mDetailFragment, which the next push overwrites.
			intent.putExtra( "hash", fragment.hashCode() );
			CMGlobal.getInstance().mDetailFragment = fragment;
			
			startActivity( intent );
		}
	}

	public synchronized void PushFragmentTo(BaseFragment fragment, String name, int id,String position) {
		if (CMGlobal.getInstance().IsPad()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(id, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(name);
			ft.commit();
		}
		else {
			Intent intent = new Intent( );
			// Any position string containing "L", such as "L", opens the landscape host; null or
			// any other string uses DetailActivity.
			if (position!=null&&position.contains("L")) {
				intent.setClass( BaseActivity.this, DetailLandActivity.class );
			}else{
				intent.setClass( BaseActivity.this, DetailActivity.class );

			}
			intent.putExtra( "hash", fragment.hashCode() );
			CMGlobal.getInstance().mDetailFragment = fragment;

			startActivity( intent );
		}
	}
	
	public void PushFragmentToDetails(BaseFragment fragment) {
		PushFragmentToDetails(fragment, null);
	}
	
	/**
	 * Clears this activity's back stack first, so the detail fragment is not stacked above older
	 * entries.
	 */
	public void PushFragmentToDetailsWithPopAll(BaseFragment fragment) {
		PopFragments();
		PushFragmentToDetails(fragment);
	}
	
	/**
	 * Always opens DialogActivity, whatever IsPad() returns.
	 */
	public void PushFragmentToDialogs(BaseFragment fragment) {
		Intent intent = new Intent( );
		intent.setClass( BaseActivity.this, DialogActivity.class );
		intent.putExtra( "hash", fragment.hashCode() );
		CMGlobal.getInstance().mDetailFragment = fragment;
		startActivity( intent );
	}
	
	public void ShowDialogFragment(BaseFragment fragment) {
		if (CMGlobal.getInstance().IsPad()) {
			FragmentManager fg = getSupportFragmentManager();
			FragmentTransaction ft = fg.beginTransaction();
			// Any earlier "dialog" fragment is removed in the same transaction, so at most one is
			// shown; the tag is what onBackStackChanged later looks for.
			Fragment prev = fg.findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);	
			fragment.show(ft, "dialog");
		}
		else {		
			Intent intent = new Intent( );
			intent.setClass( BaseActivity.this, DetailActivity.class );
			intent.putExtra( "hash", fragment.hashCode() );
			CMGlobal.getInstance().mDetailFragment = fragment;			
			startActivity( intent );
		}
	}
	
	public void startDialogFragmentForResult(BaseFragment fragment, int requestCode, OnFragmentResultListener listener) {
		if (CMGlobal.getInstance().IsPad()) {
			// Resetting the result to 0 and null means a dialog closed without setFragmentResult
			// reports result code 0 with no data.
			mFragListener = listener;
			mFragResult = 0;
			mData = null;
			mRequestCode = requestCode;

			// Registered before the dialog is shown, so the back stack change that removes it is
			// seen.
			getSupportFragmentManager().addOnBackStackChangedListener(this);
			ShowDialogFragment(fragment);
		}
		else {
			mFragListener = listener;
			Intent intent = new Intent( );
			intent.setClass( BaseActivity.this, DetailActivity.class );
			intent.putExtra( "hash", fragment.hashCode() );
			CMGlobal.getInstance().mDetailFragment = fragment;			
			// The result returns through onActivityResult, which calls the listener saved above.
			startActivityForResult( intent, requestCode );
		}
	}

	/**
	 * Same as the three-argument version, except that a position containing "L" picks
	 * DetailLandActivity when IsPad() is false.
	 */
	public void startDialogFragmentForResult(BaseFragment fragment, int requestCode, OnFragmentResultListener listener,String position) {
		if (CMGlobal.getInstance().IsPad()) {
			mFragListener = listener;
			mFragResult = 0;
			mData = null;
			mRequestCode = requestCode;

			getSupportFragmentManager().addOnBackStackChangedListener(this);
			ShowDialogFragment(fragment);
		}
		else {
			mFragListener = listener;
			Intent intent = new Intent( );
			if (position!=null&&position.contains("L")){
				intent.setClass( BaseActivity.this, DetailLandActivity.class );
			}else{
				intent.setClass( BaseActivity.this, DetailActivity.class );
			}
			intent.putExtra( "hash", fragment.hashCode() );
			CMGlobal.getInstance().mDetailFragment = fragment;
			startActivityForResult( intent, requestCode );
		}
	}
	
	/**
	 * Like startDialogFragmentForResult, but when IsPad() is false the fragment is hosted in
	 * DialogActivity.
	 */
	public void startFragmentForResultToDialogs(BaseFragment fragment, int requestCode,
			OnFragmentResultListener listener) {
		if (CMGlobal.getInstance().IsPad()) {
			mFragListener = listener;
			mFragResult = 0;
			mData = null;
			mRequestCode = requestCode;
			
			getSupportFragmentManager().addOnBackStackChangedListener(this);
			ShowDialogFragment(fragment);
		}
		else {
			mFragListener = listener;
			Intent intent = new Intent( );
			intent.setClass( BaseActivity.this, DialogActivity.class );
			intent.putExtra( "hash", fragment.hashCode() );
			CMGlobal.getInstance().mDetailFragment = fragment;	
			startActivityForResult( intent, requestCode );
		}
	}
	
	public void setFragmentResult(int resultCode) {
		// When IsPad() returns true, the value waits in fields until the dialog leaves the back
		// stack; otherwise it becomes this activity's result for the caller that started it.
		if (CMGlobal.getInstance().IsPad()) {
			mFragResult = resultCode;
			// The one-argument form clears any data set earlier, so the last call decides what is
			// delivered.
			mData = null;
		}
		else {
			setResult(resultCode);
		}
	}
	
	public void setFragmentResult(int resultCode, Intent data) {
		if (CMGlobal.getInstance().IsPad()) {
			mFragResult = resultCode;
			mData = data;
		}
		else {
			setResult(resultCode, data);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaching this activity goes to the current listener, whatever the request
		// code; the listener stays set afterwards.
		if (mFragListener != null) {
			mFragListener.onFragmentResult(requestCode,  resultCode, data);
		}
	}

	@Override
	public void onBackStackChanged() {
		FragmentManager fg = getSupportFragmentManager();
		Fragment prev = fg.findFragmentByTag("dialog");
		// Back stack changes that leave the "dialog" fragment in place are ignored; once it is
		// gone, the stored result is sent once and listening stops.
		if (prev == null) {
			if (mFragListener != null) {
				mFragListener.onFragmentResult(mRequestCode,  mFragResult, mData);
			}
			fg.removeOnBackStackChangedListener(this);
		}
	}

	/**
	 * Lets a caller start any intent and still receive the result through the fragment listener.
	 */
	public void startFragmentForResult(Intent intent, int requestCode, OnFragmentResultListener listener) {
		mFragListener = listener;
		startActivityForResult(intent, requestCode);
	}
	public void setmFragListener(OnFragmentResultListener mFragListener) {
		this.mFragListener = mFragListener;
	}
	
	/**
	 * rootView and contentHeight record the unshifted content root so returnAnim can restore it.
	 */
	View rootView = null;
	int contentHeight = 0;
	public void goSearchAnim(final BaseFragment.OnSearchClick onSearchClick){    	

		// contentHeight 0 means not measured yet; if the root has not been laid out, its height is
		// still 0 and is measured again next time.
		if (contentHeight == 0) {
			rootView = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
			contentHeight = rootView.getHeight();
		}
		
		if (mTitleView == null)
			mTitleView = findViewById(R.id.titlebar);
		
		ViewGroup.LayoutParams params = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0).getLayoutParams();
		
		// The root grows by the title bar height so no gap opens at the bottom as it slides up;
		// with content 1000 px and title 120 px, height becomes 1120 and translationY -120.
		params.height = contentHeight + mTitleView.getHeight();
		rootView.setLayoutParams(params);
		
		AnimatorSet set1 = new AnimatorSet();
    	ObjectAnimator animY = ObjectAnimator.ofFloat(rootView, "translationY", -mTitleView.getHeight());
    	
    	set1.playTogether(animY);
    	set1.setDuration(200).start();
    	
    	set1.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				if (onSearchClick!=null) {
					onSearchClick.searchClick();
				}
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
    }
    
    public void returnAnim(){
		// Runs only after goSearchAnim has enlarged the root; the 1120 > 1000 case proceeds, and a
		// second call after restoring does nothing.
		if (rootView != null && contentHeight != 0 && rootView.getHeight() > contentHeight) {
	    	AnimatorSet set = new AnimatorSet();
	    	ObjectAnimator anim = ObjectAnimator.ofFloat(rootView, "translationY", 0);
	    	
	    	set.playTogether(anim);
	    	set.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator arg0) {
				}
				
				@Override
				public void onAnimationRepeat(Animator arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animator arg0) {
					// Height is restored only after the 300 ms slide back, so the enlarged area
					// stays filled during the animation.
					if (rootView != null) {
						ViewGroup.LayoutParams params = rootView.getLayoutParams();
						params.height = contentHeight;
						rootView.setLayoutParams(params);
					}
				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {
				}
			});
	    	
	    	set.setDuration(300).start();
		}
    }
	
	public void startWait() {
		// Does nothing until initLoading finds R.id.dialog_view; mProgress is set whenever
		// mLoading is non-null, because initLoading assigns them together.
		if (mLoading != null) {
			mLoading.setVisibility(View.VISIBLE);
			mProgress.start();
		}
	}
	
	public void cancelWait() {
		if (mLoading != null) {
			mLoading.setVisibility(View.GONE);
			mProgress.stop();
		}
	}
	
	public void initLoading() {
		// Call after setContentView, since the view is found in the current layout; without it,
		// startWait and cancelWait are no-ops.
		mLoading = (LinearLayout) findViewById(R.id.dialog_view);
		if (mLoading != null) {
			ImageView loading = (ImageView) mLoading.findViewById(R.id.loadView);
			mProgress = new MaterialProgressDrawable(this, loading);
			mProgress.updateSizes(0);
			loading.setImageDrawable(mProgress);
		}
	}
}
