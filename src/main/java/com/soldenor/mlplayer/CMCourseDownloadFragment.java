/*
 * Lists downloaded courses from the CMCourseDownload singleton in an expandable list, with one
 * group per course and one child per courseware item. The adapter copies the downloader's items
 * once when it is built and keeps each group's downloader index in an AdapterCourseItem. A Timer
 * posts a message every two seconds to MyHandler, which calls notifyDataSetChanged so progress,
 * speed and status are read again from the downloader. Group buttons pause or resume a download,
 * completed groups or children open through load and CMGlobal.NavgateItem, and a context menu
 * deletes a whole course.
 */
package com.soldenor.mlplayer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMCourseInfo;
import com.soldenor.mlplayer.business.TClassItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.zyhy.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CMCourseDownloadFragment extends BaseFragment {
	private MyHandler mHandle = null;
	private CMCourseDownloadAdapter mAdapter = null;
	private ExpandableListView mList = null;
	/**
	 * Created in onActivityCreated, then cancelled and cleared in onDestroyView.
	 */
	private Timer mTimer = null;

	public static final String ARG_TITLE = "TITLE";

	/**
	 * The title travels in the arguments bundle; onActivityCreated uses the mydownload string
	 * instead when it is missing or empty.
	 */
	public static CMCourseDownloadFragment newInstance(String title) {
		CMCourseDownloadFragment f = new CMCourseDownloadFragment();
		Bundle bd = new Bundle();
		bd.putString(ARG_TITLE, title);
		f.setArguments(bd);
		return f;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_coursedownload, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String mTitle = null;
		if (getArguments() != null)
			mTitle = getArguments().getString(ARG_TITLE);
        if (mTitle == null || mTitle.length() == 0){
            setTitle(R.string.mydownload);
        } else {
            setTitle(mTitle);
        }        
		setLeftBack();
		setMenu(0);
	    CMCourseDownload load = CMCourseDownload.GetInstance();
        // The empty layout is shown here only when the downloader holds no items; remove shows it
        // again when the last item is deleted.
        if( load.GetItemCount() <= 0 ) {
	        getEmptyLayout(EmptyType.Empty).setVisibility(View.VISIBLE);
	    }
		
		mList = (ExpandableListView) getView().findViewById(R.id.list);
		// Long presses on list rows now reach onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(mList);
		
		mAdapter = new CMCourseDownloadAdapter();
		mList.setAdapter(mAdapter);


		// Built after the adapter because it needs it; a Handler made this way handles messages on
		// the thread that creates it, so refreshes run where views may be touched.
		mHandle = new MyHandler(mAdapter);

		// Periodically refresh the list to show download progress
		mTimer = new Timer(false);
		// The timer thread must not touch views, so the task only posts a message; MyHandler
		// ignores its what value and refreshes on every message. The first refresh comes after
		// 2000 ms, then every 2000 ms.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				mHandle.sendMessage(message);
			}
		}, 2000, 2000);
	}

	@Override
	public void onDestroyView() {
		// Both steps are needed: the timer keeps posting new refresh messages until cancelled, and
		// queued ones would still reach the adapter.
		if (mHandle != null) {
			mHandle.removeCallbacksAndMessages(null);
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroyView();

	}
	
	@Override
	public void  onCreateContextMenu  (ContextMenu  menu, View   v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item id 1 is the only one offered and the only one onContextItemSelected acts on.
		menu.add(0, 1, 0,R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        // A long press on a child also resolves to its group, so delete always removes the whole
        // course; a position with no group gives a negative value, which is rejected.
        int nsel = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
        if(nsel < 0) {
            return false;
        }
	    switch (item.getItemId()) {
	        case 1:
	            mAdapter.remove(nsel);
	            mAdapter.notifyDataSetChanged();
	    }
	    return false;
	}

	/**
	 * Holds one group: info is the course read from the downloader, item its class item, items the
	 * courseware copied at construction, and index its position in the downloader, which remove
	 * keeps in step after deletes.
	 */
	private class AdapterCourseItem {
		CMCourseInfo info;
		ArrayList<TCoursewareItem> items;
		TClassItem item;
		int index;
	}

	// Download status: 1 downloading, 2 or 4 paused/failed, 3 complete
	private class CMCourseDownloadAdapter extends BaseExpandableListAdapter
			implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupCollapseListener,
			ExpandableListView.OnGroupExpandListener {
		private final CMCourseDownload mDownloader = CMCourseDownload
				.GetInstance();
		private ArrayList<AdapterCourseItem> mArray = new ArrayList<CMCourseDownloadFragment.AdapterCourseItem>();
		private LayoutInflater mInflater;
		
		/**
		 * Bound to each group button, whose tag holds the group position set in getGroupView. The
		 * status is read at click time, not taken from the last render.
		 */
		private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int pos = (Integer) v.getTag();
                final AdapterCourseItem item = (AdapterCourseItem) getGroup(pos);
                final int status = mDownloader.Status(item.index);
                if(status == 1) {
                    // Stop takes no index, so it acts on whatever the downloader is running.
                    CMCourseDownloadAdapter.this.mDownloader.Stop();
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.li_download, 0, 0);
                } else if(status == 2 || status == 4) {
                    // Only when CurrentType is 3 or not positive does the download resume at once;
                    // any other value asks the user to confirm first.
                    if( CMGlobal.getInstance().CurrentType() == 3 || CMGlobal.getInstance().CurrentType() <= 0) {
                        // The icon switches to pause only if Start reports success; the next timer
                        // refresh redraws the group from its status anyway.
                        if (CMCourseDownloadAdapter.this.mDownloader.Start(item.index)) {
                            ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0,
                                    R.drawable.li_pause, 0, 0);
                        }
                    }
                    else {
                        DialogUtils.createAlertDialog(getActivity())
                        .setMessage(R.string.down_without_wifi)
                        .setPositiveButton(R.string.we_resume,  new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CMCourseDownloadAdapter.this.mDownloader.Start(item.index)) {
                                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0,
                                            R.drawable.li_pause, 0, 0);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
                    }
                } else if(status == 3) {
                    // The course info is reloaded from the downloader before opening, so it
                    // reflects the finished download; position 0 opens the first courseware.
                    mDownloader.GetItem(item.index, item.info);
                    CMCourseDownloadFragment.this.load(item.info, 0);
                }
            }
		    
		};
		
		/**
		 * Walks the downloader backwards, so group 0 holds the highest index: with 3 items, groups
		 * 0, 1, 2 hold indexes 2, 1, 0. Courseware lists are copied here only, so later changes to
		 * a course's courseware count do not show until a new adapter is built.
		 */
		public CMCourseDownloadAdapter() {
			super();
			
			mInflater = LayoutInflater.from(getActivity());
			int nCount = mDownloader.GetItemCount();
			for (int i = nCount - 1; i >= 0; i--) {
				AdapterCourseItem item = new AdapterCourseItem();
				item.info = new CMCourseInfo();
				item.index = i;
				item.items = new ArrayList<TCoursewareItem>();
				
				mDownloader.GetItem(i, item.info);
				item.item = new TClassItem();
				item.info.GetClassItem(item.item);
				int nCountware = item.info.CoursewareCount();
				for (int j = 0; j < nCountware; j++) {
					TCoursewareItem itemware = new TCoursewareItem();
					item.info.GetCourseware(j, itemware);

					item.items.add(itemware);
				}
				mArray.add(item);
			}
		}
		
		/**
		 * With groups holding indexes 2, 1, 0, removing group 1 lowers group 0 from 2 to 1, then
		 * deletes downloader index 1, leaving groups holding 1 and 0. The caller must call
		 * notifyDataSetChanged afterwards.
		 */
		public void remove(int pos) {
			// Groups before pos hold higher downloader indexes, which shift down after the delete
			for(int i = 0; i< pos; i++) {
			    AdapterCourseItem item = (AdapterCourseItem) getGroup(i);
				item.index--;
			}
			AdapterCourseItem obj = (AdapterCourseItem) getGroup(pos);
			mDownloader.Delete(obj.index);
			mArray.remove(obj);
	        if( mDownloader.GetItemCount() <= 0 ) {
		        getEmptyLayout(EmptyType.Empty).setVisibility(View.VISIBLE);
		    }
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			AdapterCourseItem item = mArray.get(groupPosition);
			return item.items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ChildHolder childHolder;

			// Rows are recycled through a ChildHolder, so each branch below resets the click state
			// it relies on.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_courseware, parent,
						false);
				childHolder = new ChildHolder();

				childHolder.textTitle = (TextView) convertView
						.findViewById(R.id.text);
				childHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progressBar);
				childHolder.textDetail = (TextView) convertView
						.findViewById(R.id.detail);
				childHolder.textDetail1 = (TextView) convertView
						.findViewById(R.id.detail1);
				childHolder.downLinear = (LinearLayout) convertView
						.findViewById(R.id.downlinear);

				convertView.setTag(childHolder);
			} else {
				childHolder = (ChildHolder) convertView.getTag();
			}

			AdapterCourseItem item = (AdapterCourseItem) getGroup(groupPosition);
			TCoursewareItem itemware = (TCoursewareItem) getChild(
					groupPosition, childPosition);
			final int index = item.index;
			childHolder.textTitle.setText(itemware.GetTitle());
			
			int [] positions = {groupPosition, childPosition};
			// The click listener reads this tag when clicked, so it resolves the row's current
			// group and child rather than the values captured when the row was first bound.
			childHolder.downLinear.setTag(positions);

			// Completion is checked per courseware item, so a course can have finished and
			// unfinished children side by side.
			boolean bComp = mDownloader.isComplete(index, childPosition);
			if (bComp) {
				childHolder.progressBar.setVisibility(View.GONE);
				childHolder.textDetail.setVisibility(View.VISIBLE);
				childHolder.textDetail.setText(FileUtils
						.FormetFileSize(Long.valueOf(mDownloader
								.GetCourseWareSize(index, childPosition))));
				childHolder.textDetail1
						.setText(getString(R.string.course_down_child_complete));
				
				// Tapping a finished child opens that courseware, reloading the course info first
				// just as the group button does.
				childHolder.downLinear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    int [] positions = (int[]) v.getTag();
					    final int groupPosition = positions[0];
					    final int childPosition = positions[1];
					    
					    AdapterCourseItem item = (AdapterCourseItem) getGroup(groupPosition);
					    mDownloader.GetItem(item.index, item.info);
					    CMCourseDownloadFragment.this.load(item.info, childPosition);
					}
				});
				childHolder.downLinear.setClickable(true);
			} else {
			    // A recycled row may still carry the listener from a completed row, so it is
			    // cleared here.
			    childHolder.downLinear.setOnClickListener(null);
			    childHolder.downLinear.setClickable(false);	
			    final int status = mDownloader.Status(index);
				if (status == 1) {
					childHolder.progressBar.setVisibility(View.VISIBLE);
					// A size of 0 means the total is not known yet, so the bar turns indeterminate
					// and the start-download text is shown instead of sizes.
					if(Integer.parseInt(mDownloader
							.GetCourseWareSize(index, childPosition)) == 0) {
						childHolder.textDetail.setVisibility(View.GONE);
						
						childHolder.textDetail1.setVisibility(View.VISIBLE);
	                    childHolder.textDetail1.setText(getString(R.string.we_startdown));
	                    childHolder.progressBar.setIndeterminate(true);
					} else {
					    
	                    
	                    childHolder.textDetail.setVisibility(View.VISIBLE);
	                    childHolder.textDetail1.setVisibility(View.VISIBLE);
	                    childHolder.textDetail.setText(FileUtils
	                            .FormetFileSize(Long.valueOf(mDownloader
	                                    .GetCourseWareSpeed(index, childPosition)))
	                            + "/S");
	                    childHolder.textDetail1.setText(FileUtils
	                            .FormetFileSize(Long.valueOf(mDownloader
	                                    .GetCourseWareDownedSize(index, childPosition)))
	                            + "/"
	                            + FileUtils
	                                .FormetFileSize(Long.valueOf(mDownloader
	                                        .GetCourseWareSize(index, childPosition))));
	                    childHolder.progressBar.setIndeterminate(false);
	                    // Progress is in thousandths of the total: 512000 bytes of 1024000 gives
	                    // 500. The size is nonzero in this branch, so the division is defined.
	                    int progress = (int) (Long.valueOf(mDownloader
                                .GetCourseWareDownedSize(index, childPosition)) * 1000.0f / Long
                                .valueOf(mDownloader.GetCourseWareSize(index,
                                        childPosition)));
	                    // A downloaded size larger than the total would give more than 1000; such
	                    // values are shown as 0.
	                    if(progress > 1000){
	                        progress = 0;
	                    }
                        childHolder.progressBar
                                .setProgress(progress);
					}
				} else if(status == 2 || status == 4) {
				    // Paused or failed items hide both the bar and the sizes and show only the
				    // pause text.
				    childHolder.progressBar.setVisibility(View.GONE);
	                childHolder.textDetail.setVisibility(View.GONE);
	                childHolder.textDetail1.setVisibility(View.VISIBLE);
	                childHolder.textDetail1.setText(getString(R.string.we_pause));
				}
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			AdapterCourseItem item = mArray.get(groupPosition);
			return item.items.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mArray.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mArray.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			FatherHolder fatherHolder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_course, parent,
						false);
				fatherHolder = new FatherHolder();

				fatherHolder.textTitle = (TextView) convertView
						.findViewById(R.id.text);
				fatherHolder.textDetail = (TextView) convertView
						.findViewById(R.id.detail);
				fatherHolder.btn = (Button) convertView
						.findViewById(R.id.expand);
				fatherHolder.arrowRight = (ImageView) convertView
						.findViewById(R.id.arrowRight);

				convertView.setTag(fatherHolder);
			} else {
				fatherHolder = (FatherHolder) convertView.getTag();
			}

			AdapterCourseItem item = (AdapterCourseItem) getGroup(groupPosition);
			final int index = item.index;
			// The detail line shows the number of courseware items copied at construction.
			fatherHolder.textDetail.setText(getString(R.string.course_down,
					item.items.size()));
			fatherHolder.textTitle.setText(item.item.GetTitle());

			// mPlayPauseListener reads this tag to find the group.
			fatherHolder.btn.setTag(groupPosition);
			fatherHolder.btn.setVisibility(View.VISIBLE);

			final int status = mDownloader.Status(item.index);

			// Status 1 offers pause and status 2 or 4 offers resume, both through
			// mPlayPauseListener; status 3 hides the button and shows an arrow whose image follows
			// the expanded state.
			if (status == 1) {
			    fatherHolder.btn
		            .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.li_pause, 0, 0);
		            fatherHolder.btn.setText(R.string.we_pause);
					fatherHolder.arrowRight.setVisibility(View.GONE);
				
		            fatherHolder.btn.setOnClickListener(mPlayPauseListener);
			} else if(status == 2 || status == 4) {				
			    fatherHolder.btn
			            .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.li_download, 0, 0);
			    fatherHolder.btn.setText(R.string.we_resume);
                fatherHolder.arrowRight.setVisibility(View.GONE);
			    
			    fatherHolder.btn.setOnClickListener(mPlayPauseListener);
			} else if(status == 3) {				
			    fatherHolder.btn.setVisibility(View.GONE);
                fatherHolder.arrowRight.setVisibility(View.VISIBLE);
                if(isExpanded){
                    fatherHolder.arrowRight.setImageResource(R.drawable.ic_coursedescspread_right);
                }else{
                    fatherHolder.arrowRight.setImageResource(R.drawable.li_arrowright);
                }
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public void onGroupExpand(int groupPosition) {
		}

		@Override
		public void onGroupCollapse(int groupPosition) {
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			return false;
		}
	}

	/**
	 * Static and holding the adapter only weakly, so queued messages do not keep the adapter
	 * reachable; once it is collected, messages are ignored.
	 */
	static class MyHandler extends Handler {
		private WeakReference<CMCourseDownloadAdapter> mOuter;

		public MyHandler(CMCourseDownloadAdapter adapter) {
			mOuter = new WeakReference<CMCourseDownloadAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			CMCourseDownloadAdapter mAdapter = mOuter.get();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();

			}
		}

	}
	
	/**
	 * Does nothing if the courseware at coursepos cannot be read. The item counts as coming from a
	 * training when its class item has a non-empty train ID, and that flag is passed to
	 * NavgateItem.
	 */
	public void load(CMCourseInfo info, int coursepos) {
		TCoursewareItem courseitem = new TCoursewareItem();

		boolean bSucceed = info.GetCourseware(coursepos, courseitem);
		if (bSucceed) {
		    TClassItem item = new TClassItem();
            info.GetClassItem(item);
            boolean isFromTrain = false;
		    if(item != null) {
		        if(!TextUtils.isEmpty(item.GetTrainID())) {
	                isFromTrain = true;
	            }
		        else {
		            isFromTrain = false;
		        }
		    }
			CMGlobal gl = CMGlobal.getInstance();
			gl.NavgateItem(getActivity(), courseitem, coursepos, isFromTrain);
		}
	}	
	/**
	 * Caches the views of one li_courseware child row so getChildView looks them up only when it
	 * inflates a row.
	 */
	public  static class ChildHolder{
	    TextView textTitle = null;
        ProgressBar progressBar = null;
        TextView textDetail = null;
        TextView textDetail1 = null;
        LinearLayout downLinear = null;
	}
	/**
	 * Caches the views of one li_course group row for getGroupView.
	 */
	public static class FatherHolder{
	    TextView textTitle = null;
        TextView textDetail = null;
        Button btn;
        ImageView arrowRight = null;
    }
}
