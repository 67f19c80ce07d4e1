/*
 * Shows one comment as a header row with its replies listed beneath it, and lets the user post a
 * reply to that comment or like it. The comment object is passed into newInstance and becomes the
 * header row; its ID (mReplyID) is the target for the reply list, new replies and likes. A
 * CMRepalycomment instance loads and pages the replies and posts new ones, reporting back through
 * the inner adapter's listener methods. A separate CMComment sends likes, and their results come
 * back to this fragment through OnRating.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.business.CMComment;
import com.soldenor.mlplayer.business.CMRepalycomment;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TCommentItem;
import com.soldenor.mlplayer.business.TRepalymentItem;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

public class CMCommentRepalyListFragment extends BaseFragment implements IMCommon.IMRatingListener {

    /**
     * Upper limit on the trimmed length of a reply; longer text is rejected with a toast before
     * anything is sent.
     */
    private final static int COMMENT_MAX = 500;

    private EditText mEditComment = null;
    private String msFlag = null;
    private String msID = null;
    private String mReplyID = null;
    private String msClasswareId = null;
    private XRecyclerView mListView = null;
    private ReplayAdapter mAdapter = null;
    private LinearLayout rCommit = null;
    /**
     * Created lazily by LoaData and shared by the adapter (list data, paging) and the commit
     * button (posting replies).
     */
    private CMRepalycomment cRepalyment = null;
    private CMComment mComment = new CMComment();
    /**
     * Read from the "enableComment" argument; when false the reply input bar is hidden.
     */
    boolean mEnableComment = true;

    private Button mBtnCommit = null;
    /**
     * Header comment, assigned directly by newInstance rather than carried in the arguments
     * Bundle.
     */
    public TCommentItem item = null;

    /**
     * The Bundle supplies "enableComment", "sid", "sClasswareId" and "sflag", which are read in
     * onActivityCreated.
     */
    public static CMCommentRepalyListFragment newInstance(TCommentItem item, Bundle bd) {
        CMCommentRepalyListFragment f = new CMCommentRepalyListFragment();
        f.item = item;
        f.setArguments(bd);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_comentrepaly, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLeftBack();
        setTitle(getString(R.string.replay));

        // Without a header comment nothing below is wired up, so the list stays without an adapter
        // and no request is made.
        if (item == null) {
            return;
        }

        Bundle args = getArguments();
        mEnableComment = args.getBoolean("enableComment", true);

        rCommit = (LinearLayout) getView().findViewById(R.id.commitrepaly);
        if (!mEnableComment) {
            rCommit.setVisibility(View.GONE);
        } else {
            rCommit.setVisibility(View.VISIBLE);
        }
        setMenu(0);

        mListView = (XRecyclerView) getView().findViewById(R.id.list);

        if (args != null) {
            msID = args.getString("sid");
            msClasswareId = args.getString("sClasswareId");
            msFlag = args.getString("sflag");
            // Replies, likes and list requests all target the header comment's ID.
            mReplyID = item.GetID();
        }

        mEditComment = (EditText) rCommit.findViewById(R.id.edit);
        mEditComment.setHint(getString(R.string.addrepaly));
        mBtnCommit = rCommit.findViewById(R.id.replaycomit);
        mBtnCommit.setOnClickListener(mCommentListener);
        // Starts disabled because the edit box is empty; the watcher below enables it once any
        // text is typed.
        mBtnCommit.setEnabled(false);

        mEditComment.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Only raw length is checked here, so whitespace-only text enables the button; the
            // click handler rejects it after trimming.
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mBtnCommit.setEnabled(false);
                } else {
                    mBtnCommit.setEnabled(true);
                }
            }

        });

        mAdapter = new ReplayAdapter();
        mListView.setmIXListViewListener(mAdapter);
        mListView.setAdapter(mAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.setItemAnimator(new DefaultItemAnimator());
        mListView.setShowEmpty(false);
        // Posting defers the first load until after onActivityCreated returns, on the looper of
        // the thread that created the handler.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                mAdapter.LoaData();
            }
        });
        // Registers this fragment as the rating listener so like results arrive in OnRating.
        mComment.setListener(null, null, this);
    }

    /**
     * Hides the keyboard, then validates the trimmed text: empty or longer than COMMENT_MAX shows
     * a toast. A reply is sent only when both msFlag and msID are set; otherwise the click does
     * nothing. A null or empty classware ID is sent as "". The wait dialog opens only if
     * ReplyComment returns true, and cancelling it cancels the request.
     */
    private View.OnClickListener mCommentListener = new View.OnClickListener() {
        public void onClick(View v) {
            CMGlobal.HideIME(getActivity(), mEditComment);
            if (mEditComment.getText().toString().trim().length() == 0) {
                toastShow(R.string.content_isempty);
            } else if (mEditComment.getText().toString().trim().length() > COMMENT_MAX) {
                toastShow(getString(R.string.content_over, COMMENT_MAX));
            } else {
                if ((msFlag != null) && (msID != null)) {
                    if ((msClasswareId != null) && (!msClasswareId.equals(""))) {
                        if (cRepalyment.ReplyComment(msFlag, msID, msClasswareId, mReplyID, mEditComment.getText().toString().trim())) {
                            startWait(getString(R.string.committing), new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    cRepalyment.Cancel();
                                }
                            });
                        }
                    } else if (cRepalyment.ReplyComment(msFlag, msID, "", mReplyID, mEditComment.getText().toString().trim())) {
                        startWait(getString(R.string.committing), new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                cRepalyment.Cancel();
                            }
                        });
                    }

                }
            }
        }
    };

    /**
     * Cancels any pending like and reply requests so their callbacks do not run against a
     * destroyed view, then detaches the adapter.
     */
    @Override
    public void onDestroyView() {
        if (mComment != null)
            mComment.Cancel();
        if (cRepalyment != null)
            cRepalyment.Cancel();
        if (mListView != null) {
            mListView.setAdapter(null);
            mListView = null;
        }
        super.onDestroyView();
    }

    /**
     * Handles the result of a like sent from the header row, whose button was already set selected
     * and disabled on click. 0 marks the activity result OK and bumps the like count by one; -14
     * shows the duplicate-like toast; any other code goes to showCallbackMsg.
     */
    public void OnRating(int nNewRating, int Result) {
        if (getView() == null) return;
        mAdapter.notifyDataSetChanged();
        if (Result == 0) {
            ((BaseActivity) getActivity()).setResult(Activity.RESULT_OK);
            item.Setpv(item.Getpv() + 1);
            item.SetIsLiked(true);

        } else if (Result == -14) {
            toastShow(R.string.commentlikdupli);
        } else {

            showCallbackMsg(Result);
        }
    }

    /**
     * Holder for reply rows; the same class serves both the first-reply and the later-reply
     * layouts.
     */
    public static class ViewHolder extends XRecyclerView.ViewHolder {
        TextView name;
        TextView desc;
        SimpleDraweeView image;
        TextView datetime;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.replayname);
            desc = itemView.findViewById(R.id.replayDesc);
            image = itemView.findViewById(R.id.leftimage);
            datetime = itemView.findViewById(R.id.replaytime);
        }
    }

    /**
     * Row 0 is the header comment and row n (n ≥ 1) is reply n-1 from cRepalyment. The adapter
     * also handles load and post callbacks and the pull-to-refresh and load-more events of the
     * list.
     */
    public class ReplayAdapter extends RecyclerView.Adapter<XRecyclerView.ViewHolder>
            implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener, XRecyclerView.IXListViewListener {

        public static final int VIEW_TYPE_HEAD = 1,
                VIEW_TYPE_CONTENT = 2,
                VIEW_TYPE_FIRST = 3;

        /**
         * Creates the reply model on first use with this adapter as both update and result
         * listener, then requests the first page of replies for the header comment.
         */
        public void LoaData() {
            if (cRepalyment == null) {
                cRepalyment = new CMRepalycomment(this, this);
            }
            cRepalyment.RequestRepalyCommentList(msFlag, mReplyID);
        }


        /**
         * No header gives no rows; before the model exists only the header row is shown; otherwise
         * it is replies plus one, e.g. 3 loaded replies give 4 rows.
         */
        @Override
        public int getItemCount() {
            return item == null ? 0 :
                    cRepalyment == null ? 1 : cRepalyment.size() + 1;
        }

        /**
         * Position 0 returns the TCommentItem header; other positions are shifted down by one into
         * the reply list.
         */
        public Object getItem(int position) {
            return position == 0 ? item : cRepalyment.get(position - 1);
        }

        /**
         * Position 1, the first reply, gets its own type so it can use a separate layout from the
         * later replies.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_TYPE_HEAD;
            } else if (position == 1) {
                return VIEW_TYPE_FIRST;
            } else {
                return VIEW_TYPE_CONTENT;
            }
        }

        @Override
        public XRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            XRecyclerView.ViewHolder holder;
            if (VIEW_TYPE_HEAD == viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_comment, parent, false);
                holder = new CMCommentFragment.ViewHolder(v);
            } else if (viewType == VIEW_TYPE_FIRST) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_coment_repaly_first, parent, false);
                holder = new CMCommentRepalyListFragment.ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_coment_repaly, parent, false);
                holder = new CMCommentRepalyListFragment.ViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(XRecyclerView.ViewHolder holder, int Position) {
            // Header branch: binds avatar, date, text, like count and state, and reply count from
            // the header comment.
            if (holder instanceof CMCommentFragment.ViewHolder) {
                CMCommentFragment.ViewHolder headHolder = (CMCommentFragment.ViewHolder) holder;
                final TCommentItem item = (TCommentItem) getItem(Position);
                headHolder.headimage.setImageURI(Uri.parse(item.GetImage()), getActivity());

                headHolder.headimage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Tapping an avatar opens that user's profile unless it is the signed-in
                        // user.
                        if (!item.GetUsername().equals(CMSettings.GetInstance().GetRealUsername())) {
                            CMPersonInfoFragment fragment = CMPersonInfoFragment.newInstanceUserName(item.GetUsername());
                            ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                        }


                    }
                });
                headHolder.datatime.setText(item.GetDatetime());
                headHolder.comment.setText(item.GetComment());

                headHolder.pv.setSelected(item.GetIsLiked());
                headHolder.pv.setText("" + item.Getpv());
                headHolder.repalycount.setText(String.format(getString(R.string.countrepaly), String.valueOf(item.Getreply())));
                // An already-liked comment keeps the like button disabled, so a like can be sent
                // only once from here.
                headHolder.pv.setEnabled(!item.GetIsLiked());
                headHolder.pv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (mComment != null) {
                            if ((msClasswareId != null) && (!msClasswareId.equals(""))) {
                                mComment.CommentLike(msFlag, msID, msClasswareId, mReplyID);
                            } else {
                                mComment.CommentLike(msFlag, msID, "", mReplyID);
                            }
                        }
                        // The button is updated at once; the server's answer arrives later in
                        // OnRating.
                        v.setEnabled(false);
                        v.setSelected(true);
                    }
                });
                headHolder.name.setText(item.GetFullName());
                // cutFromFullName splits the full name: element 1, when non-empty, is shown in
                // tv_teacher, and element 0 replaces the full name set just above.
                String[] strs = Utils.cutFromFullName(item.GetFullName());
                if (TextUtils.isEmpty(strs[1])) {
                    headHolder.tv_teacher.setVisibility(View.GONE);

                } else {
                    headHolder.tv_teacher.setVisibility(View.VISIBLE);

                    headHolder.tv_teacher.setText(strs[1]);
                }
                headHolder.name.setText(strs[0]);

            } else {
                ViewHolder contentHolder = (ViewHolder) holder;
                final TRepalymentItem item = (TRepalymentItem) getItem(Position);
                contentHolder.image.setImageURI(Uri.parse(item.GetHeadImage()), getActivity());
                contentHolder.image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (!item.GetUsername().equals(CMSettings.GetInstance().GetRealUsername())) {
                            CMPersonInfoFragment fragment = CMPersonInfoFragment.newInstanceUserName(item.GetUsername());
                            ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                        }

                    }
                });
                contentHolder.desc.setText(item.GetComment().trim());
                contentHolder.datetime.setText(item.GetDatetime());
                contentHolder.name.setText(Utils.cutFromFullName(item.GetFullName())[0]);
            }
        }

        public void OnUpdateDataProgress(int nPercent) {
        }

        /**
         * Ends the list's loading state, then on result 0 or 4 syncs the header comment: reply
         * total from the server and a preview holding up to the first two replies. Any result is
         * still passed to showCallbackMsg.
         */
        public void OnUpdateDataFinish(int Result) {
            if (getView() != null) {
                mListView.finishLoad(EmptyType.Empty, Result);
                if ((Result == 0) || (Result == 4)) {
                    item.Setreply(cRepalyment.GetTotalCount());
                    item.Clear();
                    if (cRepalyment.size() > 0)
                        item.Append(cRepalyment.get(0));
                    if (cRepalyment.size() > 1)
                        item.Append(cRepalyment.get(1));
                }

                notifyDataSetChanged();
                showCallbackMsg(Result);
            }
        }

        /**
         * Result of posting a reply. The fragment result is set to OK in both branches. On success
         * the input is cleared (which disables the button through the watcher), the header's reply
         * count goes up by one, and the list is requested again.
         */
        public void OnRequestFinish(int Result) {
            if (getView() != null) {
                cancelWait();
                if (Result != 0) {
                    showCallbackMsg(Result);
                    ((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK);
                } else {
                    mEditComment.setText("");
                    ((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK);
                    item.Setreply(item.Getreply() + 1);

                    if (cRepalyment != null) {
                        // The reload's OnUpdateDataFinish later overwrites the local count with
                        // the server total.
                        cRepalyment.RequestRepalyCommentList(msFlag, mReplyID);
                        mListView.setVisibility(View.VISIBLE);
                        notifyDataSetChanged();
                    }
                    toastShow(R.string.commentrepalysucess);
                }
            }
        }

        @Override
        public void onRefresh() {
            LoaData();
        }

        /**
         * Next page of replies; relies on LoaData having created the model.
         */
        @Override
        public void onLoadMore() {
            cRepalyment.RequestMore();
        }

        /**
         * False until the model exists, and false once it reports the end of the list.
         */
        @Override
        public boolean hasMore() {
            return cRepalyment != null && !cRepalyment.IsEnd();
        }
    }
}
