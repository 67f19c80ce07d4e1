/*
 * Shows the version and size of an external tool app fetched through CMWetools, and drives one
 * button that either launches the installed app or manages downloading its installer.
 * onActivityCreated wires the button, starts the fetch with GetWetool and binds the CMDownload
 * service. OnUpdateDataFinish stores the download URL, and initView then looks up the Downloader
 * record for that URL and relabels the button. Each state-changing download event and onResume
 * re-run initView, so the button tracks the latest status, which the click handler reads to choose
 * between start, resume or install.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMWetools;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.downloader.CMDownload;
import com.soldenor.mlplayer.downloader.Downloader;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public class CMWeToolsFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
	/**
	 * Created with this fragment as the listener, so the result of GetWetool arrives in
	 * OnUpdateDataFinish.
	 */
	private CMWetools wetools = new CMWetools(this);
	private TextView wesize = null;
	private Button downbutton = null;
	private TextView weversion = null;
	/**
	 * Download URL; stays null until a successful fetch, and initView does nothing while it is
	 * null.
	 */
	private String strurl = null;
	String strpackgagename = null;
	String toWE = null;
	/**
	 * Cached download record for strurl; fetched once from cmDownload, then refreshed in place by
	 * initView.
	 */
	Downloader downloader = null;
	CMDownload cmDownload;
	public static final String WE_TOOL_FILENAME = "wetools";

	public static CMWeToolsFragment newInstance(Bundle bd){
		CMWeToolsFragment fragment = new CMWeToolsFragment();
		fragment.setArguments(bd);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.we_coure_tools, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String mTitle = null;
		if (getArguments() != null) {
			mTitle = getArguments().getString("title");
		}

		// Falls back to the course_we string when there are no arguments or the title is empty.
		if (mTitle == null || mTitle.length() == 0) {
			setTitle(R.string.course_we);
		}else {
			setTitle(mTitle);
		}
		setLeftBack();
		setMenu(0);
		// Package name and intent action come from properties; a null or empty package name makes
		// checkApkExist false, so the button offers the download instead.
		strpackgagename = CMGlobal.getInstance().readPropertiesURL("wePackage");
		toWE = CMGlobal.getInstance().readPropertiesURL("weAction");
		weversion = (TextView) getView().findViewById(R.id.version);
		wesize = (TextView) getView().findViewById(R.id.wesize);
		downbutton = (Button) getView().findViewById(R.id.down_button);
		// Hidden until initView finds a Downloader for the URL, so the click handler below only
		// runs once downloader is set.
		downbutton.setVisibility(View.GONE);
		downbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the package is installed, launches it with the action from properties,
				// passing the map from createMapForWE under "message" together with hasAuth true.
				if (checkApkExist(strpackgagename)) {
					Intent intent = new Intent(toWE);
					intent.addCategory("android.intent.category.DEFAULT");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Map<String, String> map = CMGlobal.getInstance().createMapForWE();
					Bundle bundle = new Bundle();
					bundle.putSerializable("message", (Serializable) map);
					intent.putExtras(bundle);
					intent.putExtra("hasAuth", true);
					startActivity(intent);
				}else {
					// Status -1, 2 and 3 start a fresh download, 1 resumes, and 0 opens the saved
					// installer if its file exists; any other value, such as 4 while the button is
					// disabled, does nothing.
					switch (downloader.status) {
						case -1:
							cmDownload.startDownload(strurl);
							break;
						case 0:
							File file = new File(FileUtils.getAppUpdateDir(), downloader.filename + "." + downloader.suffix);
							if (file.exists()) {
								Utils.openApkfile(file, getActivity());
							}
							break;
						case 1:
							cmDownload.resumeDownload(strurl);
							break;
						case 2:
							cmDownload.startDownload(strurl);
							break;
						case 3:
							cmDownload.startDownload(strurl);
							break;
						default:
							break;
					}
				}
			}
		});
		// Starts the fetch; its result comes back through OnUpdateDataFinish.
		wetools.GetWetool();

		// Unbinds any earlier CMDownload before replacing it, so running this again does not leave
		// an old binding behind.
		if (cmDownload != null)
			cmDownload.unBindService();
		cmDownload = new CMDownload(getActivity(), onDownloadListener);
		cmDownload.bindService();
	}

	/**
	 * Returns early before the view exists or before the URL is known, so listener callbacks that
	 * fire earlier, such as onServiceConnected, do nothing until both are ready.
	 */
	public void initView() {
		if (getView() == null) {
			return;
		}

		if (strurl == null) {
			return;
		}
		// The first call asks the service for this URL's record; later calls refresh the same
		// object so its status is current.
		if (downloader == null) {
			downloader = cmDownload.getDownload(strurl);
		}else {
			Downloader.refresh(downloader);
		}

		if (downloader != null) {
			downbutton.setVisibility(View.VISIBLE);

			// An installed package takes priority over any download status, and the button then
			// opens the app.
			if (checkApkExist(strpackgagename)) {
				downbutton.setText(getString(R.string.we_open));
				downbutton.setEnabled(true);
			}else {
				// Status 4 is the only one that disables the button; unknown values leave the
				// label unchanged.
				switch (downloader.status) {
					case -1:
						downbutton.setText(getString(R.string.btn_downfix));
						downbutton.setEnabled(true);
						break;
					case 0:
						downbutton.setText(getString(R.string.btn_downcomplete));
						downbutton.setEnabled(true);
						break;
					case 1:
						downbutton.setText(getString(R.string.btn_downpause));
						downbutton.setEnabled(true);
						break;
					case 4:
						downbutton.setText(getString(R.string.btn_downing));
						downbutton.setEnabled(false);
						break;
					case 2:
						downbutton.setText(getString(R.string.btn_downcancel));
						downbutton.setEnabled(true);
						break;
					case 3:
						downbutton.setText(getString(R.string.btn_downfail));
						downbutton.setEnabled(true);
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Each event that changes download state re-runs initView; progress ticks and disconnection
	 * leave the button as it is.
	 */
	private Downloader.OnDownloadListener onDownloadListener = new Downloader.OnDownloadListener() {

		@Override
		public void onSuccess(int taskid, String filePath) {
			initView();
		}

		@Override
		public void onStart(int taskid) {
			initView();
		}

		@Override
		public void onServiceDisconnected() {

		}

		@Override
		public void onServiceConnected() {
			initView();
		}

		@Override
		public void onProgress(int taskid, int percent, long speed,
							   long total, long current) {

		}

		@Override
		public void onPause(int taskid) {
			initView();
		}

		@Override
		public void onFail(int taskid) {
			initView();
		}

		@Override
		public void onDowning(int taskid) {
			initView();
		}

		@Override
		public void onCancel(int taskid) {
			initView();
		}
	};

	@Override
	public void onDestroy() {
		cmDownload.unBindService();
		cmDownload = null;
		downloader = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Refreshes the button on return, for example after the installer has run, so an installed
		// package now shows the open label.
		initView();
		super.onResume();
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() == null) {
			return;
		}

		// Only a Result of 0 fills the version and size texts and refreshes the button; any other
		// code hides the button and shows both the callback message and a network error toast.
		if (Result == 0) {
			strurl = wetools.GetWeUrl();
			weversion.setText(getString(R.string.course_we) + wetools.GetWeversion());
			wesize.setText(getString(R.string.we_size, wetools.GetWesize()));
			initView();
		} else {
			downbutton.setVisibility(View.GONE);
			showCallbackMsg(Result);
			toastShow(R.string.networkerr);
		}
	}


	/**
	 * Returns true when the package manager knows the package; null, empty or unknown names give
	 * false, the last by catching NameNotFoundException.
	 */
	public boolean checkApkExist(String packagename) {
		boolean isExist = false;
		if (packagename == null || "".equals(packagename)) {
			return isExist;
		}

		try {
			getActivity().getPackageManager().getApplicationInfo(packagename, 0);
			isExist = true;
		} catch (PackageManager.NameNotFoundException e) {
			isExist = false;
		}
		return  isExist;
	}
}
