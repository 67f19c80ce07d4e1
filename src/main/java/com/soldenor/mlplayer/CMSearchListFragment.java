/*
 * A search screen lets the user pick a category (course, question-answer, news), type a keyword
 * and page through results from a CMSearchList in an XRecyclerView, with up to five stored
 * keywords shown while the box is empty. The arguments give the type and a preset key, and say
 * whether the left button opens a category menu. With a preset key the search box is hidden and a
 * search starts at once; otherwise the box and the history show first. The fragment and its
 * SearchAdapter share one mSearchList, and the adapter registers itself as listener before each
 * search. HistoryAdapter reads its keywords from that same list.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMCatItem;
import com.soldenor.mlplayer.business.CMItem;
import com.soldenor.mlplayer.business.CMSearchList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.mlplayer.utils.PopUtils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.List;

public class CMSearchListFragment extends BaseFragment implements IMCommon.IMUpdateDataListener,BaseActivity.OnFragmentResultListener {

    
	/**
	 * Type constants are indexes into TYPES and hints, and into the popup rows, which are listed
	 * in the same order.
	 */
	public static final int SEARCH_TYPE_COURSE = 0;
	public static final int SEARCH_TYPE_QA = 1;
	public static final int SEARCH_TYPE_NEWS = 2;

	/**
	 * When this argument is set, only the QA type can search, and it goes through SearchTrainQa.
	 */
	private static final String ARGS_TRAIN_ID = "ARGS_TRAIN_ID";

	/**
	 * Holds values 0 to 2, and is read as an index into TYPES, hints and the popup menu.
	 */
	int currType = 0;
	String key=null;
	CMSearchList mSearchList=null;
	SearchAdapter mAdapter=null;
	/**
	 * When true, the left navigation button is never wired to the category menu.
	 */
	boolean isOnly = false;
	ViewGroup titleLayout=null;
	XRecyclerView recyclerView=null;
	LinearLayout topSearchLayout=null;
	EditText topSearchEdit=null;
	Button topSearchBtn=null;
    View mLayoutCategory=null;
    LinearLayout mLayoutHistory = null;
    RecyclerView mRecyclerHistory = null;
    TextView mTextHistoryClear = null;
	/**
	 * Loaded from R.array.search_hint and indexed by currType, so the array needs at least three
	 * entries.
	 */
	String hints[]=null;
	private String mTrainID = null;

	public static CMSearchListFragment newInstance(int type,String key,boolean only) {
		CMSearchListFragment f = new CMSearchListFragment();
		Bundle bd = new Bundle();
		bd.putInt("type", type);
		bd.putString("key", key);
		bd.putBoolean("only", only);
		f.setArguments(bd);
		return f;
	}

	/**
	 * Builds a QA-only search scoped to a training id, with only set so no category menu is
	 * offered.
	 */
	public static CMSearchListFragment newInstance(String key, String sTrainID) {
		CMSearchListFragment f = new CMSearchListFragment();
		Bundle bd = new Bundle();
		bd.putInt("type", CMSearchListFragment.SEARCH_TYPE_QA);
		bd.putString("key", key);
		bd.putBoolean("only", true);
		bd.putString(ARGS_TRAIN_ID, sTrainID);
		f.setArguments(bd);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must be non-null here, so instances are expected to come from a newInstance
		// factory.
		currType = getArguments().getInt("type");
		key = getArguments().getString("key");
		isOnly = getArguments().getBoolean("only",false);
		mTrainID = getArguments().getString(ARGS_TRAIN_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.ui_searchlist,container,false);
		return v;
	}


	/**
	 * Type strings passed to CMSearchList.Search, indexed by currType; the "qa" check in
	 * SearchData matches index 1.
	 */
	private static final String TYPES[]={"common","qa","news"};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		recyclerView=(XRecyclerView)getView().findViewById(R.id.recyclerView);
		topSearchLayout=(LinearLayout) getView().findViewById(R.id.titleSearch);
		// The search title layout must hold the edit text as child 0 and the button as child 1, or
		// these casts fail.
		topSearchEdit=(EditText)topSearchLayout.getChildAt(0);
		topSearchBtn=(Button)topSearchLayout.getChildAt(1);
        mLayoutCategory =  getView().findViewById(R.id.layoutCategory);
		titleLayout=(ViewGroup)getView().findViewById(R.id.titlebar);
        mLayoutHistory = (LinearLayout) getView().findViewById(R.id.layoutHistory);
        mRecyclerHistory = (RecyclerView) getView().findViewById(R.id.historyRecycler);
        mTextHistoryClear = (TextView) getView().findViewById(R.id.clearHistory);

        mRecyclerHistory.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerHistory.addItemDecoration(new DividerItemDecoration(getActivity(), 1, false,false));
		hints=getResources().getStringArray(R.array.search_hint);
		mSearchList=new CMSearchList();
		mSearchList.SetListener(this);
		topSearchEdit.setHint(hints[currType]);
		// Reuses the adapter and its rows when the view is created again for the same fragment
		// instance.
		if(mAdapter==null)
			mAdapter=new SearchAdapter(getActivity());
		recyclerView.setmIXListViewListener(mAdapter);
		recyclerView.setAdapter(mAdapter);
		// The empty view stays hidden until a search finishes.
		recyclerView.getEmptyView().setVisibility(View.GONE);
		recyclerView.setRefreshEnable(false);
		getEmptyLayout(EmptyType.Search);
		// Without a preset key the user types a query, so the box, the menu and the history are
		// prepared.
		if(key==null || key.length()==0){
			topSearchLayout.setVisibility(View.VISIBLE);
			initPopMenu();
			
    		if(!isOnly){
	    		setLeftNaviImg(R.drawable.top_ic_arrow_white);
	    		setLeftOnClick(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                        // Offsets are resolved on the first click; zero means not loaded yet.
                        if(xoff==0)
                            xoff=getResources().getDimensionPixelSize(R.dimen.pop_right_margin_right);
                        if(yoff==0)
                            yoff=getResources().getDimensionPixelSize(R.dimen.pop_right_margin_top);

                        mPopMenu.openPopupWindow(titleLayout, xoff,yoff);
                    }
				});
    		}
			// Stored keywords must be loaded before initHistory counts them.
			mSearchList.LoadKey();
			initHistory();
		}else{
			topSearchLayout.setVisibility(View.GONE);
			setTitle(getString(R.string.search));
			// Posting defers the first search until after the current layout pass; refreshData is
			// the route to SearchAdapter.onRefresh and so to SearchData.
			getView().post(new Runnable() {
				
				@Override
				public void run() {
					recyclerView.refreshData();
				}
			});
			setLeftBack();
		}
		topSearchBtn.setText(R.string.cancel);
		topSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		topSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,android.view.KeyEvent event) {
				// Reacts to the Search or Done action, or a hardware Enter key-down; it returns
				// true in every case, so the editor never handles the action itself.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null
							&& (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) 
							&& (event.getAction() == KeyEvent.ACTION_DOWN))) {
					// Trimming makes a query of only spaces count as empty, which shows a toast
					// instead of searching.
					key=topSearchEdit.getText().toString().trim();

					if(key==null || key.length()==0){
						toastShow(R.string.search_empty);
					} else 	{
						recyclerView.refreshData();
					}
				}
				return true;
			}
		});

		mTextHistoryClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// initHistory hides the history panel once the keyword count reaches zero.
				mSearchList.ClearKey();
				initHistory();
			}
		});

		topSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the box brings the history back.
				if(s.length()==0){
					initHistory();
				}
			}
		});
	}




	/**
	 * These fragment-level callbacks do nothing because SearchData makes the adapter the listener
	 * before any search runs.
	 */
	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		
	}

	/**
	 * Holds the displayed rows; mList is rebuilt from mSearchList on every finished update.
	 */
	public class SearchAdapter extends ItemAdapter implements IMCommon.IMUpdateDataListener,XRecyclerView.IXListViewListener {
		private ArrayList<CMItem> mList;
		public SearchAdapter(Context c) {
			super(c);
			mList=new ArrayList<CMItem>();
		}
		
		/**
		 * Does nothing for an empty key. With a training id, only the QA type issues a request and
		 * other types do nothing.
		 */
		void SearchData(){
			if (key != null && key.length() !=0) {
				if(mSearchList==null)
					mSearchList=new CMSearchList();
				CMGlobal.HideIME(getActivity(),topSearchEdit);
				mStrkey=key;
				mSearchList.SetListener(this);
                mLayoutHistory.setVisibility(View.GONE);
				if (TextUtils.isEmpty(mTrainID)) {
					mSearchList.Search(TYPES[currType], key);
				} else if (TYPES[currType].equals("qa")) {
					mSearchList.SearchTrainQa(mTrainID, key);
				}
			}
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {
			
		}

		@Override
		public int getItemCount() {
			return mList.size();
		}

		/**
		 * Every call refreshes browser and QA items, so each bind and view-type lookup triggers
		 * Refresh.
		 */
		@Override
		public CMItem getItem(int position) {
			CMItem item=mList.get(position);

			if(item instanceof TBrowserItem){
				((TBrowserItem)item).Refresh();
			}else if(item instanceof TQAItem){
				((TQAItem)item).Refresh();
			}
			return item;
		}

		/**
		 * Codes: 3 for a category, 4 for QA, 7 for courseware flagged "course", 1 for other
		 * "course" browser items, 2 for other browser items, 6 otherwise. For example, a
		 * TBrowserItem flagged "news" gives 2, and a header row from OnUpdateDataFinish, being a
		 * plain CMItem, gives 6.
		 */
		@Override
		public int getItemViewType(int position) {
			CMItem item=getItem(position);
			return item instanceof CMCatItem ? 3:(item instanceof TQAItem ? 4:
				(item instanceof TBrowserItem ? (item.GetFlag().equals("course") ?  item instanceof TCoursewareItem ? 7 : 1 :2):6));
		}

		@Override
		public void onBindViewHolder(XRecyclerView.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);
			// Only QA rows get a handler here. It stores the item in the global QA data and opens
			// the detail as a dialog with request code 1, which reports back to onFragmentResult.
			if(getItemViewType(position)==4){
				holder.setOnItemClickListener(new XRecyclerView.OnItemClickListener() {

					@Override
					public void onItemClick(View v, int position) {
						TQAItem item=(TQAItem)getItem(position);
						if(item!=null){
							CMGlobal.getInstance().mQaUIData.item=item;	
							BaseFragment fragment = CMQDetailFragment.newInstance(item.GetID(),mTrainID);
							((BaseActivity) getActivity()).startDialogFragmentForResult(
									fragment, 1, CMSearchListFragment.this);

						}
					}
				});
			}
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// The callback can arrive after the view is destroyed, and then nothing is touched.
			if(getView()==null)
				return;
			cancelWait();
			mList.clear();
			// flatten categories: a header item followed by the category's children
			for(int i=0;i<mSearchList.size();i++){
				CMItem item=mSearchList.get(i);
				if(item instanceof CMCatItem){
					// The header row carries only the category's type; for example, a category
					// with three children adds four rows.
					CMItem cmItem=new CMItem();
					cmItem.SetType(item.GetType());
					mList.add(cmItem);
					for(int j=0;j<((CMCatItem) item).GetItemCount();j++){
						mList.add(((CMCatItem) item).GetItem(j));
					}
				}else
					mList.add(item);
			}
			notifyDataSetChanged();
			recyclerView.finishLoad(EmptyType.Search, Result);
			// Keeps an empty result from covering the history panel or showing while the box is
			// empty.
			if (mLayoutHistory.getVisibility() == View.VISIBLE || topSearchEdit.getText().length() == 0) {
				recyclerView.getEmptyView().setVisibility(View.GONE);
			}
			showCallbackMsg(Result);
		}

		@Override
		public void onRefresh() {
			SearchData();
		}

		/**
		 * Requests another page only while the list is not at its end; the new rows appear when
		 * OnUpdateDataFinish rebuilds mList.
		 */
		@Override
		public void onLoadMore() {
			if(hasMore() && mSearchList.RequestMore()){
				notifyDataSetChanged();
			}
		}

		@Override
		public boolean hasMore() {
			return mSearchList!=null && !mSearchList.IsEnd();
		}
		
	}


	/**
	 * Rebinding after the detail closes makes getItem refresh each item, so changes made there
	 * show.
	 */
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * startScroll here and cancelScroll in onPause keep the adapter's scrolling tied to the
	 * visible state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(mAdapter!=null)
			mAdapter.startScroll();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mAdapter!=null)
			mAdapter.cancelScroll();
	}

    private RecyclerView mPopListView;
    private PopAdapterCenter mPopAdapter;
    private PopUtils mPopMenu;
    int xoff=0,yoff=0;
    /**
     * The popup and its list are built once, but the row adapter is rebuilt on each call. Picking
     * a different type changes the hint and reloads the history.
     */
    @SuppressLint("InflateParams")
    private void initPopMenu() {

        if(mPopMenu==null){
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_left, null);
            mPopListView = (RecyclerView) view.findViewById(R.id.listview);
            mPopMenu = new PopUtils(getActivity(), view,  mLayoutCategory);
        }

        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.search_course));
        list.add(getString(R.string.search_qa));
        list.add(getString(R.string.search_news));
        mPopAdapter = new PopAdapterCenter(getActivity(), list, mPopListView, new XRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
            	mPopAdapter.setCurrIndex(position);
            	if(position!=currType){
            		currType=position;
            		topSearchEdit.setHint(hints[currType]);
            		initHistory();
            	}
            	mPopAdapter.notifyDataSetChanged();
                mPopMenu.dismiss();
            }
        });
        mPopAdapter.setCurrIndex(currType);
        mPopListView.setAdapter(mPopAdapter);

    }

    private HistoryAdapter historyAdapter;

    /**
     * Tapping a keyword puts it in the box and runs the search through refreshData.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<ViewHolder> {

    	private XRecyclerView.OnItemClickListener onItemClickListener=null;
    	public HistoryAdapter(){
    		onItemClickListener=new XRecyclerView.OnItemClickListener() {
                @Override
                public void onItemClick(View v, final int position) {
                	key = getItem(position);
                	topSearchEdit.setText(key);
					recyclerView.refreshData();
                }
            };
    	}
        public String getItem(int position) {
        	return mSearchList.GetKeyItem(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_search_history, parent, false);
            return new ViewHolder(v, onItemClickListener);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.textTitle.setText(getItem(position));
        }

        @Override
        public int getItemCount() {
        	if(mSearchList==null)
        		return 0;
        	int count=mSearchList.GetKeyCount();
        	// Capped at five; with eight stored keywords only positions 0 to 4 are shown.
        	return count>5?5:count;
        }
    }
    
    public static class ViewHolder extends XRecyclerView.ViewHolder {
        TextView textTitle;

        public ViewHolder(View itemView,XRecyclerView.OnItemClickListener onItemClickListener) {
            super(itemView);
            textTitle = (TextView) itemView.findViewById(R.id.itemtextview);
            setOnItemClickListener(onItemClickListener);
        }
    }

    /**
     * Calls ClearAll on mSearchList, shows the history panel only when at least one keyword
     * exists, and always hides the empty view.
     */
    private void initHistory(){
		mSearchList.ClearAll();
		if (historyAdapter == null) {
			historyAdapter = new HistoryAdapter();
		}
		mRecyclerHistory.setAdapter(historyAdapter);
		if (historyAdapter.getItemCount() > 0) {
			mLayoutHistory.setVisibility(View.VISIBLE);
		} else {
			mLayoutHistory.setVisibility(View.GONE);
		}
		recyclerView.getEmptyView().setVisibility(View.GONE);
		historyAdapter.notifyDataSetChanged();
    }
}
