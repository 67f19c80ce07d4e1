/*
 * Builds a settings screen of three RecyclerView lists (player options, a notification switch, and
 * maintenance actions) plus a logout button. All of it is filled in onActivityCreated from the
 * shared CMSettings values. Each row is a SettingItem whose click or switch listener opens a
 * dialog or acts directly, writes the choice back to CMSettings, patches the row's fields and
 * refreshes its adapter; CMSettings.Save runs when the fragment pauses. The update row checks for
 * a new version through CMVersionVerify and caches the result in CMGlobal. The download goes to a
 * CMDownload bound at setup and unbound in onDestroy, and the file is installed once the download
 * reports success.
 */
package com.soldenor.mlplayer;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.CMVersionVerify;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.downloader.CMDownload;
import com.soldenor.mlplayer.downloader.Downloader;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CMSettingFragment extends BaseFragment {
	/**
	 * Plain data for one row. The adapter reads it on every bind, so listeners change a row by
	 * editing these fields and then calling notifyDataSetChanged.
	 */
	static class SettingItem {
		/**
		 * Position of the row in its own adapter. It comes from a counter bumped after each add,
		 * so getItem(index) returns this same item.
		 */
		int index;
		int type;			//0: normal 1:switch
		String name;
		/**
		 * Must not be null, since onBindViewHolder calls length() on it. An empty string hides the
		 * text; "cache_size" shows the live cache size instead; "NEW" hides the text and shows the
		 * new-version badge when an update is known.
		 */
		String detail;
		boolean check;
		/**
		 * Used only for type 0 rows; type 1 rows get checkedChangeListener on their switch
		 * instead.
		 */
		View.OnClickListener listener = null;
		CompoundButton.OnCheckedChangeListener checkedChangeListener = null;
	}
	
	/**
	 * Holds one section's rows in a list; add notifies after each insert, so rows appear as they
	 * are built.
	 */
	public class SettingAdapter extends RecyclerView.Adapter<ViewHolder> {
		private List<SettingItem> mList = null;
		
		public SettingAdapter() {
			mList = new ArrayList<SettingItem>();
		}
		
		@Override
		public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			// Every row uses the same layout; the bind step decides which of its views are shown.
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_setting, parent, false);
			ViewHolder vh = new ViewHolder(v, null);
			return vh;
		}
		
		public void add(SettingItem item) {
			mList.add(item);
			notifyDataSetChanged();
		}
		
		@Override
		public int getItemCount() {
			return mList.size();
		}
		
		public SettingItem getItem(int position) {
			return mList.get(position);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			SettingItem item = getItem(position);
			holder.name.setText(item.name);
			// The badge is hidden first because holders are reused; only the NEW branch below
			// turns it back on.
			holder.hasNew.setVisibility(View.GONE);
			if (item.detail.length() > 0 && !item.detail.equals("NEW")) {
				// The sentinel is resolved on every bind, so notifying the adapter after clearing
				// the cache is enough to show the new size.
				if (item.detail.equals("cache_size")) {
					holder.detail.setVisibility(View.VISIBLE);
					holder.detail.setText(CMGlobal.getInstance().getCacheSize());// 更新缓存文件大小
				} else {
					holder.detail.setVisibility(View.VISIBLE);
					holder.detail.setText(item.detail);
				}
			} else {
				holder.detail.setVisibility(View.GONE);
				// The badge follows the global update state rather than the item, so it appears
				// once a version check has stored newVerion as true.
				if (CMGlobal.getInstance().cmUmengUpdateData.newVerion && item.detail.equals("NEW")) {
					holder.hasNew.setVisibility(View.VISIBLE);
				}
			}
			if (item.type == 0) {
				holder.settingbutton.setVisibility(View.GONE);
				holder.arrowRight.setVisibility(View.VISIBLE);
			}
			else if (item.type == 1) {
				holder.settingbutton.setChecked(item.check);
				holder.settingbutton.setVisibility(View.VISIBLE);
				holder.arrowRight.setVisibility(View.GONE);
			}
			// Switch rows disable the row itself and route changes through the switch. Other rows
			// re-enable it and attach the click listener, which matters when a recycled holder
			// last showed a switch row.
			if (item.type == 1) {
				holder.itemView.setEnabled(false);
				holder.settingbutton.setOnCheckedChangeListener(item.checkedChangeListener);				
			}
			else {
				holder.itemView.setEnabled(true);
				holder.itemView.setOnClickListener(item.listener);
			}
		}
	}
	
	/**
	 * Looks up the row views once per created holder, so binding only sets their contents.
	 */
	public class ViewHolder extends XRecyclerView.ViewHolder {
		TextView name;
		TextView detail;
		SwitchCompat settingbutton;
		ImageView arrowRight;
		TextView hasNew;
		
		public ViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.name);
			detail = (TextView) itemView.findViewById(R.id.detail);
			settingbutton = (SwitchCompat) itemView.findViewById(R.id.settingbutton);
			arrowRight = (ImageView) itemView.findViewById(R.id.arrowRight);
			hasNew = (TextView) itemView.findViewById(R.id.hasNew);
		}
	}

    /**
     * One adapter per section list in ui_setting; the dialog listeners reach them through these
     * fields to patch and refresh rows.
     */
    private SettingAdapter mAdapterPlayer = null;
    private SettingAdapter mAdapterSetting = null;
    private SettingAdapter mAdapterOther = null;
    /**
     * Kept in a field so the finish callback can read the URL and version data from the same
     * checker that ran the query.
     */
    CMVersionVerify versionVerify = null;
	CMDownload cmDownload;
	
	/**
	 * Stores the title in the fragment arguments rather than in a field, so onActivityCreated
	 * reads it back from there.
	 */
	public static CMSettingFragment newInstance(String title) {
		CMSettingFragment f = new CMSettingFragment();

	    Bundle bd = new Bundle();
	    bd.putString("title", title);
	    f.setArguments(bd);

	    return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.ui_setting, container, false);
    	
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
		String mTitle = null;
	    if (getArguments() != null) {
	    	mTitle = getArguments().getString("title");
	    }
	    
		// A missing or empty title falls back to the default settings string.
		if (mTitle == null || mTitle.length() == 0) {
			setTitle(getString(R.string.setting));
		}
		else {
			setTitle(mTitle);
		}
		setLeftBack();
		setMenu(0);

		// Rows are built here because the code needs getView() to find the lists. Each section's
		// index counter restarts at 0.
		final CMSettings set = CMSettings.GetInstance();
		int index = 0;
		mAdapterPlayer = new SettingAdapter();
		final SettingItem bufTimeItem = new SettingItem();
		bufTimeItem.index = index;
		bufTimeItem.type = 0;
		bufTimeItem.name = getString(R.string.buffertime);
		// Shows the stored buffer time followed by the seconds label, e.g. 60 and then that label.
		bufTimeItem.detail = String.format("%d%s", set.GetBufTime(), getString(R.string.second));
		bufTimeItem.check = false;
		bufTimeItem.listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CMSettings set = CMSettings.GetInstance();
				int buftime = set.GetBufTime();
				String[] strGroup = new String[5];
				int sel = 0;
				// Offers 30, 60, 90, 120 and 150 seconds. A stored 90 preselects option 2, while a
				// value not on this list leaves option 0 selected.
				for (int i = 0; i < 5; i++) {
					if ((i + 1) * 30 == buftime)
						sel = i;
					strGroup[i] = (i + 1) * 30 + getString(R.string.second);
				}
				DialogUtils.createAlertDialog(getActivity()).setTitle(
						getString(R.string.buffertime)).setSingleChoiceItems(strGroup, sel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Maps the chosen position back to seconds, e.g. position 3
								// becomes 120. The row text is then rebuilt from the stored value
								// read back from CMSettings.
								int buftime = (whichButton + 1) * 30;
								CMSettings set = CMSettings.GetInstance();
								set.SetBufTime(buftime);
								SettingItem item = mAdapterPlayer.getItem(bufTimeItem.index);
								item.detail = String.format("%d%s", set.GetBufTime(), getString(R.string.second));
								dialog.dismiss();
								mAdapterPlayer.notifyDataSetChanged();
							}
						}).create().show();
			}
		};
		mAdapterPlayer.add(bufTimeItem);
		
		++index;
		final SettingItem playModeItem = new SettingItem();
		playModeItem.index = index;
		playModeItem.type = 0;
		playModeItem.name = getString(R.string.playmode);
		playModeItem.detail = String.format("%s", set.GetPlayMode() == 1 ? getString(R.string.full) : getString(R.string.common));
		playModeItem.check = false;
		playModeItem.listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CMSettings set = CMSettings.GetInstance();
				String[] strGroup = {getString(R.string.full), getString(R.string.common)};
				int playmode = set.GetPlayMode();
				// The stored mode is 1-based and the list is 0-based: mode 1 preselects the first
				// entry (full), mode 2 the second (common).
				DialogUtils.createAlertDialog(getActivity()).setTitle(getString(R.string.playmode))
						.setSingleChoiceItems(strGroup, playmode - 1,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										CMSettings set = CMSettings.GetInstance();
										// Writing whichButton + 1 keeps the stored mode 1-based,
										// matching the preselection above.
										set.SetPlayMode(whichButton + 1);
										SettingItem item = mAdapterPlayer.getItem(playModeItem.index);
										item.detail = String.format("%s", set.GetPlayMode() == 1 ? getString(R.string.full) : getString(R.string.common));
										dialog.dismiss();
										mAdapterPlayer.notifyDataSetChanged();
									}
								}).create().show();
			}
		};
		mAdapterPlayer.add(playModeItem);

		++index;
		final SettingItem fullModeItem = new SettingItem();
		fullModeItem.index = index;
		fullModeItem.type = 0;
		fullModeItem.name = getString(R.string.fullscreenmode);
		fullModeItem.detail = String.format("%s", set.GetFullScreenMode() == 1 ? getString(R.string.keepscale) : getString(R.string.fillfull));
		fullModeItem.check = false;
		fullModeItem.listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CMSettings set = CMSettings.GetInstance();
				String[] strGroup = {getString(R.string.keepscale), getString(R.string.fillfull)};
				int fullmode = set.GetFullScreenMode();
				// Uses the same 1-based mapping as play mode: 1 keeps the scale, 2 fills the
				// screen.
				DialogUtils.createAlertDialog(getActivity()).setTitle(getString(R.string.fullscreenmode))
						.setSingleChoiceItems(strGroup, fullmode - 1,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										CMSettings set = CMSettings.GetInstance();
										set.SetFullScreenMode(whichButton + 1);
										SettingItem item = mAdapterPlayer.getItem(fullModeItem.index);
										item.detail = String.format("%s", set.GetFullScreenMode() == 1 ? getString(R.string.keepscale) : getString(R.string.fillfull));
										dialog.dismiss();
										mAdapterPlayer.notifyDataSetChanged();
									}
								}).create().show();
			}
		};
		mAdapterPlayer.add(fullModeItem);
		
		// getView() returns the layout inflated in onCreateView, which has already run by this
		// point.
		RecyclerView lstPlayer = (RecyclerView) getView().findViewById(R.id.listPlayer);
        initRecyclerView(lstPlayer);
        lstPlayer.setAdapter(mAdapterPlayer);
		
		mAdapterSetting = new SettingAdapter();
		index = 0;
		final SettingItem newContentItem = new SettingItem();
		newContentItem.index = index;
		newContentItem.type = 1;
		newContentItem.name = getString(R.string.mewmsgprompt);
		newContentItem.detail = "";
		// The switch starts from the saved value. The listener keeps item.check in step, because
		// each rebind calls setChecked(item.check).
		newContentItem.check = set.GetNewContent();
		newContentItem.checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				CMGeneral generel = new CMGeneral();
				CMSettings set = CMSettings.GetInstance();
				set.SetNewContent(isChecked);
				SettingItem item = mAdapterSetting.getItem(newContentItem.index);
				item.check = isChecked;
				
				// Turning notifications on resumes push only when CMGeneral reports not offline;
				// turning them off stops push in every case.
				if (item.check) {
					if (!generel.IsOffline())
						JPushInterface.resumePush(getActivity());
				}
				else {
					JPushInterface.stopPush(getActivity());
				}
				
				mAdapterSetting.notifyDataSetChanged();
			}
		};
		mAdapterSetting.add(newContentItem);
		
		RecyclerView lstSetting = (RecyclerView) getView().findViewById(R.id.listSetting);
        initRecyclerView(lstSetting);
        lstSetting.setAdapter(mAdapterSetting);
		
		mAdapterOther = new SettingAdapter();
		index = 0;
		CMGeneral general = new CMGeneral();
		// The password row is optional, so index is bumped only when it is added. Without it,
		// clear cache sits at 0, update at 1 and about at 2.
		if (general.ResetPasswordEnabled()) {
			final SettingItem resetpasswordItem = new SettingItem();
			resetpasswordItem.index = index;
			resetpasswordItem.type = 0;
			resetpasswordItem.name = getString(R.string.menupwdchange);
			resetpasswordItem.detail = "";
			resetpasswordItem.check = false;
			resetpasswordItem.listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CMResetPasswordFragment fragment = CMResetPasswordFragment.newInstance();
					((BaseActivity) getActivity()).ShowDialogFragment(fragment);
				}
			};
			mAdapterOther.add(resetpasswordItem);
			++index;
		}
		final SettingItem clearcacheItem = new SettingItem();
		clearcacheItem.index = index;
		clearcacheItem.type = 0;
		clearcacheItem.name = getString(R.string.clearcache);
		clearcacheItem.detail = "cache_size";
		clearcacheItem.check = false;
		clearcacheItem.listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils
						.createAlertDialog(getActivity())
						.setMessage(R.string.clearcache_msg)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// ClearCache runs in doInBackground, off the main thread;
										// its result comes back on the main thread in
										// onPostExecute.
										new AsyncTask<Void, Void, Boolean>() {
											@Override
											protected void onPostExecute(
													Boolean result) {
												super.onPostExecute(result);
												// The view may be gone by the time the task
												// finishes; then the toast and the refresh are
												// skipped.
												if (getView() != null) {
													if (result) {
														toastShow(R.string.clearcache_success);
													} else {
														toastShow(R.string.clearcache_failed);
													}
													// Refreshing rebinds the cache_size row, which reads
													// the cache size again.
													mAdapterOther.notifyDataSetChanged();
												}
											}

											@Override
											protected Boolean doInBackground(
													Void... params) {

												return CMGlobal.getInstance()
														.ClearCache();
											}
										}.execute();
									}
								}).create().show();
			}
		};
		mAdapterOther.add(clearcacheItem);
		++index;
		final SettingItem updateItem = new SettingItem();
		updateItem.index = index;
		updateItem.type = 0;
		updateItem.name = getString(R.string.update);
		updateItem.detail = "NEW";
		updateItem.check = false;
		updateItem.listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new checker is created on each click and replaces the field.
				versionVerify = new CMVersionVerify(new IMCommon.IMUpdateDataListener() {
					@Override
					public void OnUpdateDataProgress(int nPercent) {
					}

					@Override
					public void OnUpdateDataFinish(int Result) {
						// Only result 0 is checked for a URL. An empty URL means no update and
						// clears the cached flag.
						if (Result == 0) {
							String downUrl = versionVerify.GetDownUrl();
							if (!TextUtils.isEmpty(downUrl)) {
								CMGlobal.getInstance().cmUmengUpdateData.newVerion = true;
								CMGlobal.getInstance().cmUmengUpdateData.downUrl = downUrl;
								CMGlobal.getInstance().cmUmengUpdateData.versionCode = versionVerify.GetVerCode();
								CMGlobal.getInstance().cmUmengUpdateData.versionNode = versionVerify.GetVerNode();
								showUpdateDialog();
							} else {
								CMGlobal.getInstance().cmUmengUpdateData.newVerion = false;
								toastShow(R.string.umnoupdate);
							}
						}
						// Called for every result, including 0, after the branch above.
						showCallbackMsg(Result);
					}
				});
				// If an earlier check already stored an update with a URL, the dialog opens
				// without querying again.
				if(CMGlobal.getInstance().cmUmengUpdateData.newVerion && !TextUtils.isEmpty(CMGlobal.getInstance().cmUmengUpdateData.downUrl)){
					showUpdateDialog();
				} else {
					versionVerify.GetVersionMsg();
				}
			}
		};
		mAdapterOther.add(updateItem);
		
		++index;
		final SettingItem aboutItem = new SettingItem();
		aboutItem.index = index;
		aboutItem.type = 0;
		aboutItem.name = getString(R.string.about);
		aboutItem.detail = getString(R.string.abouttext);
		aboutItem.check = false;
		aboutItem.listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CMAboutFragment fragment = CMAboutFragment.newInstance();
				((BaseActivity) getActivity()).ShowDialogFragment(fragment);
			}
		};
		mAdapterOther.add(aboutItem);
		
		RecyclerView lstOther = (RecyclerView) getView().findViewById(R.id.listOther);
        initRecyclerView(lstOther);
        lstOther.setAdapter(mAdapterOther);
		
		// Logout is confirmed in a dialog before CMGlobal.LogOut runs with this activity.
		getView().findViewById(R.id.butLogout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.createAlertDialog(getActivity()).setMessage(getString(R.string.logout_msg)).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CMGlobal.getInstance().LogOut(getActivity());
					}
				}).create().show();
			}
		});
		// Any earlier CMDownload is unbound before a new one is made and bound; onDestroy unbinds
		// the last one.
		if (cmDownload != null)
			cmDownload.unBindService();
		cmDownload = new CMDownload(getActivity(), onDownloadListener);
		cmDownload.bindService();
    }

	/**
	 * Shared setup for the three section lists: a vertical linear layout and a divider decoration.
	 */
	private void initRecyclerView(RecyclerView recyclerView) {
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, true, true));
	}

    /**
     * Cached download record for the update URL. It is kept across dialog openings and cleared in
     * onDestroy.
     */
    Downloader mDownloader = null;
	private void showUpdateDialog() {

		// The first call fetches the record for the cached URL from CMDownload; later calls
		// refresh that same record so its status is current. This needs cmDownload, which is
		// created in onActivityCreated.
		if (mDownloader == null) {
			mDownloader = cmDownload.getDownload(CMGlobal.getInstance().cmUmengUpdateData.downUrl);
		} else {
			Downloader.refresh(mDownloader);
		}
		// With no record, the method returns without showing anything.
		if (mDownloader == null) {
			return;
		}
		if (mDownloader.status == 4) {
			// 已经在下载了
			toastShow(R.string.we_downing);
		} else {
			// The message shows the version code, a blank line, the version-notes label and then
			// the notes.
			DialogUtils.createAlertDialog(getActivity()).setTitle(R.string.has_update)
					.setMessage(CMGlobal.getInstance().cmUmengUpdateData.versionCode + "\n\n" + getString(R.string.version_desc) + "\n" + CMGlobal.getInstance().cmUmengUpdateData.versionNode)
					.setNegativeButton(R.string.cancel_update, null).setPositiveButton(R.string.confirm_update, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Any connection type other than 3 asks for a second confirmation
							// before downloading.
							if (CMGlobal.getInstance().CurrentType() != 3) {
								// 不是wifi提示用户。
								DialogUtils.createAlertDialog(getActivity()).setMessage(R.string.down_without_wifi).setNegativeButton(R.string.cancel, null)
										.setPositiveButton(R.string.we_resume, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												startDownload(CMGlobal.getInstance().cmUmengUpdateData.downUrl);
											}
										}).show();
							} else {
								startDownload(CMGlobal.getInstance().cmUmengUpdateData.downUrl);
							}
						}
					}).create().show();
		}
	}
	
	/**
	 * Relies on mDownloader being non-null, which showUpdateDialog checks before opening the
	 * dialog that leads here.
	 */
	private void startDownload(String downUrl) {
		// already downloaded: go straight to installing
		if (mDownloader.status == 0) {
			// Reuses the success callback, so a finished download goes through the same install
			// path as a fresh one.
			onDownloadListener.onSuccess(mDownloader.id, "");
		} else {
			cmDownload.startDownload(downUrl);
		}
	}

	/**
	 * Only onSuccess acts; the other callbacks are empty.
	 */
	private Downloader.OnDownloadListener onDownloadListener = new Downloader.OnDownloadListener() {
		@Override
		public void onServiceDisconnected() {
		}
		@Override
		public void onServiceConnected() {
		}
		@Override
		public void onDowning(int id) {
		}
		@Override
		public void onSuccess(int id, String filePath) {
			// Install is skipped when the view is gone or no download record is cached.
			if(getView() == null){
				return;
			}
			if(mDownloader == null) {
				return;
			}
			// The path is rebuilt from the refreshed record's filename and suffix in the update
			// directory, not taken from filePath, so startDownload can pass an empty string.
			Downloader.refresh(mDownloader);
			File file2 = new File(FileUtils.getAppUpdateDir(), mDownloader.filename + "." + mDownloader.suffix);
			// Nothing is opened if the file does not exist.
			if(file2.exists()){
				Utils.openApkfile(file2, getActivity());
			}
		}
		@Override
		public void onStart(int id) {
		}
		@Override
		public void onProgress(int id, int progress, long speed, long completedSize, long totalSize) {
		}
		@Override
		public void onPause(int id) {
		}
		@Override
		public void onCancel(int id) {
		}
		@Override
		public void onFail(int id) {
		}
	};

    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Calls Save on the shared settings at each pause; the dialog and switch listeners above
    	// only call the setters.
    	CMSettings.GetInstance().Save();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	if (getView() == null)
    		return;
    }
    
    @Override
    public void onDestroy() {
		// Assumes onActivityCreated ran, since cmDownload is created there; both references are
		// cleared after unbinding.
		cmDownload.unBindService();
		cmDownload = null;
		mDownloader = null;
    	super.onDestroy();
    }
}
