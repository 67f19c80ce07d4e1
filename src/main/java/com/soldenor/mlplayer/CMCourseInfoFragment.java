/*
 * Shows one course's details: a header with title, view count, credit, thumbnail and rating
 * button; a toolbar with favorite, download and share actions; and a ViewPager of child tabs.
 * onCreate reads the course id from the arguments. onActivityCreated wires the views, the adapter
 * and the menu, then posts a request for the course and its class data. The result arrives in
 * OnUpdateDataFinish, which copies the class record into item and calls updateView; that refreshes
 * the toolbar, the header and the live tab fragments through PageAdapter.updateAll. Rating and
 * favorite results come back through OnRating and mFavoriteListener.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMCourseInfo;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.CMReportData;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TClassItem;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

public class CMCourseInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener,
		IMCommon.IMRatingListener, BaseActivity.OnFragmentResultListener {

	/**
	 * Only "id" is read back from these arguments by onCreate; "index" and "model" are stored but
	 * not read in this class.
	 */
	public static CMCourseInfoFragment newInstance(int index, String sId, int model) {
		CMCourseInfoFragment f = new CMCourseInfoFragment();
		Bundle bd = new Bundle();
		bd.putInt("index", index);
		bd.putString("id", sId);
		bd.putInt("model", model);
		f.setArguments(bd);
		return f;
	}

	/**
	 * The isFromTrain value stored here holds only until the first updateView, which recomputes it
	 * from the item's train id.
	 */
	public static CMCourseInfoFragment newInstance(int index, String sId,
			int model, boolean isFromTrain) {
		CMCourseInfoFragment f = new CMCourseInfoFragment();
		Bundle bd = new Bundle();
		bd.putInt("index", index);
		bd.putString("id", sId);
		bd.putInt("model", model);
		bd.putBoolean("isFromTrain", isFromTrain);
		f.setArguments(bd);
		return f;
	}

	/**
	 * Created in onActivityCreated, so updateView must not run before then.
	 */
	private PageAdapter mPageAdapter = null;

	/**
	 * Set from the "id" argument; Bundle.getString returns null if that key is absent.
	 */
	private String sId = "";

	/**
	 * Created only when null, so the same instance and its loaded courseware survive a recreated
	 * view; its listener is this fragment.
	 */
	private CMCourseInfo mCourseInfo = null;

	TextView textTitle = null;
	TextView textTv = null;
	Button mButPv;
	TextView textCredit = null;
	SimpleDraweeView imageCourse = null;

	ViewPager viewPager = null;

	SmartTabLayout smartTab = null;

	/**
	 * The course record shown in the header and passed to the tabs. It is filled first from the
	 * global browser item, then from mCourseInfo.GetClassItem.
	 */
	TClassItem item = new TClassItem();

	/**
	 * When true, the favorite and share menu items are hidden.
	 */
	boolean isFromTrain = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extral = getArguments();
		if (null != extral) {
			sId = extral.getString("id");
			isFromTrain = extral.getBoolean("isFromTrain", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_courseinfo, container, false);
		return v;
	}

	/**
	 * Updates the UI before the request returns. A PV of 12 shows 13 at once and the button is
	 * disabled. OnRating later resets the text from item.GetPV and the enabled state from
	 * GetIsRated. The rating is sent only when mCourseInfo exists.
	 */
	View.OnClickListener mValueListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mButPv.setSelected(true);
			mButPv.setEnabled(false);
			mButPv.setText(String.valueOf(item.GetPV() + 1));
			item.SetListener(null, CMCourseInfoFragment.this);

			if (mCourseInfo != null) {
				item.Rating();
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// A favorites request still running from elsewhere is cancelled when this screen opens.
		if (CMFavorites.GetInstance().IsRunning())
			CMFavorites.GetInstance().Cancel();
		
		// The child fragment manager makes the tab fragments belong to this fragment rather than
		// the activity.
		mPageAdapter = new PageAdapter(getChildFragmentManager());
		setLeftBack();
		setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
				@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
					switch (menuItem.getItemId()) {
					case R.id.menu_fav:
						// The listener is set before the toggle, so the result reaches
						// mFavoriteListener; the current favorite state is passed along.
						CMFavorites.GetInstance().SetListener(
								mFavoriteListener);
						CMFavorites.GetInstance().ToggleFavorite(
								item.GetID(), item.GetIsFav());
						break;
					case R.id.menu_download:
						// Checks run in this order: no courseware gives a toast; a course already
						// in the download list, with any status of zero or more, gives another
						// toast; only then is the network type checked.
						if (mCourseInfo == null || mCourseInfo.size() == 0) {
								toastShow(R.string.courseinfo_download_no_ware);
								break;
							}
						if (isdownloaded() >= 0) {
								toastShow(R.string.courseinfo_download_appended);
								break;
							}
						
							// For a connection type other than 3 and above 0, the user must
							// confirm via the down_without_wifi message. A type of 3, or of 0 or
							// less, queues the course directly below.
							if (CMGlobal.getInstance().CurrentType() != 3
									&& CMGlobal.getInstance().CurrentType() > 0) {
								DialogUtils
									.createAlertDialog(getActivity())
										.setMessage(R.string.down_without_wifi)
										.setPositiveButton(
												R.string.we_resume,
												new DialogInterface.OnClickListener() {
													public void onClick(
														DialogInterface dialog,
														int which) {
													CMCourseDownload downloader = CMCourseDownload
															.GetInstance();
													// Flagging every courseware with 1 before Append
													// queues the whole course; an Append result of -1
													// means it was not added.
													for (int i = 0; i < mCourseInfo
																.size(); i++) {
														mCourseInfo
																.SetCoursewareFlag(
																		i,
																		1);
														}
													if (-1 == downloader
															.Append(mCourseInfo)) {
														toastShow(getString(R.string.adddownfail));
													} else {
														toastShow(R.string.adddownsucc);
													}
												}
											}).setNegativeButton(R.string.cancel, null)
											.create().show();
								// Nothing is queued on this path until the dialog's positive
								// button is pressed.
								break;
								}

								CMCourseDownload downloader = CMCourseDownload
									.GetInstance();
								for (int i = 0; i < mCourseInfo.size(); i++) {
								mCourseInfo.SetCoursewareFlag(i,
										1);
								}
								if (-1 == downloader.Append(mCourseInfo)) {
							toastShow(getString(R.string.adddownfail));
								} else {
									toastShow(R.string.adddownsucc);
								}
						break;
					case R.id.menu_share:
						// Share opens CMInteractiveFragment in the details pane with select mode 4
						// and the course's model, flag, title, description, thumbnail and id.
						Bundle bundle = new Bundle();
						bundle.putInt("selectmode", 4);
						bundle.putInt("model", item.GetModel());
						bundle.putString("flag", item.GetFlag());
						bundle.putString("title", item.GetTitle());
						bundle.putString("desc", item.GetDesc());
						bundle.putString("image", item
								.GetThumbs());
						bundle.putString("sid", item.GetID());
						CMInteractiveFragment fragment = CMInteractiveFragment
								.newInstance(
										1,
										bundle);
						((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
						break;
					default:
						break;
					}
				// Every click, known or not, is reported as handled.
				return true;
			}
		});

		textTitle = (TextView) getView().findViewById(R.id.course_title);
		textTv = (TextView) getView().findViewById(R.id.vc);
		mButPv = (Button) getView().findViewById(R.id.pvbutton);
		textCredit = (TextView) getView().findViewById(R.id.credit);
		imageCourse = (SimpleDraweeView) getView().findViewById(R.id.leftimage);

		viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
		smartTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);

		viewPager.setAdapter(mPageAdapter);

		smartTab.setViewPager(viewPager);

		if (null == mCourseInfo) {
			mCourseInfo = new CMCourseInfo();
		}

		mCourseInfo.SetListener(this, null);
		mCourseInfo.SetRequestType(1);

		// Posting defers the request until after the current layout pass. The view check skips it
		// if the view was destroyed meanwhile, and the wait indicator shows only when a request
		// actually started.
		getView().post(new Runnable() {

			@Override
			public void run() {
				if (getView() == null)
					return;

				if (mCourseInfo.RequestCourseAndClass(sId)) {
					startWait();
				}
			}
		});

		// When a browser item is available globally, the header is filled from it at once, before
		// the network result, using result code 0.
		if (CMGlobal.getInstance().mBrowserUIData.item != null) {
			item.CopyFromTBrowserItem(CMGlobal.getInstance().mBrowserUIData.item);
			item.Refresh();
			updateView(0);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// If a report upload is in progress, the course request waits until it finishes and then
		// clears that listener. Otherwise the request starts now unless one is already running.
		if (CMReportData.GetInstance().IsRunning()) {
			CMReportData.GetInstance().SetListener(
					new IMCommon.IMSimpleResultListener() {
					@Override
					public void OnRequestFinish(int Result) {
						CMReportData.GetInstance().SetListener(null);

						if (!mCourseInfo.IsRunning()) {
								mCourseInfo.RequestCourseAndClass(sId);
							}
						}
					});
		} else // 开始加载
		if (!mCourseInfo.IsRunning()) {
			mCourseInfo.RequestCourseAndClass(sId);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void OnRating(int nNewRating, int Result) {
		// Callbacks can arrive after the view is gone; the views below would then be null.
		if (getView() == null)
			return;

		// -14 and 8 get specific messages. Any other nonzero code leaves toastStr as it was for
		// showCallbackMsg.
		if (Result != 0) {
			if (Result == -14) {
				toastStr = getString(R.string.duplicaterating);
			} else if (Result == 8) {
				toastStr = getString(R.string.networkerr);
			}
		}

		// Restores the button from the item's own state, replacing the optimistic count set by the
		// click handler.
		mButPv.setText(String.valueOf(item.GetPV()));
		mButPv.setSelected(item.GetIsRated());
		mButPv.setEnabled(!item.GetIsRated());

		showCallbackMsg(Result);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() == null)
			return;

		cancelWait();
		
		// 0 and 4 count as success. -17 shows a non-cancelable dialog that closes the screen. Any
		// other code still runs updateView, so the tabs receive the error code.
		if (Result == 0 || Result == 4) {
			toastStr = null;
			loadUPdata(Result);
			} else if (Result == -17) {
			DialogUtils
				.createAlertDialog(getActivity())
				.setMessage(R.string.nopowercourse)
					.setPositiveButton(R.string.OK,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).setCancelable(false).create().show();
			} else {
			updateView(Result);
		}

		showCallbackMsg(Result);
	}

	/**
	 * 加载数据
	 * 
	 * @param Result
	 */
	private void loadUPdata(int Result) {
		// The view updates only when GetClassItem fills item. Setting the listener sends later
		// ratings to OnRating.
		if (mCourseInfo.GetClassItem(item)) {
			item.SetListener(null, this);
			updateView(Result);
		}
	}

	private void updateView(int Result) {
		setMenu(R.menu.menu_courseinfo);
		// Recomputed on every update: an empty or null train id means not from a training.
		isFromTrain = !TextUtils.isEmpty(item.GetTrainID());
		mPageAdapter.notifyDataSetChanged();
		// Only tab fragments that already exist receive the new data. Tabs created later read item
		// and mCourseInfo in newItem.
		mPageAdapter.updateAll(Result);

		/** 工具栏 **/
		Menu menu = mToolbar.getMenu();
		MenuItem menuItem = menu.findItem(R.id.menu_fav);
		menuItem.setIcon(item.GetIsFav() ? R.drawable.top_but_fav_fg_s
				: R.drawable.top_but_fav_fg_n);
		menuItem.setVisible(!isFromTrain);

		menuItem = menu.findItem(R.id.menu_download);
		menuItem.setVisible(item.GetEnabledownload());

		// Boolean.parseBoolean is false for null or any text other than "true" ignoring case, so a
		// missing "hasInvi" property hides share.
		Boolean enableShare = Boolean.parseBoolean(CMGlobal.getInstance()
				.readPropertiesURL("hasInvi"));
		menuItem = menu.findItem(R.id.menu_share);
		menuItem.setVisible(enableShare && !isFromTrain);

		/** 课程信息 **/
		textTitle.setText(item.GetTitle());
		textTv.setText(String.format(getString(R.string.pvl),
				String.valueOf(item.GetVC())));

		// The credit label is prefixed only when non-empty; null or empty is shown as is.
		String str = item.GetCredit();
		if (null != str && str.length() > 0) {
			str = getString(R.string.credit) + str;
		}
		textCredit.setText(str);

		imageCourse.setImageURI(Uri.parse(item.GetThumbs()), getActivity());
		mButPv.setText(String.valueOf(item.GetPV()));

		if (item.GetEnablerating()) {
			mButPv.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			mButPv.setVisibility(View.INVISIBLE);
		}

		mButPv.setSelected(item.GetIsRated());
		mButPv.setOnClickListener(mValueListener);
		// Once rated, the button stays disabled, which blocks a second rating from the UI.
		mButPv.setEnabled(item.GetIsRated() ? false : true);
	}

	// 收藏结果回调
	private IMCommon.IMUpdateDataListener mFavoriteListener = new IMCommon.IMUpdateDataListener() {

		@Override
		public void OnUpdateDataProgress(int nPercent) {	
		}

		// On success, Refresh reloads the favorite state, and the icon and toast follow the new
		// state. On failure only the result code goes to showCallbackMsg.
		@Override
		public void OnUpdateDataFinish(int Result) {
			if (getView() == null)
				return;

			if (Result == 0) {
				item.Refresh();

				MenuItem menuItem = mToolbar.getMenu().findItem(
						R.id.menu_fav);
				menuItem.setIcon(item.GetIsFav() ? R.drawable.top_but_fav_fg_s
						: R.drawable.top_but_fav_fg_n);

				if (item.GetIsFav())
					toastStr = getString(R.string.favoritesuccess);
				else
					toastStr = getString(R.string.unfavoritesuccess);
			}
			
			showCallbackMsg(Result);
		}
	};

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK counts. A missing "commentCount" extra adds 0.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				int count = data.getIntExtra("commentCount", 0);
				item.SetCommentcount(item.GetCommentcount() + count);
				item.Update();
			}

		}
	}

	/**
	 * Adds count to the item's comment count; with 10 comments and count 3 it becomes 13. Nothing
	 * happens once the view is gone.
	 */
	public void updateCommentCount(int count) {
		if (getView() == null || item == null)
			return;
		item.SetCommentcount(item.GetCommentcount() + count);
		item.Update();
	}

	/**
	 * Returns -1 when the course id is not in the download list, else that entry's status.
	 */
	private int isdownloaded() {
		int index = CMCourseDownload.GetInstance().IndexOf(item.GetID());
		if (index != -1) {
			return CMCourseDownload.GetInstance().Status(index);
		}
		return -1;
	}

// ///////////////////viewpage适配器///////////////////
	public class PageAdapter extends FragmentPagerAdapter {

		/**
		 * Keyed by the tab's title resource id, not by position, so each title maps to one
		 * fragment.
		 */
		SparseArray<Fragment> fragments = null;

		/**
		 * Read from R.array.tab_courseinfo; this order sets the tab order and getCount.
		 */
		int[] titles = null;

		FragmentManager fm = null;

		public PageAdapter(FragmentManager fm) {
			super(fm);

			this.fm = fm;

			TypedArray array = getResources()
					.obtainTypedArray(R.array.tab_courseinfo);
			titles = new int[array.length()];

			for (int i = 0; i < titles.length; i++) {
				titles[i] = array.getResourceId(i, 0);
			}

			// A TypedArray must be recycled after its values are copied out.
			array.recycle();

			fragments = new SparseArray<Fragment>();
		}

		private Fragment newItem(int position) {
			Fragment fg = null;
			// The tab type is chosen by its title string id; any other title yields null.
			switch (titles[position]) {
			case R.string.courseinfo_desc:
				fg = CMCourseInfoDescFragment.newInstance(item);
				break;
			case R.string.courseinfo_warelist:
				fg = CMCourseInfoWareFragment.newInstance(mCourseInfo, isFromTrain);
				break;
			case R.string.coursecomment:
				fg = CMCourseCommentFragment.newInstance(item);
				break;
			default:
				break;
			}

			return fg;
		}

		public Fragment getFragment(int id) {
			return fragments.get(id);
		}

		/**
		 * 初始化
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A fragment the manager already holds under the tag container id plus position,
			// summed as a number (id 1000, position 2 gives "1002"), is cached. This lets a
			// restored instance be reused instead of creating a duplicate.
			Fragment f = fm.findFragmentByTag("" + (container.getId() + position));
			if (f != null && fragments.get(titles[position]) == null) {
				fragments.put(titles[position], f);
			}
			f = getItem(position);
			FragmentTransaction ft = fm.beginTransaction();
			// 已添加过的页面重新附加，否则以容器id加位置作为tag添加
			if (f.getTag() != null) {
				ft.attach(f);
			} else {
				ft.add(container.getId(), f, "" + (container.getId() + position));
			}
			// A separate transaction is committed for each page.
			ft.commit();

			return f;
		}

		/**
		 * Only the courseware and description tabs are updated; the comment tab is left as is.
		 */
		public void updateAll(int Result) {
			for (int id : titles) {
				Fragment f = fragments.get(id);
				if (null != f) {
					if (f instanceof CMCourseInfoWareFragment) {
						((CMCourseInfoWareFragment) f).updateCourseInfo(Result, isFromTrain);
					} else if (f instanceof CMCourseInfoDescFragment) {
						((CMCourseInfoDescFragment) f).updateItem(item);
					}
				}

			}
		}

		@Override
		public Fragment getItem(int position) {
			// Creates each tab lazily once and caches it, so repeated calls return the same
			// instance.
			Fragment f = fragments.get(titles[position]);
			if (f == null) {
				f = newItem(position);
				fragments.put(titles[position], f);
			}

			return f;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come straight from the string resources in the tab array.
			return getString(titles[position]);
		}

	}
}
