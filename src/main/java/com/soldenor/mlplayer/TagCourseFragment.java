/*
 * Shows a course list for one tag id, with the title and id passed in through fragment arguments.
 * Once the activity exists, the fragment sets the title, attaches a TagAdapter that acts as both
 * the list's adapter and its refresh/load-more listener, and posts an initial refresh. A refresh
 * cancels any running request, and LoadData then asks a lazily created CMBrowser for the tag's
 * classes. Results come back through OnUpdateDataFinish, which ends the list's loading state. The
 * mBrowser field is shared between the fragment and the inner adapter, and it is cancelled when
 * the view is destroyed.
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

public class TagCourseFragment extends BaseFragment {
	private TagAdapter mTagAdapter = null;
	private XRecyclerView mlistView = null;
	/**
	 * Set only in LoadData; it stays null until the first refresh.
	 */
	private CMBrowser mBrowser = null;
	private String stringId = null;

	/**
	 * The keys written here must match the ones read in onActivityCreated.
	 */
	public static TagCourseFragment newInstance(String title, String strId) {
        TagCourseFragment f = new TagCourseFragment();
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("strId", strId);
        f.setArguments(b);
        return f;
    }
    
    @Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.ui_list, container, false);
		
        return v;
	}
    
    @Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle extras = getArguments();
		if(extras != null) {
			String strTitle = new String();
			strTitle = extras.getString("title");
			stringId = extras.getString("strId");
			// An empty title falls back to the default course title.
			if(!strTitle.equals("")){
				setTitle(strTitle);
			}else{
				setTitle(getString(R.string.courese_default));
			}
		}

		setLeftBack();
		setMenu(0);
		
		// The adapter survives view recreation, so it is created only once per fragment instance.
		if (mTagAdapter == null) {
			mTagAdapter = new TagAdapter(this.getActivity(), "");
		}

		mlistView = (XRecyclerView) getView().findViewById(R.id.list);
		mlistView.setAdapter(mTagAdapter);
		// The same object serves as the pull-to-refresh and load-more listener.
		mlistView.setmIXListViewListener(mTagAdapter);
		
		// Posting defers the first refresh until the view's pending work has run; the null check
		// covers the view being destroyed before the runnable executes.
		getView().post(new Runnable() {
            
            @Override
            public void run() {
                if (mlistView != null) {
                    mlistView.refreshData();
                }
            }
        });
	}
    
    @Override
	public void onDestroyView() {
    	if (mlistView != null) {
            // Detaching the adapter first drops the list's reference to it; the pending request is
            // cancelled after super returns.
            mlistView.setAdapter(null);
            mlistView = null;
        }
        super.onDestroyView();
        if (mBrowser != null) {
        	mBrowser.Cancel();
        }
    }
    
    @Override
	public void onResume() {
    	super.onResume();
        if (mTagAdapter != null) {
        	// Scrolling is started here and cancelled in onPause, so it runs only while the
        	// fragment is resumed.
        	mTagAdapter.startScroll();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (mTagAdapter != null) {
        	mTagAdapter.cancelScroll();
        }
    }
    
    public class TagAdapter extends ItemAdapter implements IMCommon.IMUpdateDataListener, XRecyclerView.IXListViewListener {

    	public TagAdapter(Context c, String name) {
			super(c);
		}
    	
    	public void LoadData(){	

    		// The content handler is created once and reused, and mBrowser is pointed at that same
    		// object.
    		if(mTagAdapter.mContenthandler == null){
            	mTagAdapter.mContenthandler = new CMBrowser(this);
            }
            mBrowser = (CMBrowser)mTagAdapter.mContenthandler;
      		mBrowser.RequestMarkClass(stringId);
      		notifyDataSetChanged();
        }
    	
    	@Override
		public void OnUpdateDataProgress(int nPercent) {
		}
    	
    	@Override
		public void OnUpdateDataFinish(int Result) {
    		// A result arriving after the view is gone is ignored, so mlistView is not touched
    		// once onDestroyView has cleared it.
    		if(getView() != null){
    			mlistView.finishLoad(Result);
    			mTagAdapter.notifyDataSetChanged();
    			// 0: success, 4: no more data
    			if((Result != 0) && (Result != 4)) {
    				// Any other result code is reported to the user.
    				showCallbackMsg(Result);
    			}
    		}
    	}
    	
    	@Override
		public void onRefresh() {
    		// Cancels an in-flight request first so two requests never run on the same browser; on
    		// the first refresh mBrowser is still null.
    		if (mBrowser != null){
    			mBrowser.Cancel();
    		}
    		mTagAdapter.LoadData();
        }
        
        @Override
		public void onLoadMore() {
        	// Depends on an earlier LoadData having set mBrowser; hasMore reports false until
        	// then.
        	mBrowser.RequestMore();
        }
        
        @Override
		public boolean hasMore() {
        	return mBrowser != null && !mBrowser.IsEnd();
        }
    }

}
