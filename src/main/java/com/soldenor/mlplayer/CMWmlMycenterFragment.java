/*
 * Hosts a WebView that loads a URL passed in the arguments, with an optional fixed title, a
 * progress bar and an empty layout shown on load errors. The factories store url and surveytitle
 * in the arguments, onCreateView reads them into fields, and onActivityCreated configures the
 * WebView and loads the URL. A custom WebChromeClient handles titles, progress, geolocation
 * prompts and swapping the WebView for a full-screen custom view, while WDWebViewClient hides the
 * progress bar when a load ends or fails. Back presses walk the WebView history, and onDestroyView
 * tears the WebView down.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.zyhy.R;

public class CMWmlMycenterFragment extends BaseFragment {
	private WebView webview = null;
	/**
	 * Start URL; also used to limit geolocation and to decide when history is cleared.
	 */
	private String sUrl = "";
	private String surveyTitle = "";
	private ProgressBar proOpenWeb = null;

	/**
	 * 创建Fragment
	 */
	public static CMWmlMycenterFragment newInstance(String url){
		CMWmlMycenterFragment fragment = new CMWmlMycenterFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		fragment.setArguments(args);
		return fragment;
	}

	public static CMWmlMycenterFragment newInstance(String url, String surveytitle){
		CMWmlMycenterFragment fragment = new CMWmlMycenterFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("surveytitle", surveytitle);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read here, before onActivityCreated uses sUrl and surveyTitle; with no
		// Bundle both keep their empty defaults.
		Bundle bd = getArguments();
		if (bd != null) {
			sUrl = bd.getString("url");
			surveyTitle = bd.getString("surveytitle");
		}

		View v = inflater.inflate(R.layout.wmlparse, container, false);
		return v;
	}

	@SuppressLint({ "SetJavaScriptEnabled"})
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (emptyLayout != null) {
			emptyLayout.setBackgroundResource(R.color.common_bg_light);
		}
		CMGeneral cmGeneral = new CMGeneral();
		setLeftBack();
		setMenu(0);

		// Only a non-empty surveytitle is set here; titles from onReceivedTitle and onPageFinished
		// later overwrite it.
		if(!TextUtils.isEmpty(surveyTitle)){
			setTitle(surveyTitle);
		}

		webview = (WebView) getActivity().findViewById(R.id.webview);

		proOpenWeb = (ProgressBar) getView().findViewById(R.id.progressBar);

		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// 启用javascript
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WDWebViewClient());
		webview.setWebChromeClient(mChromeClient);
		// Below API 19 the WebView uses layer type 1, which is View.LAYER_TYPE_SOFTWARE.
		if(android.os.Build.VERSION.SDK_INT < 19)
			webview.setLayerType(1, null);

		if (!TextUtils.isEmpty(sUrl)) {

			LoadUrl(sUrl);
		}
	}

	private void LoadUrl(String surl){
		if (surl != null && surl.length() > 0) {
			webview.loadUrl(surl);
		}
	}

	private WebChromeClient mChromeClient = new WebChromeClient() {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
													   GeolocationPermissions.Callback callback) {
			// Grants geolocation only when the origin has the same scheme, host and port as sUrl;
			// an origin with explicit port 443 against a start URL without a port compares 443
			// with -1 and is refused. Passing false for retain means each request is checked
			// again.
			Uri own = Uri.parse(sUrl == null ? "" : sUrl);
			Uri req = Uri.parse(origin == null ? "" : origin);
			boolean allow = own.getHost() != null
					&& TextUtils.equals(own.getScheme(), req.getScheme())
					&& TextUtils.equals(own.getHost(), req.getHost())
					&& own.getPort() == req.getPort();
			callback.invoke(origin, allow, false);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (getView() != null) {
				setTitle(title);
			}
		}

		private View myView = null;
		private CustomViewCallback myCallback = null;


		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// a custom view is already showing: release the new callback and ignore the new view
			if (myCallback != null) {
				callback.onCustomViewHidden();
				return;
			}
			// Swaps the WebView out of its parent for the custom view and keeps both the view and
			// callback so onHideCustomView can reverse the swap.
			ViewGroup rootView = (ViewGroup)webview.getParent();
			rootView.removeView(webview);
			rootView.addView(view);
			myView = view;
			myCallback = callback;
			mChromeClient = this;
		}


		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			proOpenWeb.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onHideCustomView() {
			// Notifies the stored callback once, then puts the WebView back in the custom view's
			// place.
			if (myView != null) {
				if (myCallback != null) {
					myCallback.onCustomViewHidden();
					myCallback = null;
				}
				ViewGroup rootView = (ViewGroup) myView.getParent();
				rootView.removeView(myView);
				rootView.addView(webview);
				myView = null;
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops loading and detaches the WebView from its parent before destroy, and nulls the
		// field so a second call skips this block.
		if (webview != null) {
			webview.stopLoading();
			webview.removeAllViews();
			ViewGroup rootView = (ViewGroup) webview.getParent();
			if (rootView != null) {
				rootView.removeView(webview);
			}
			webview.destroy();
			webview = null;
		}
	}

	public class WDWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (getView() == null) {
				return;
			}
			proOpenWeb.setProgress(0);
			proOpenWeb.setVisibility(View.GONE);
			// When the finished URL contains the start URL, history is cleared so back cannot
			// return to pages loaded before it.
			if (url.contains(sUrl)) {
				view.clearHistory();
			}

			setTitle(view.getTitle());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			// Shows the web empty layout; emptyRefresh reloads sUrl and hides it again.
			getEmptyLayout(EmptyType.Web).setVisibility(View.VISIBLE);
			proOpenWeb.setProgress(0);
			proOpenWeb.setVisibility(View.GONE);

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			proOpenWeb.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every link itself rather than passing it to
			// another app.
			return false;
		}

	}

	@Override
	protected void emptyRefresh() {
		if (!TextUtils.isEmpty(sUrl)) 
			LoadUrl(sUrl);
		getEmptyLayout(EmptyType.Web).setVisibility(View.GONE);
		super.emptyRefresh();
	}

	@Override
	public boolean onBackPressed() {
		// Consumes the back press while WebView history exists, hiding any error layout first;
		// otherwise returns false so the caller handles it.
		if (webview.canGoBack()) {
			getEmptyLayout(EmptyType.Web).setVisibility(View.GONE);
			webview.goBack();
			return true;
		}
		return false;
	}
}
