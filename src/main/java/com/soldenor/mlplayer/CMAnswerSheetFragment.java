/*
 * Shows an answer sheet for the question set held in CMGlobal's wrong-question object, in one of
 * two modes chosen by the "nType" argument. Mode 1 shows done, right and right-percentage figures
 * and offers a restart that clears the answers. Any other mode shows total questions, done count
 * and duration, and offers a commit. A five-column grid lists every question, and tapping a cell
 * moves the shared object's current index and closes the fragment. Committing is asynchronous:
 * commit() starts the request behind a wait dialog, and OnRequestFinish handles the result by
 * updating the failed-exam list and then reporting success or offering a retry.
 */
package com.soldenor.mlplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMExamFailedList;
import com.soldenor.mlplayer.business.CMExamFailedListItem;
import com.soldenor.mlplayer.business.CMExercise;
import com.soldenor.mlplayer.business.CMWrongQuestion;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TQuestionItem;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

import java.text.NumberFormat;

public class CMAnswerSheetFragment extends BaseFragment implements AdapterView.OnItemClickListener, IMCommon.IMSimpleResultListener{
	
	private GridViewAdapter	gridvAdpter = null;
	private 	RecyclerView			gridview = null;
	
	/**
	 * Shared question set taken from CMGlobal in onActivityCreated. If CMGlobal has none, it stays
	 * null: no view setup happens and the adapter reports zero items.
	 */
	private CMWrongQuestion mExecise = null;	
	/**
	 * Mode from the "nType" argument. A value of 1 gives exercise review with right/wrong
	 * colouring in the grid; any other value gives exam commit with completion highlighting.
	 */
	private int nType = 0;
	/**
	 * Duration argument. In exam mode it is divided by 60 with integer division before display, so
	 * 150 shows as 2.
	 */
	private int time = 0;
	private String strId ="";
	
	ViewGroup mLayoutAnswerNum = null;
	ViewGroup mLayoutRightNum = null;
	ViewGroup mLayoutRightPct = null;
	
	/**
	 * Packs the three values into arguments, which onActivityCreated reads back under the same
	 * keys.
	 */
	public static CMAnswerSheetFragment newInstance(int type,String id,int duration){
		CMAnswerSheetFragment csf = new CMAnswerSheetFragment();
		Bundle bd = new Bundle();
		bd.putInt("nType", type);
		bd.putString("strId", id);
		bd.putInt("time", duration);
		csf.setArguments(bd);
		return csf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		      Bundle savedInstanceState) 
    {
		View v = inflater.inflate(R.layout.ui_exam_answer_sheet, container,false);
		return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
    {
		super.onActivityCreated(savedInstanceState);
		
    	// All setup below depends on the shared object. When it is null, the fragment stays a bare
    	// inflated layout with no title, menu or grid.
    	CMWrongQuestion cmWrongQuestion = CMGlobal.getCmWrongQuestion();
    	if(cmWrongQuestion != null){
			mExecise = cmWrongQuestion;
			
	    	nType = getArguments().getInt("nType");
	    	strId = getArguments().getString("strId");
	    	time = getArguments().getInt("time");
	    	setTitle(R.string.endexercise);
			setLeftBack();

			// Each of these layouts must hold a TextView at child 0 for the value and, in exam
			// mode, one at child 1 for the label.
			mLayoutAnswerNum = (ViewGroup) getView().findViewById(R.id.layoutAnswerNum);
			mLayoutRightNum = (ViewGroup) getView().findViewById(R.id.layoutRightNum);
			mLayoutRightPct = (ViewGroup) getView().findViewById(R.id.layoutRightPct);
			
			int ncount = mExecise.GetDoneCount();
			if(nType == 1)
			{
				setMenu(R.menu.menu_restart);
				((TextView) mLayoutAnswerNum.getChildAt(0)).setText(""+ncount);

				CMExercise excise = new CMExercise();
				// The right count comes from a fresh CMExercise keyed by strId, not from mExecise.
				int mRightcount = excise.GetRightCountExcise(strId);
				((TextView) mLayoutRightNum.getChildAt(0)).setText(""+mRightcount);
				// Guards the division against zero done questions. For example, 7 right of 8 done
				// gives 0.875, which the percent formatter shows as about 87.5% with at least one
				// fraction digit.
				if(ncount > 0)
				{
					double mRcount = mRightcount*1.0/(ncount*1.0);	
					NumberFormat number = NumberFormat.getPercentInstance();
					number.setMinimumFractionDigits(1);
					String str =number.format(mRcount);
					((TextView) mLayoutRightPct.getChildAt(0)).setText(str);
				}
				else
				{
					((TextView) mLayoutRightPct.getChildAt(0)).setText("0.0%");
				}
				setMenuOnClick(new Toolbar.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(final MenuItem item)
					{
						DialogUtils.createAlertDialog(getActivity())
							.setMessage(R.string.restartexercisetitle)
							.setPositiveButton(R.string.restart,new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									// Only when ClearAnswer reports success is result 3 set and
									// the fragment closed; otherwise the dialog just dismisses.
									if(mExecise.ClearAnswer()){
										((BaseActivity) getActivity()).setFragmentResult(3);
										finish();
									}						
								}
							})
							.setNegativeButton(R.string.cancel,null)
							.create()
							.show();
						return true;
					}
				});
			}
			else
			{
				// Registers this fragment as the result listener, so completion of the Commit
				// request arrives in OnRequestFinish.
				mExecise.SetListener(null, this);
				setMenu(R.menu.menu_exam_commit);
				int mCount = mExecise.GetDoneCount();
				((TextView) mLayoutAnswerNum.getChildAt(0)).setText(""+mExecise.size());
				((TextView) mLayoutAnswerNum.getChildAt(1)).setText(getString(R.string.exam_totalquestion));
				((TextView) mLayoutRightNum.getChildAt(0)).setText(""+mCount);
				((TextView) mLayoutRightNum.getChildAt(1)).setText(getString(R.string.exam_answertotal));
				time = time/60;
				((TextView) mLayoutRightPct.getChildAt(0)).setText(""+time);
				((TextView) mLayoutRightPct.getChildAt(1)).setText(getString(R.string.exam_answerduring));
				setMenuOnClick(new Toolbar.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(final MenuItem item)
					{
						DialogUtils.createAlertDialog(getActivity())
							.setMessage(R.string.comfirmcommitexam)
							.setPositiveButton(R.string.commitexam1, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									commit();
								}
							})
							.setNegativeButton(R.string.cancel,null)
							.create()
							.show();
						return true;
					}
				});
			}
			
			// The grid is found through the activity rather than getView(). The adapter is created
			// only once, so if this method runs again the adapter keeps the mode it was built
			// with.
			gridview = (RecyclerView) getActivity().findViewById(R.id.exam_gridview);
			if(gridvAdpter == null)
				gridvAdpter = new GridViewAdapter(nType);
			gridview.setLayoutManager(new GridLayoutManager(getActivity(),5));
			gridview.setAdapter(gridvAdpter);
    	}
	}
	
    
    /**
     * Starts the request first and then shows the wait dialog. Cancelling that dialog cancels the
     * request only while it is still running. The outcome always comes back through
     * OnRequestFinish.
     */
    private void commit()
    {
    	if(mExecise != null)
    	{
    		mExecise.Commit();
			startWait(getString(R.string.committing), new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(mExecise.IsRunning()){
						mExecise.Cancel();
					}
				}
			});		
    	}
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
    }  
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
	}
	
	@Override
    public void onDestroyView() 
	{
    	super.onDestroyView();
    }
    
    @Override
    public void onDestroy() 
    {
		super.onDestroy();
    } 
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
	}  
	
	private class ViewHolder extends XRecyclerView.ViewHolder {
        TextView textview;
        public ViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
            super(itemView);
            textview = (TextView) itemView.findViewById(R.id.gridtext);
            setOnItemClickListener(onItemClickListener);
        }
    }
	
	private class GridViewAdapter extends RecyclerView.Adapter<ViewHolder>
	{
		private int nCount = 0;
		private XRecyclerView.OnItemClickListener onItemClickListener = null;
		
		/**
		 * nCount stores the mode passed in, not a count; onBindViewHolder compares it with 1.
		 */
		public GridViewAdapter(int nType)
		{
			nCount = nType;
			onItemClickListener = new XRecyclerView.OnItemClickListener() {
				@Override
				public void onItemClick(View v, int position) {
					// Tapping a cell sets the shared object's current question to the tapped
					// position and then closes the sheet.
					mExecise.SetCurIndex(position);
					finish();
				}
			};
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.li_exam_answer_sheet, parent, false);
			return new ViewHolder(v, onItemClickListener);
		}

		@Override
		public int getItemCount() {
			// The count is re-read from the shared object on every call, so it follows its current
			// size.
			return mExecise == null ? 0 : mExecise.size();
		}
		
		/**
		 * Each call builds a new TQuestionItem filled by GetQuestionItem for that position, and
		 * returns null when there is no question set.
		 */
		public Object getItem(int position) 
		{
			TQuestionItem mItem = (mExecise == null) ? null:new TQuestionItem();
			if (mItem != null) 
			{
				mExecise.GetQuestionItem(position, mItem);
			}
			return mItem;
		}
		
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
            // Cells show 1-based question numbers, so position 0 shows "1".
            holder.textview.setText(String.valueOf(position + 1));
            TQuestionItem mItem = (TQuestionItem)getItem(position);
            if(nCount == 1)
			{
            	int drawId = R.drawable.li_answersheetnormal_bg;
            	// question types 4 and 5 are graded by comparing the answer text
            	if(mItem.GetType() == 4 || mItem.GetType() == 5)
				{
					// For these types, an answered cell gets white text and a right background
					// only when the right answer text equals the given answer exactly; any other
					// answer is wrong. An unanswered cell keeps the normal look.
					if(mItem.GetsChecked())
					{
						holder.textview.setTextColor(getResources().getColor(R.color.white));
						if(mItem.GetRightAnswer().equals(mItem.GetAnswer()))
						{
							drawId =  R.drawable.li_answersheetright_bg;
						}
						else
						{
							drawId =  R.drawable.li_answersheetwrong_bg;
						}
					}else{
						holder.textview.setTextColor(getResources().getColor(R.color.text_dark));
						drawId =  R.drawable.li_answersheetnormal_bg;
					}
				}
				else
				{
					// For the other types, a right answer wins even before the checked flag is
					// looked at. A cell is marked wrong only when the answer is not right and the
					// item is checked; otherwise it stays normal.
					if(mExecise.isOptionAnswerRight(position))
					{
						drawId = R.drawable.li_answersheetright_bg;
						holder.textview.setTextColor(getResources().getColor(R.color.white));
					}
					else if(!mExecise.isOptionAnswerRight(position) && mItem.GetsChecked())
					{
						holder.textview.setTextColor(getResources().getColor(R.color.white));
						drawId = R.drawable.li_answersheetwrong_bg;
					}
					else
					{
						holder.textview.setTextColor(getResources().getColor(R.color.text_dark));
						drawId = R.drawable.li_answersheetnormal_bg;
					}
				}
            	holder.textview.setBackgroundResource(drawId);
			}
			else
			{
				// Exam mode does no grading; the cell's selected state simply mirrors whether the
				// question is complete.
				if(mExecise.IsQuestionComplete(position))
				{
					holder.textview.setSelected(true);
				}
				else
				{
					holder.textview.setSelected(false);
				}
			}
        }
	}

	/**
	 * Handles the commit result. It builds a failed-list entry from strId, the exam title in
	 * CMGlobal's UI data and a fresh timestamp. Result 0 removes that entry, sets fragment result
	 * 1 with "bool" true, and shows a non-cancelable dialog that closes the fragment. Any other
	 * result adds the entry to the failed list and offers a retry through commit().
	 */
	@Override
	public void OnRequestFinish(int Result) 
	{
		// If the view is already gone, the result is dropped entirely, including the cancelWait
		// call.
		if(getView() != null)
		{
			cancelWait();
			TExamListItem examitem = CMGlobal.getInstance().mExamExeciseUIData.examitem;
			CMExamFailedListItem failedListItem = new CMExamFailedListItem();
			failedListItem.SetID(strId);
			failedListItem.SetTitle(examitem.GetTitle());
			failedListItem.SetCommitTime(WebImageCache.createTimestamp(""));
			
			if(Result == 0)
			{
				CMExamFailedList.GetInstance().RemoveItem(failedListItem);
				Intent intent = new Intent();
				intent.putExtra("bool",true);
				((BaseActivity) getActivity()).setFragmentResult(1, intent);
				DialogUtils.createAlertDialog(getActivity())
				.setMessage(R.string.commitexamsuccess)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						finish();
					}
				})
				.setCancelable(false)
				.create()
				.show();
			}
			else
			{
				CMExamFailedList.GetInstance().AddExamFailed(failedListItem);
				DialogUtils.createAlertDialog(getActivity())
						.setMessage(R.string.exam_commit_fail)
						.setPositiveButton(R.string.commitexamagain,new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,int which)
							{
								commit();
							}
						})
						.setNegativeButton(R.string.cancel,null)
						.create()
						.show();
			}
		}
	}

}
