/*
 * Shows a list of content items that a CMBrowser loads for the "flag" and "id" arguments, under
 * the "title" argument. ContentAdapter builds on ItemAdapter: it creates the browser lazily as its
 * content handler and acts as its listener. It redraws on each result and sets the empty-category
 * toast text when the result is 4. onResume and onPause start and stop the adapter's scrolling.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.zyhy.R;

public class CMContentFragment extends BaseFragment {

	private ContentAdapter mContentAdapter = null;
	private XRecyclerView mListView = null;

	/**
	 * The three values are read back from the arguments in onActivityCreated.
	 */
	public static CMContentFragment newInstance(String stitle, String sid, String sflag) {
		CMContentFragment f = new CMContentFragment();
		Bundle args = new Bundle();
		args.putString("title", stitle);
		args.putString("id", sid);
		args.putString("flag", sflag);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_content, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLeftBack();
		setMenu(0);
		// The adapter is created only once per fragment instance and is reused when the view is
		// recreated.
		if (mContentAdapter == null)
			mContentAdapter = new ContentAdapter(getActivity(), "");
		
		// The list is looked up through the activity, not through this fragment's view.
		mListView = (XRecyclerView) getActivity().findViewById(R.id.list);
		mListView.setAdapter(mContentAdapter);
		
		String title = getArguments().getString("title");
		if (title != null) {
			setTitle(title);
		}
		// LoadContent does nothing when flag or id is null.
		mContentAdapter.LoadContent(getArguments().getString("flag"),
				getArguments().getString("id"));
	}

	@Override
	public void onDestroyView() {
		if (mListView != null) {
			// Detaching the adapter lets it outlive the destroyed view.
			mListView.setAdapter(null);
			mListView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mContentAdapter != null) {
			// Scrolling runs only while the fragment is resumed and is cancelled in onPause.
			mContentAdapter.startScroll();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mContentAdapter != null) {
			mContentAdapter.cancelScroll();
		}
	}

	public class ContentAdapter extends ItemAdapter implements IMCommon.IMUpdateDataListener {

		public ContentAdapter(Context context, String sDefault) {
			super(context);
		}

		public void LoadContent(String stype, String sid) {
			if (stype != null && sid != null) {
				// The browser is created on the first load and reused, so later loads go to the
				// same instance.
				if (mContenthandler == null) {
					mContenthandler = new CMBrowser(this);
				}
				CMBrowser mBrowser = (CMBrowser) mContenthandler;
				mBrowser.Request(stype,sid);
				notifyDataSetChanged();
			}
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			if (CMContentFragment.this.getView() != null) {
				notifyDataSetChanged();
				// For result 4, the empty-category text is stored in toastStr before
				// showCallbackMsg runs.
				if (Result == 0 || Result == 4) {
					if (Result == 4) {
						CMContentFragment.this.toastStr = mContext
								.getString(R.string.category_empty);
					}
				}
				CMContentFragment.this.showCallbackMsg(Result);
			}
		}

		/**
		 * LoadContent must have created the browser first, because mContenthandler is cast and
		 * used without a null check.
		 */
		public boolean hasMoredata() {
			CMBrowser mBrowser = (CMBrowser) mContenthandler;
			return !mBrowser.IsEnd();
		}

		/**
		 * More is requested only when the browser is not at its end, and the list redraws only
		 * when RequestMore returns true.
		 */
		public void RequestMore() {
			if (hasMoredata()) {
				CMBrowser mBrowser = (CMBrowser) mContenthandler;
				if (mBrowser.RequestMore()) {
					notifyDataSetChanged();
				}
			}
		}
	}
}
