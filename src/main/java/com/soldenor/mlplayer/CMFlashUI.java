/*
 * Shows a web page in a WebView whose title and address come from the launching intent, but only
 * for a logged-in user. onCreate sends a logged-out user back to login and returns before the
 * WebView is looked up, so webview stays null and onDestroy skips destroy. Otherwise it enables
 * JavaScript and hardware acceleration, keeps link navigation inside the view, and loads the url
 * extra through LoadUrl.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldenor.zyhy.R;

import java.lang.reflect.Field;

public class CMFlashUI extends BaseActivity {

	private WebView webview = null;

	/**
	 * Intent extra keys; onCreate reads cTitle for the toolbar title and cUrl for the page to
	 * load.
	 */
	public static final String cTitle = "com.soldenor.mlplayer.CMWmlUI.title";
	public static final String cUrl = "com.soldenor.mlplayer.CMWmlUI.url";
	public static final String cType = "com.soldenor.mlplayer.CMWmlUI.type";

	View.OnClickListener mCloseOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	// 有Fragment在回退栈中时，拦截webview的触摸事件
	View.OnTouchListener webviewTouchListener = new View.OnTouchListener() { //@formatter:off
		// Returning true consumes the touch, so while any fragment is on the back stack the page
		// gets no input. With an empty stack it returns false and the WebView handles the event.
		public boolean onTouch(View v, MotionEvent event) {
			FragmentManager fg = getSupportFragmentManager();
			int count = fg.getBackStackEntryCount();
			return count > 0;
		}
	}; //@formatter:on

	View.OnClickListener mFavoriteOnClickListener = new View.OnClickListener() { //@formatter:off
		@Override
		public void onClick(View v) {
		}
	}; //@formatter:on

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_flash);
		
		if(!CMGlobal.getInstance().mLoginUIData.mblogin){
			CMGlobal.getInstance().BackToLogin(this);
			return;
		}

		webview = (WebView) findViewById(R.id.webview);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);

		setTitle(getIntent().getStringExtra(cTitle));
		setLeftBack();

		// 开启硬件加速
		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 11) {
			int FLAG_HARDWARE_ACCELERATED = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
			Field field = null;
			try {
				field = WindowManager.LayoutParams.class.getDeclaredField("FLAG_HARDWARE_ACCELERATED");
				try {
					field.setAccessible(true);
					FLAG_HARDWARE_ACCELERATED = field.getInt(null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			getWindow().setFlags(FLAG_HARDWARE_ACCELERATED, FLAG_HARDWARE_ACCELERATED);
		}

		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WDWebViewClient());
		webview.setOnTouchListener(webviewTouchListener);

		LoadUrl(getIntent().getStringExtra(cUrl));
	}

	@Override
	protected void onDestroy() {
		if (webview != null) {
			webview.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void LoadUrl(String surl) {
		// A null or empty url leaves the WebView without a page.
		if (surl == null || surl.length() <= 0) {
			return;
		}

		webview.loadUrl(surl);
	}

	final class WDWebViewClient extends WebViewClient { //@formatter:off
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}; //@formatter:on
}
