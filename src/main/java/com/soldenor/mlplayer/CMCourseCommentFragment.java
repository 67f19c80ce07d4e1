/*
 * Shows a course's comments in a refreshable list, where position 0 is a star-rating header built
 * from the course item and each later position is a comment from a CMComment store. Loading starts
 * from onSelected or onActivityCreated, which trigger the list's refresh; that calls
 * CommentAdapter.onRefresh, which creates the store and registers the adapter for its callbacks.
 * Results come back through OnUpdateDataFinish, OnRequestFinish and OnRating. A bottom bar posts
 * new comments, and tapping a comment's replies opens a dialog whose result, request code 1,
 * updates the remembered comment. The course item must be set through newInstance or setTClassItem
 * before onActivityCreated, or no views are wired.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.business.CMComment;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TClassItem;
import com.soldenor.mlplayer.business.TCommentItem;
import com.soldenor.mlplayer.business.TRepalymentItem;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

public class CMCourseCommentFragment extends PageFragment implements AdapterView.OnItemClickListener,BaseActivity.OnFragmentResultListener,IMCommon.IMRatingListener {
	
	/**
	 * Upper bound on the trimmed comment length; for example, 501 characters left after trimming
	 * are refused with the content_over toast, and nothing is sent.
	 */
	private final static int	COMMENT_MAX=500;	
	
	
	private XRecyclerView mListComment = null;
	private CMCourseCommentFragment.CommentAdapter mCommentAdapter = null;

	private LinearLayout	rCommit= null;
	/**
	 * Created lazily by LoadComment on the first refresh and shared by the adapter, the commit
	 * button and the reply-dialog result.
	 */
	private CMComment mComment = null;
	private EditText	mEditComment = null;// 编辑评论
	private Button		mBtnCommit = null;// 提交按钮
	

	/**
	 * Counts comments posted successfully since onActivityCreated reset it to 0; the count is
	 * handed to the host activity as the "commentCount" extra.
	 */
	private int  commentIndex=0;
	/**
	 * Comment whose reply dialog is open; onFragmentResult passes it to mComment.Update and then
	 * clears it.
	 */
	TCommentItem updateItem=null;
	
	/**
	 * Passed to finishLoad; it is cleared only when the parent fragment is itself a
	 * CMCourseCommentFragment.
	 */
	boolean showIcon=true;

	/**
	 * Set when onSelected runs before the view exists, so that onActivityCreated performs the
	 * deferred first load.
	 */
	boolean mNeedLoad = false;
	
	public static CMCourseCommentFragment newInstance(TClassItem mItem){
		CMCourseCommentFragment mCommentFragment = new CMCourseCommentFragment();
		mCommentFragment.setTClassItem(mItem);
		return mCommentFragment;
	}
	
	private TClassItem mItem = null;
	public void setTClassItem(TClassItem item)
	{
		mItem = item;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_list, container, false);
		return v;
	}
	
	@Override
	protected void onSelected() {
		if (getView() == null) {
			mNeedLoad = true;
		} else {
			if(mCommentAdapter.getItemCount()<=1){ // 评论为空时, 需要加载
				mNeedLoad = false;
				mListComment.post(new Runnable() {
					@Override
					public void run() {
						if (mListComment != null) {
							mListComment.refreshData();
						}
					}
				});
			}
		}
		
	};
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mItem != null) {
			commentIndex=0;
			// When nested inside another fragment, the title bar is hidden.
			if(getParentFragment()!=null){
				mTitleView.setVisibility(View.GONE);
				if(getParentFragment() instanceof CMCourseCommentFragment){ // 是否是评论
					
					showIcon=false;
				}
				
			
			}
			rCommit=(LinearLayout)getView().findViewById(R.id.commitrepaly);
			// The commit bar is shown only when the course item allows comments.
			if(mItem.GetEnablecomment()){
				rCommit.setVisibility(View.VISIBLE);
			}
			else{
				rCommit.setVisibility(View.GONE);
			}
			mEditComment=(EditText)rCommit.findViewById(R.id.edit);
			mEditComment.setHint(getString(R.string.addcomment));
			mBtnCommit=(Button)rCommit.findViewById(R.id.replaycomit);
			mBtnCommit.setOnClickListener(mCommentListener);
			// The button starts disabled, and the watcher below enables it for any non-empty text;
			// whitespace-only text still reaches the empty check in mCommentListener.
			mBtnCommit.setEnabled(false);
			
			mEditComment.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if(s.length()==0){
						mBtnCommit.setEnabled(false);
					}else{
						mBtnCommit.setEnabled(true);
					}
					
				}
			});
			mListComment = (XRecyclerView) getView().findViewById(R.id.list);
			// The adapter is kept in a field that onDestroyView does not clear, so a recreated
			// view reuses it and any comments already loaded.
			if (mCommentAdapter == null) {
				mCommentAdapter = new CommentAdapter();
			}
			mListComment.setAdapter(mCommentAdapter);
			// The adapter also acts as the list's refresh and load-more listener.
			mListComment.setmIXListViewListener(mCommentAdapter);
			// The load happens only if onSelected deferred it and nothing but the header row is
			// present.
			if(mCommentAdapter.getItemCount()<=1 && mNeedLoad){
				mNeedLoad = false;
				mListComment.post(new Runnable() {
					@Override
					public void run() {
						if (mListComment != null) {
							mListComment.refreshData();
						}
					}
				});
			}
		}
	}
	
	@Override
	protected void emptyRefresh() {
		mListComment.refreshData();
		super.emptyRefresh();
	}
	
	/**
	 * Checks the trimmed text: empty gives a toast, and over COMMENT_MAX gives another toast.
	 * Otherwise the comment is sent, and only when SendComment reports true is a wait dialog
	 * shown, whose cancel aborts the request. The outcome arrives in
	 * CommentAdapter.OnRequestFinish.
	 */
	private View.OnClickListener	mCommentListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CMGlobal.HideIME(getActivity(), mEditComment);
			if(mEditComment.getText().toString().trim().length() == 0){
				toastShow(getString(R.string.content_isempty));
			}
			else{
				if (mItem != null) {
					if(mEditComment.getText().toString().trim().length()>COMMENT_MAX){
							toastShow(getString(R.string.content_over,COMMENT_MAX));			
					}
					else{
						if(mComment.SendComment(mItem.GetFlag(), mItem.GetID(), "", mEditComment.getText().toString().trim(),false)){
							startWait(getString(R.string.committing), new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									mComment.Cancel();
								}
							});
						}

					}
				}
			}
			
		}
		
	};
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the reply-list dialog started from a comment row.
		if(requestCode==1){
			if(updateItem!=null){
				mComment.Update(updateItem);
				updateItem=null;
			}
			mCommentAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroyView()
	{
		// Cancels any comment request still running before the view is torn down.
		if (mComment != null)
			mComment.Cancel();
		if (mListComment != null) { // XRecyclerView需要如此处理
			mListComment.setAdapter(null);
			mListComment = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void OnRating(int nNewRating, int Result) {
		if (getView() != null) {
			if (Result == 0)
				toastStr = getString(R.string.commit_star_success);
			mCommentAdapter.notifyDataSetChanged();
			cancelWait();
			showCallbackMsg(Result);
		}
	}
	
	/**
	 * Holder for the header row at position 0: average star value, rating count and the user's own
	 * rating bar.
	 */
	public  static class ViewStar extends XRecyclerView.ViewHolder {

		public TextView textCommonStar = null;
		public TextView textStarCount = null;
		public RatingBar ratMyStar = null;

		public ViewStar(View itemView) {
			super(itemView);
			textCommonStar = (TextView) itemView.findViewById(R.id.textCommonStar);
			textStarCount = (TextView) itemView.findViewById(R.id.textStarCount);
			ratMyStar = (RatingBar) itemView.findViewById(R.id.ratMyStar);

		}
	}

	/**
	 * Holder for a comment row, with up to two reply preview lines and an optional teacher label.
	 */
	public  static class ViewHolder extends XRecyclerView.ViewHolder {
		SimpleDraweeView headimage;
		TextView name;
		Button pv,replies;
		TextView datatime,comment,repalycontent,repalyname,repalytime,repalytimep,repalycount,tv_teacher;
		LinearLayout repalylinear,secondlinear;
		public ViewHolder(View itemView) {
			super(itemView);
			headimage=(SimpleDraweeView)itemView.findViewById(R.id.leftimage);
			name=(TextView)itemView.findViewById(R.id.name);
			pv=(Button)itemView.findViewById(R.id.pv);
			replies=(Button)itemView.findViewById(R.id.replies);
			datatime=(TextView)itemView.findViewById(R.id.datatime);
			comment=(TextView)itemView.findViewById(R.id.comment);
			repalylinear=(LinearLayout)itemView.findViewById(R.id.replaylinear);
			secondlinear=(LinearLayout)itemView.findViewById(R.id.secondLinear);
			repalycontent=(TextView)itemView.findViewById(R.id.repalycontent);
			repalyname = (TextView)itemView.findViewById(R.id.replayname);
			repalytime = (TextView)itemView.findViewById(R.id.replaytime);
			repalytimep=(TextView)itemView.findViewById(R.id.replaytimep);
			repalycount=(TextView)itemView.findViewById(R.id.replaylistcount);
			tv_teacher = (TextView)itemView.findViewById(R.id.tv_teacher);
			
		}
	}
	/**
	 * Maps position 0 to the star header and position n to mComment.get(n - 1). It also receives
	 * list-load, send and like callbacks from CMComment.
	 */
	public class CommentAdapter extends RecyclerView.Adapter<XRecyclerView.ViewHolder> implements 
			IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener, IMCommon.IMRatingListener,XRecyclerView.IXListViewListener {
		private static final int VIEWTYPE_STAR = 1;
		private static final int VIEWTYPE_NORMAL = 2;

		/**
		 * Creates the store on first use and re-registers this adapter for all three callbacks on
		 * every refresh. It then requests the list from the start.
		 */
		public void LoadComment() {
			if (mComment == null) {
				mComment = new CMComment();
			}
			mComment.setListener(this, this, this);
			mComment.RequestCommentList(mItem.GetFlag(), mItem.GetID(), "");
		}
		
		@Override
		public int getItemViewType(int position) {
			int itemlType = VIEWTYPE_NORMAL;
			// Only position 0 is the header; every other position is a comment row.
			switch (position) {
			case 0:
				itemlType = VIEWTYPE_STAR;
				break;
			default:
				itemlType = VIEWTYPE_NORMAL;
				break;
			}
			return itemlType;
		}
		
		@Override
		public XRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			XRecyclerView.ViewHolder holder = null;
			if(viewType == VIEWTYPE_STAR){
				View itemView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.li_course_detail_headview, parent, false);
				holder = new CMCourseCommentFragment.ViewStar(itemView);
			}
			else{
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_comment, parent, false);
				holder = new ViewHolder(itemView);
			}
			
			return holder;
		}

		@Override
		public void onBindViewHolder(XRecyclerView.ViewHolder holder, final int position) {
			if(holder instanceof ViewStar){
				final ViewStar vHolder = (ViewStar) holder;
				{
					String str = mItem.GetCommonStar();
					// A null or empty average is shown as "0".
					vHolder.textCommonStar.setText((str==null ||  str.length() == 0) ? "0" : str);
					vHolder.textStarCount.setText(String.valueOf(mItem.GetStarCount()));
					
					int myRat = mItem.GetMyStar();
					// The listener is removed before setRating so that setting the rating on a
					// recycled holder cannot open the confirm dialog.
					vHolder.ratMyStar.setOnRatingBarChangeListener(null);
					vHolder.ratMyStar.setRating(myRat);
					// Only a stored rating of zero leaves the bar editable; any other value locks
					// it as an indicator.
					if (myRat == 0) {
						vHolder.ratMyStar.setIsIndicator(false);
						vHolder.ratMyStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
							@Override
							public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
								// Fractional ratings are truncated, so 3.5 becomes 3. A zero, such
								// as the reset done by the cancel button below, returns early, so
								// the dialog does not reopen.
								final int star = (int) rating;
								if(star ==0)
								{
									return ;
								}
								DialogUtils.createAlertDialog(getActivity())
										.setMessage(
												String.format(getString(R.string.commit_star), star)).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Confirming commits the star through the course item with
										// this fragment as the rating listener, then locks the bar
										// until the commit finishes and the row is redrawn.
										mItem.SetListener(null, CMCourseCommentFragment.this);
										mItem.CommitStar(star);
										vHolder.ratMyStar.setIsIndicator(true);
										startWait(getString(R.string.committing), new DialogInterface.OnCancelListener() {
											
											@Override
											public void onCancel(DialogInterface dialog) {
												mItem.Cancel();
											}
										});
										
									}
								}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancelling resets the bar to zero and keeps it editable;
										// the zero change this causes is ignored above.
										vHolder.ratMyStar.setRating(0);
										vHolder.ratMyStar.setIsIndicator(false);
									}
								}).create().show();
								
							}
						});
					} else {
						vHolder.ratMyStar.setIsIndicator(true);
					}
				}
			}
			else{
				ViewHolder vHolder=(ViewHolder)holder;
				// Offsets by one for the header, so adapter position 3 reads comment index 2.
				final TCommentItem item=mComment.get(position-1);
				mComment.Refresh(item);
			
				// At most two replies are previewed. A count of one fills only the first line and
				// hides the second. Two or more fill both lines from replies 0 and 1.
				if(item.GetItemCount()>0){
					
					if(item.GetItemCount()==1){
						TRepalymentItem itemp=(TRepalymentItem)item.GetItem(0);
						String[] strs = Utils.cutFromFullName(itemp.GetFullName());
						vHolder.repalyname.setText(strs[0]+": "+itemp.GetComment().trim());
						vHolder.repalytime.setText(itemp.GetDatetime());
						vHolder.repalylinear.setVisibility(View.VISIBLE);
						vHolder.secondlinear.setVisibility(View.GONE);
					}
					else{
						TRepalymentItem itemp=(TRepalymentItem)item.GetItem(0);
						String[] strs = Utils.cutFromFullName(itemp.GetFullName());
						vHolder.repalyname.setText(strs[0]+": "+itemp.GetComment().trim());
						vHolder.repalytime.setText(itemp.GetDatetime());
						vHolder.repalylinear.setVisibility(View.VISIBLE);
						vHolder.secondlinear.setVisibility(View.VISIBLE);
						TRepalymentItem itemp1=(TRepalymentItem)item.GetItem(1);
						strs = Utils.cutFromFullName(itemp1.GetFullName());
						vHolder.repalytimep.setText(itemp1.GetDatetime());
						vHolder.repalycontent.setText(strs[0]+": "+itemp1.GetComment());
					}
				
			
				
			}
			else{
				// With no replies, the whole preview block is hidden.
				vHolder.repalylinear.setVisibility(View.GONE);
				
			}
			
			// An already-liked comment shows a selected, disabled like button, so it cannot be
			// liked again from this row.
			vHolder.pv.setSelected(item.GetIsLiked());
			vHolder.pv.setText(String.valueOf(item.Getpv()));
			vHolder.pv.setEnabled(!item.GetIsLiked());
			
			// Rebuilt on every bind and stored in the shared field. Each instance captures its own
			// row position and re-reads that comment when clicked. It remembers the comment in
			// updateItem so that onFragmentResult can refresh it after the dialog returns.
			mRepalyListerner = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final TCommentItem item=mComment.get(position-1);
					Bundle args=new Bundle();
					args.putString("sflag", mItem.GetFlag());
					args.putString("sid", mItem.GetID());
					args.putBoolean("enableComment", mItem.GetEnablecomment());
					updateItem=item;
					CMCommentRepalyListFragment fragment =CMCommentRepalyListFragment.newInstance(item, args);
					((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 1, CMCourseCommentFragment.this);
				}
			};
			
			
			vHolder.repalylinear.setOnClickListener(mRepalyListerner);
			
				vHolder.replies.setVisibility(View.VISIBLE);
				vHolder.replies.setOnClickListener(mRepalyListerner);
				
				
			
			
			// The like request's outcome comes back through this adapter's OnRating.
			vHolder.pv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final TCommentItem item=mComment.get(position-1);
					mComment.CommentLike(mItem.GetFlag(), mItem.GetID(), "", item.GetID());
				}
			});
			
			// The image loads from the comment's image string parsed as a Uri.
			vHolder.headimage.setImageURI(Uri.parse(item.GetImage()), getActivity());
			vHolder.headimage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the avatar opens a profile only when the comment's username differs
					// from the current real username.
					if (!item.GetUsername().equals(CMSettings.GetInstance().GetRealUsername())) {
						CMPersonInfoFragment fragment = CMPersonInfoFragment.newInstanceUserName(item.GetUsername());
						((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
					}
				}
			});
			vHolder.replies.setText(String.valueOf(item.Getreply()));
			vHolder.datatime.setText(item.GetDatetime());
			vHolder.comment.setText(item.GetComment());
			// cutFromFullName returns a display name in index 0 and an optional second part in
			// index 1; a non-empty second part is shown in the teacher label.
			String[] strs = Utils.cutFromFullName(item.GetFullName());
			if (TextUtils.isEmpty(strs[1])) {
				vHolder.tv_teacher.setVisibility(View.GONE);
			} else {
				vHolder.tv_teacher.setVisibility(View.VISIBLE);
				vHolder.tv_teacher.setText(strs[1]);
			}
			vHolder.name.setText(strs[0]);
			}
		}
		
		private View.OnClickListener mRepalyListerner;
		
		@Override
		public int getItemCount() {
			int count = (mComment == null ? 0 : mComment.size());
			return count + 1;
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			if (getView() != null) {
				cancelWait();
				mNeedLoad = false;
				mListComment.finishLoad(Result, showIcon);
				notifyDataSetChanged();
				
				if (getItemCount() <= 1) {
					mListComment.showEmptyView(BaseFragment.EmptyType.Empty, Result, false);
				}
				showCallbackMsg(Result);
			}
		}

		@Override
		public void OnRequestFinish(int Result) {
			if (getView() != null) {
				cancelWait();
				if (Result == 0) {
					mEditComment.setText("");
					commentIndex+=1;
					if (mComment != null) {							
							mComment.RequestCommentList(mItem.GetFlag(), mItem.GetID(),"");
					}
					final Intent it = new Intent();
					it.putExtra("commentCount", commentIndex);
					((BaseActivity)getActivity()).setFragmentResult(Activity.RESULT_OK, it);
					toastShow(R.string.getrepalynull);
					if (getParentFragment() != null && getParentFragment() instanceof CMCourseInfoFragment) { // 更新评论数
							((CMCourseInfoFragment) getParentFragment()).updateCommentCount(1);
					}
				}
				mCommentAdapter.notifyDataSetChanged();
				showCallbackMsg(Result);
				
			}
		}

		@Override
		public void OnRating(int nNewRating, int Result) {
			if (Result == 0) {
				mCommentAdapter.notifyDataSetChanged();
			}
			else if(Result==-14){
				toastShow(R.string.commentlikdupli);
			}
			else {
				
				showCallbackMsg(Result);
			}
		}
		
		@Override
		public void onRefresh() {
			LoadComment();
		}

		@Override
		public void onLoadMore() {
			if (mComment != null) {
				mComment.RequestMore();
			}
		}

		@Override
		public boolean hasMore() {
			return (mComment != null) && !mComment.IsEnd();
		}

		
	}

}
