/*
 * Shows a paged list of comments for one item, identified by a flag and an id with an optional
 * classware id, and lets the user post a comment, like one, open its reply list or open a
 * commenter's profile. onActivityCreated reads the arguments from newInstance and wires the input
 * box, the commit button and an XRecyclerView to the inner CommentAdapter. The adapter creates the
 * shared CMComment on its first load, registers itself for that object's load, send and like
 * callbacks, and redraws the list when they report back. The fragment's send handler uses the same
 * CMComment, so posting only works after a load has created it. Opening a reply list stores the
 * tapped comment in updateItem, and onFragmentResult applies it when the dialog returns with
 * request code 1.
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
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.business.CMComment;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TCommentItem;
import com.soldenor.mlplayer.business.TRepalymentItem;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

public class CMCommentFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        BaseActivity.OnFragmentResultListener {

    private XRecyclerView mListComment = null;
    private CommentAdapter mCommentAdapter = null;
    private String msFlag = null;
    private String msID = null;
    private String msTitle = null;
    private String msClasswareId = null;
    private LinearLayout rCommit = null;

    private CMComment mComment = null;
    private EditText mEditComment = null;
    private Button mBtnCommit = null;
    /**
     * Counts successful posts while this view exists; it is reset in onActivityCreated and sent to
     * the activity as "commentCount" after each successful post.
     */
    private int commentIndex = 0;
    /**
     * Upper bound on the trimmed comment length, checked in the commit click handler and shown in
     * the over-length message.
     */
    private static final int COMMENT_MAX = 500;
    boolean mEnableComment = true;
    /**
     * Comment whose reply list is open; onFragmentResult passes it to mComment.Update once and
     * then clears it.
     */
    TCommentItem updateItem = null;
    /**
     * Passed to finishLoad when a load ends; set to false when the parent fragment is a
     * CMCourseCommentFragment.
     */
    boolean showIcon = true;

    /**
     * The argument keys written here must match the ones read in onActivityCreated; there, a
     * missing "enableComment" counts as true.
     */
    public static CMCommentFragment newInstance(String stitle, String sid, String sflag, String sClasswareId, boolean enableComment) {
        final CMCommentFragment f = new CMCommentFragment();
        final Bundle args = new Bundle();
        args.putString("title", stitle);
        args.putString("id", sid);
        args.putString("flag", sflag);
        args.putString("sClasswareId", sClasswareId);
        args.putBoolean("enableComment", enableComment);
        f.setArguments(args);

        return f;
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.ui_list, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mEnableComment = getArguments().getBoolean("enableComment", true);
        commentIndex = 0;
        setLeftBack();
        // When nested in another fragment, the fragment's own title bar is hidden.
        if (getParentFragment() != null) {
            mTitleView.setVisibility(View.GONE);
            if (getParentFragment() instanceof CMCourseCommentFragment) {
                showIcon = false;
            }
        }
        rCommit = (LinearLayout) getView().findViewById(R.id.commitrepaly);
        if (mEnableComment) {
            rCommit.setVisibility(View.VISIBLE);
        } else {
            rCommit.setVisibility(View.GONE);
        }
        mEditComment = (EditText) rCommit.findViewById(R.id.edit);
        mEditComment.setHint(getString(R.string.addcomment));
        mBtnCommit = (Button) rCommit.findViewById(R.id.replaycomit);
        mBtnCommit.setOnClickListener(mCommentListener);
        // The button starts disabled, and the watcher enables it for any non-empty text,
        // whitespace included; the click handler still rejects text that is blank after trimming.
        mBtnCommit.setEnabled(false);
        mEditComment.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mBtnCommit.setEnabled(false);
                }else {
                    mBtnCommit.setEnabled(true);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        mListComment = (XRecyclerView) getView().findViewById(R.id.list);

        // Only the id gets a default of ""; an empty id makes LoadComment end with the Empty state
        // instead of sending a request.
        msID = getArguments().getString("id", "");
        msFlag = getArguments().getString("flag");
        msTitle = getArguments().getString("title");
        msClasswareId = getArguments().getString("sClasswareId");
        setTitle(msTitle);

        // The adapter is kept when the view is rebuilt, but its strings are reset from the current
        // arguments each time.
        if (mCommentAdapter == null) {
            mCommentAdapter = new CommentAdapter();
        }
        mCommentAdapter.setStrings(msFlag, msID, msClasswareId);
        mListComment.setAdapter(mCommentAdapter);
        mListComment.setmIXListViewListener(mCommentAdapter);
        // With no data yet, the first refresh is posted so it runs after layout; the null check
        // covers onDestroyView clearing mListComment before the runnable runs.
        if (mCommentAdapter.getItemCount() == 0) {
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

    @Override
    protected void emptyRefresh() {
        mListComment.refreshData();
        super.emptyRefresh();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    }

    //评论中点赞评论评论后的回调
    @Override
    public void onFragmentResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 1, used by the reply dialog, is handled; the list is redrawn even when
        // no item was pending.
        if (requestCode == 1) {
            if (updateItem != null) {
                mComment.Update(updateItem);
                updateItem = null;
            }
            mCommentAdapter.notifyDataSetChanged();
        }
    }

    private View.OnClickListener mCommentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            CMGlobal.HideIME(getActivity(), mEditComment);
            // Both checks use trimmed text: blank text shows content_isempty, and, for example,
            // 501 characters after trimming shows content_over with 500.
            if (mEditComment.getText().toString().trim().length() == 0) {
                toastShow(getString(R.string.content_isempty));
            } else if (mEditComment.getText().toString().trim().length() > COMMENT_MAX) {
                toastShow(getString(R.string.content_over, COMMENT_MAX));
            } else if (mComment != null && msFlag != null && msID != null) {
                // The classware id is sent only when it is non-empty; otherwise "" is sent, and
                // the two branches differ only in that argument.
                if (msClasswareId != null && !msClasswareId.equals("")) {
                    // The wait dialog opens only when SendComment returns true; cancelling it
                    // cancels the request, and OnRequestFinish closes it.
                    if (mComment.SendComment(msFlag, msID, msClasswareId, mEditComment.getText().toString().trim(), false)) {
                        startWait(getString(R.string.committing), new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                mComment.Cancel();
                            }
                        });
                    }
                } else if (mComment.SendComment(msFlag, msID, "", mEditComment.getText().toString().trim(), false)) {
                    startWait(getString(R.string.committing), new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            mComment.Cancel();
                        }
                    });
                }
            }
        }
    };

    /**
     * 评论列表更新adapter
     */
    private class CommentAdapter extends RecyclerView.Adapter<ViewHolder>
            implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener, IMCommon.IMRatingListener, XRecyclerView.IXListViewListener {

        /**
         * These fields hide the fragment's fields with the same names and are filled by
         * setStrings; the like handler still reads the fragment's msClasswareId.
         */
        private String msFlag = null;
        private String msID = null;
        private String msClasswareID = null;
        private View.OnClickListener mRepalyListerner;

        public void setStrings(String msFlag, String msID, String msClasswareID) {
            this.msFlag = msFlag;
            this.msID = msID;
            this.msClasswareID = msClasswareID;
        }

        public void LoadComment() {
            // A missing or empty flag or id ends the load as Empty without creating CMComment.
            if (msFlag == null || msID == null || msID.length() <= 0 || msFlag.length() <= 0) {
                mListComment.finishLoad(BaseFragment.EmptyType.Empty, 4);
                return;
            }
            // CMComment is created lazily here, and the adapter is registered on every load as its
            // update, simple-result and rating listener.
            if (mComment == null)
                mComment = new CMComment();
            mComment.setListener(this, this, this);

            if (msClasswareID != null && !msClasswareID.equals("")) {
                mComment.RequestCommentList(msFlag, msID, msClasswareID);
            } else {
                mComment.RequestCommentList(msFlag, msID, "");
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.li_comment, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Each bind takes the comment at this position and calls Refresh on it before filling
            // the row.
            final TCommentItem item = mComment.get(position);
            mComment.Refresh(item);
            // At most two replies are previewed: one reply shows only the first row and hides the
            // second; two or more fill both rows from items 0 and 1; none hides the whole reply
            // block.
            if (item.GetItemCount() > 0) {
                if (item.GetItemCount() == 1) {
                    TRepalymentItem itemp = (TRepalymentItem) item.GetItem(0);
                    // cutFromFullName returns an array; element 0 is shown as the name, and
                    // element 1 is shown as tv_teacher further down when it is not empty.
                    String[] strs = Utils.cutFromFullName(itemp.GetFullName());
                    holder.repalyname.setText(strs[0] + ": " + itemp.GetComment().trim());
                    holder.repalytime.setText((itemp.GetDatetime()));
                    holder.repalylinear.setVisibility(View.VISIBLE);
                    holder.secondlinear.setVisibility(View.GONE);
                } else {
                    TRepalymentItem itemp = (TRepalymentItem) item.GetItem(0);
                    String[] strs = Utils.cutFromFullName(itemp.GetFullName());
                    holder.repalyname.setText(strs[0] + ": " + itemp.GetComment().trim());
                    holder.repalytime.setText((itemp.GetDatetime()));
                    holder.repalylinear.setVisibility(View.VISIBLE);
                    holder.secondlinear.setVisibility(View.VISIBLE);
                    TRepalymentItem itemp1 = (TRepalymentItem) item.GetItem(1);
                    strs = Utils.cutFromFullName(itemp1.GetFullName());
                    holder.repalytimep.setText((itemp1.GetDatetime()));
                    holder.repalycontent.setText(strs[0] + ": " + itemp1.GetComment());
                }
            } else {
                holder.repalylinear.setVisibility(View.GONE);
            }

            // A comment the user already liked shows as selected and its button is disabled, so it
            // cannot be liked twice from the list.
            holder.pv.setSelected(item.GetIsLiked());
            holder.pv.setText(String.valueOf(item.Getpv()));
            holder.pv.setEnabled(!item.GetIsLiked());

            //打开评论的回复列表
            mRepalyListerner = new View.OnClickListener() {
                public void onClick(View v) {
                    TCommentItem item = mComment.get(position);
                    Bundle args = new Bundle();
                    args.putString("sflag", msFlag);
                    args.putString("sid", msID);
                    args.putBoolean("enableComment", mEnableComment);
                    updateItem = item;
                    CMCommentRepalyListFragment fragment = CMCommentRepalyListFragment.newInstance(item, args);
                    ((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 1, CMCommentFragment.this);
                }
            };
            holder.repalylinear.setOnClickListener(mRepalyListerner);
            holder.replies.setVisibility(View.VISIBLE);
            holder.replies.setOnClickListener(mRepalyListerner);

            holder.pv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TCommentItem item = mComment.get(position);
                    mComment.CommentLike(msFlag, msID, msClasswareId, item.GetID());
                }
            });
            // Tapping the avatar opens the profile only when the commenter's username differs from
            // the signed-in user's.
            holder.headimage.setImageURI(Uri.parse(item.GetImage()), getActivity());
            holder.headimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //查看用户详情
                    if (!item.GetUsername().equals(CMSettings.GetInstance().GetRealUsername())) {
                        CMPersonInfoFragment fragment = CMPersonInfoFragment.newInstanceUserName(item.GetUsername());
                        ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                    }
                }
            });
            holder.replies.setText(String.valueOf(item.Getreply()));
            holder.datatime.setText(item.GetDatetime());
            holder.comment.setText(item.GetComment());
            String[] strs = Utils.cutFromFullName(item.GetFullName());
            if (TextUtils.isEmpty(strs[1])) {
                holder.tv_teacher.setVisibility(View.GONE);
            } else {
                holder.tv_teacher.setVisibility(View.VISIBLE);
                holder.tv_teacher.setText(strs[1]);
            }
            holder.name.setText(strs[0]);
        }

        @Override
        public int getItemCount() {
            // Returns 0 until CMComment exists; onActivityCreated relies on this to start the
            // first refresh.
            return mComment == null ? 0 : mComment.size();
        }

        public void OnUpdateDataProgress(int nPercent) {
        }

        /**
         * Called when a list load finishes; the wait dialog is closed before the view check, so it
         * is dismissed even when the view is gone.
         */
        public void OnUpdateDataFinish(int Result) {
            cancelWait();
            if (getView() == null)
                return;

            mListComment.finishLoad(Result, showIcon);
            notifyDataSetChanged();
            showCallbackMsg(Result);
        }

        @Override
        public void OnRequestFinish(final int Result) {
            // The callback can arrive after the view is destroyed; returning early avoids touching
            // released views.
            if (getView() == null)
                return;

            cancelWait();
            // After a successful post, the input is cleared, the count goes up, the list is
            // reloaded using the same classware rule as the sender, the activity gets the count as
            // RESULT_OK, and a CMCourseInfoFragment parent increases its count by 1.
            if (Result == 0) {
                mEditComment.setText("");
                commentIndex++;
                // Exactly one of these two conditions holds for any classware id, so the list is
                // requested once.
                if (mComment != null && (msClasswareId == null || msClasswareId.equals(""))) {
                    mComment.RequestCommentList(msFlag, msID, "");
                }
                if (mComment != null && msClasswareId != null && !msClasswareId.equals("")) {
                    mComment.RequestCommentList(msFlag, msID, msClasswareId);
                }
                final Intent result = new Intent();
                result.putExtra("commentCount", commentIndex);
                ((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK, result);
                toastShow(R.string.getrepalynull);
                if (getParentFragment() != null && getParentFragment() instanceof CMCourseInfoFragment) {
                    ((CMCourseInfoFragment) getParentFragment()).updateCommentCount(1);
                }
            }
            // showCallbackMsg runs for every result, including success.
            showCallbackMsg(Result);
        }

        @Override
        public void OnRating(int nNewRating, int Result) {
            // A like result of 0 only redraws the list; -14 shows the duplicate-like message; any
            // other result goes to showCallbackMsg.
            if (Result == 0) {
                mCommentAdapter.notifyDataSetChanged();
                return;
            } else if (Result == -14) {
                toastShow(R.string.commentlikdupli);
            } else {
                showCallbackMsg(Result);
            }
        }

        @Override
        public void onRefresh() {
            // A pull-to-refresh goes through LoadComment, which also creates CMComment on the
            // first call.
            LoadComment( );
        }

        @Override
        public void onLoadMore() {
            if (mComment != null) {
                mComment.RequestMore();
            }
        }

        @Override
        public boolean hasMore() {
            // Reports no more pages until CMComment exists; after that it depends on IsEnd.
            return mComment == null ? false : !mComment.IsEnd();
        }
    }

    /**
     * Caches the views of one li_comment row so binding does not look them up again.
     */
    public static class ViewHolder extends XRecyclerView.ViewHolder {
        public SimpleDraweeView headimage;
        public TextView name;
        public Button pv;
        public Button replies;
        public TextView datatime;
        public TextView comment;
        public LinearLayout repalylinear, secondlinear;
        public TextView repalycontent, repalyname, repalytime, repalytimep, repalycount;
        public TextView tv_teacher;

        public ViewHolder(View itemView) {
            super(itemView);
            headimage = (SimpleDraweeView) itemView.findViewById(R.id.leftimage);
            name = (TextView) itemView.findViewById(R.id.name);
            pv = (Button) itemView.findViewById(R.id.pv);
            replies = (Button) itemView.findViewById(R.id.replies);
            datatime = (TextView) itemView.findViewById(R.id.datatime);
            comment = (TextView) itemView.findViewById(R.id.comment);
            repalylinear = (LinearLayout) itemView.findViewById(R.id.replaylinear);
            secondlinear = (LinearLayout) itemView.findViewById(R.id.secondLinear);
            repalycontent = (TextView) itemView.findViewById(R.id.repalycontent);
            repalyname = (TextView) itemView.findViewById(R.id.replayname);
            repalytime = (TextView) itemView.findViewById(R.id.replaytime);
            repalytimep = (TextView) itemView.findViewById(R.id.replaytimep);
            repalycount = (TextView) itemView.findViewById(R.id.replaylistcount);
            tv_teacher = (TextView) itemView.findViewById(R.id.tv_teacher);
        }
    }

    @Override
    public void onDestroyView() {
        if (mComment != null) {
            mComment.Cancel();
        }
        if (mListComment != null) {
            mListComment.setAdapter(null);
            mListComment = null;
        }
        super.onDestroyView();
    }

}
