/*
 * Shows one question and its answers in a recycler list, and lets the user post an answer with an
 * optional picture, like answers, pick a best answer, follow the question and share it. The
 * question is a TQAItem, and this fragment is passed as all three of its listeners. The answers
 * come from a CMQuestionDetail that the adapter creates on the first refresh, with the adapter as
 * its listener. Row 0 is a header holding the question and the answer form; when a flagged answer
 * exists it takes row 1, and the handler's answers follow. The picked photo lives in mPhoto, which
 * is shared by the fragment callbacks, the header buttons and the bind code. If the global UI data
 * holds no item, one is created from the question id and requested, and a successful update later
 * triggers the first list refresh through updateUi.
 */
package com.soldenor.mlplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soldenor.mlplayer.business.CMQuestionDetail;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TAnswerItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.hudong.CMChatFragment;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.photopicker.fragment.ImagePagerFragment;
import com.soldenor.mlplayer.photopicker.utils.ImageCaptureManager;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.GetPictureUtils;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the question item's listener for request, rating and data callbacks, as the result
 * target for dialogs it starts, and as the GetPictureUtils listener that receives picked photos.
 */
public class CMQDetailFragment extends BaseFragment implements
        IMCommon.IMSimpleResultListener, BaseActivity.OnFragmentResultListener, IMCommon.IMRatingListener,
        IMCommon.IMUpdateDataListener, GetPictureUtils.OnSelectPicFinishListener {
    /**
     * List adapter. It is also the listener and creator of the answer handler, so it must exist
     * before the first refresh.
     */
    private QADetailAdapter mAdapter = null;
    /**
     * Set to null in onDestroyView, which is why the runnable posted in updateUi checks it before
     * use.
     */
    private XRecyclerView mlistView = null;


    /**
     * Question shown in the header. It is taken from the global UI data, or created from
     * mQuestionID when none is held there.
     */
    private TQAItem mItem = null;
    private int count = 0;
    /**
     * Source of the answer rows. It stays null until the adapter's first LoadData, so code that
     * reads it must allow for null or run only after a refresh.
     */
    private CMQuestionDetail mContenthandler = null;
    /**
     * Question id from the arguments, later replaced by the loaded item's id in updateUi. Every
     * detail, like and best-answer call passes it.
     */
    private String mQuestionID = null;
    /**
     * Upper bound shown in the length counter next to the answer box.
     */
    public static final int ANSWER_MAX_LENGTH = 500;
    /**
     * A non-empty train id keeps the share menu off. It comes from the arguments and is later
     * replaced by the loaded item's value.
     */
    private String mTrainID = null;//隐藏分享

    /**
     * Created on the first tap of the picture button while no photo is set, reused afterwards, and
     * dropped in onDestroyView.
     */
    private GetPictureUtils mGetPic = null;
    /**
     * The single photo to attach to the next answer, or null. It is set by selectPicFinish and by
     * a review result, and cleared by the delete button and by both request and data callbacks.
     */
    Photo mPhoto = null;

    /**
     * Argument key for the optional train id.
     */
    private static final String ARGS_TRAIN_ID = "ARGS_TRAIN_ID";

    /**
     * Builds the fragment for a question id alone, so no train id is present and the share menu
     * may appear.
     */
    public static CMQDetailFragment newInstance(String id) {
        CMQDetailFragment f = new CMQDetailFragment();
        Bundle bd = new Bundle();
        bd.putString("questionid", id);
        f.setArguments(bd);
        return f;
    }

    /**
     * Same as the one-argument form, but also stores a train id, which keeps the share menu
     * hidden.
     */
    public static CMQDetailFragment newInstance(String id,String sTrainID) {
        CMQDetailFragment f = new CMQDetailFragment();
        Bundle bd = new Bundle();
        bd.putString("questionid", id);
        bd.putString(ARGS_TRAIN_ID,sTrainID);
        f.setArguments(bd);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_questiondetail, container, false);
        return v;
    }

    /**
     * Wires the list and adapter. It then either shows an item already held in the global UI data,
     * or creates one for the id and requests it behind a cancelable wait dialog.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setLeftBack();

        // Null when the one-argument factory was used; updateUi treats that as empty through
        // TextUtils.isEmpty.
        mTrainID = getArguments().getString(ARGS_TRAIN_ID);

        mQuestionID = getArguments().getString("questionid");
        mlistView = (XRecyclerView) getView().findViewById(R.id.recyclerView);
        mAdapter = new QADetailAdapter();
        // The adapter doubles as the list's refresh and load-more listener, so a pull to refresh
        // reaches LoadData.
        mlistView.setmIXListViewListener(mAdapter);
        mlistView.setAdapter(mAdapter);

        // An item handed over through the global UI data is shown at once, without requesting it
        // first.
        mItem = CMGlobal.getInstance().mQaUIData.item;
        if (mItem != null) {
            // This fragment is passed for all three listener roles, so the item's callbacks land
            // in the methods below.
            mItem.SetListener(this, this, this);

            updateUi();

            mAdapter.notifyDataSetChanged();

        } else {
            mItem = new TQAItem();
            mItem.SetID(mQuestionID);
            mItem.SetListener(this, this, this);

            // Posted so the wait dialog and the request start once the current UI work is done.
            // Cancelling the dialog cancels the item's request.
            mlistView.post(new Runnable() {
                @Override
                public void run() {
                    startWait(getString(R.string.loading), new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mItem.Cancel();
                        }
                    });
                    mItem.RequestInfo();
                }
            });


        }
    }


    /**
     * Drops the picture helper and the list adapter, then cancels any answer-handler work still
     * running.
     */
    @Override
    public void onDestroyView() {
        if (mGetPic != null) {
            mGetPic = null;
        }
        if (mlistView != null) {
            // Detaching the adapter lets the recycler release its rows, whose listeners reference
            // this fragment.
            mlistView.setAdapter(null);
            mlistView = null;
        }
        super.onDestroyView();
        if (mContenthandler != null) {
            mContenthandler.Cancel();
        }
    }

    /**
     * Leaving the screen cancels pending answer-handler work; a new refresh starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mContenthandler != null) {
            mContenthandler.Cancel();
        }
    }

    /**
     * Handles results from dialogs started for this fragment. Here -1 is Activity.RESULT_OK.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Request 55 comes from the photo review pager opened by the picture button. An empty or
        // missing list clears mPhoto; otherwise the first photo replaces it.
        if (requestCode == 55 && resultCode == -1) {
            List<Photo> pics = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
            if (pics != null && pics.size() > 0) {
                mPhoto = pics.get(0);
            } else {
                mPhoto = null;
            }
            mAdapter.notifyDataSetChanged();
        }
        // Request 1 re-fetches the answers for the current question.
        if (requestCode == 1 && resultCode == -1) {
            mContenthandler.GetDetail(mQuestionID);
        }
    }

    /**
     * Rating callback from the item. The list is redrawn either way, and a message is shown only
     * for a non-zero result.
     */
    @Override
    public void OnRating(int nNewRating, int Result) {
        if (getView() != null) {
            mAdapter.notifyDataSetChanged();
            if (Result == 0) {

                mAdapter.notifyDataSetChanged();

            } else {
                showCallbackMsg(Result);
            }
        }
    }

    /**
     * Request callback from the item. Whatever the result, the wait dialog closes and any picked
     * photo is dropped before the success or error branch runs.
     */
    @Override
    public void OnRequestFinish(int Result) {
        if (getView() != null) {

            cancelWait();
            mPhoto = null;
            mAdapter.notifyDataSetChanged();

            if (Result == 0) {
                //内容清空,按钮归位
                mAdapter.resertEdit = true;
                onFragmentResult(5, -1, null);

                // 成功获取详细资料
                mContenthandler.GetDetail(mQuestionID);
                toastShow(R.string.commit_success);

            } else {
                showCallbackMsg(Result);
            }
        }
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    /**
     * Data callback from the item. On success it takes the train id and rebuilds the menu, share
     * extras and title from the item; the result message is shown for success too.
     */
    @Override
    public void OnUpdateDataFinish(int Result) {
        if (getView() != null) {
            cancelWait();
            if (Result == 0) {
                mTrainID = mItem.GetTrainid();
                updateUi();
            }
            showCallbackMsg(Result);
        }
    }

    private Bitmap bitmap;
    /**
     * Extras for the share screen, rebuilt on every updateUi call. The share menu click reads this
     * field when tapped, so it always gets the latest copy.
     */
    private Bundle sharebundle;

    /**
     * Rebuilds the menu, share extras and title from mItem. If the list shows no answer row yet,
     * it also starts the first refresh.
     */
    private void updateUi() {
        if (mItem != null) {
            // Boolean.parseBoolean gives true only for the text "true" in any letter case; null or
            // any other text hides the share menu.
            boolean canShare = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));
            if (canShare && TextUtils.isEmpty(mTrainID)) {
                setMenu(R.menu.menu_share);
                setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Pushes a CMInteractiveFragment built from 1 and the share extras.
                        CMInteractiveFragment fragment = CMInteractiveFragment.newInstance(1, sharebundle);
                        ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                        return true;
                    }
                });
            }else{
                // Menu 0 is set when sharing is off or a train id is present.
                setMenu(0);
            }

            sharebundle = new Bundle();
            sharebundle.putString("qaimage",
                    mItem.GetThumburl());
            sharebundle.putString("qaimagetwo",
                    mItem.GetPic_url());
            sharebundle.putString("questionid",
                    mItem.GetID());
            sharebundle.putString("questioner",
                    mItem.GetQuestioner_username());
            sharebundle.putString("icon",
                    mItem.GetQuestioner_icon());
            // Only the first element returned by cutFromFullName is used as the name.
            String[] strs = Utils.cutFromFullName(mItem.GetQuestioner_fullname());
            sharebundle.putString("name",
                    strs[0]);

            sharebundle.putString("question",
                    mItem.GetQuestion());
            sharebundle.putInt("pv",
                    mItem.GetPV());
            sharebundle.putInt("count",
                    mItem.GetAnswercount());

            sharebundle.putInt("value",
                    mItem.GetValue());

            sharebundle.putString("pubdate",
                    mItem.GetPubdate());
            sharebundle.putInt("attention",
                    mItem.GetAttention());
            sharebundle.putString("category",
                    mItem.GetQcategorytitle());

            sharebundle.putBoolean("isanony",
                    mItem.GetIsanonymity());

            // From here on, calls use the id of the loaded item rather than the argument.
            mQuestionID = mItem.GetID();
            boolean isanony = mItem.GetIsanonymity();
            // Anonymous questions overwrite the name stored above.
            if (isanony) {
                sharebundle.putString("name", getString(R.string.anonymit));
            }

            // 自己的提问,别人的提问
            if (mItem.GetQuestioner_username() != null
                    && !mItem.GetQuestioner_username().equals("")) {
                // Trimmed names are compared so the signed-in user's own question gets the "my
                // question" title. Anyone else's title includes the asker's short name.
                if (mItem.GetQuestioner_username()
                        .trim()
                        .equals(CMSettings
                                .GetInstance()
                                .GetRealUsername().trim())) {
                    setTitle(getString(R.string.qadetail_my));
                } else {

                    setTitle(getString(
                            R.string.qadetail,
                            Utils.cutFromFullName(
                                    mItem.GetQuestioner_fullname())[0]));
                }

                // Posted so it runs after the current layout. getItemCount stays at 1 or less
                // while no handler or answer row exists, so this refresh only fires while the list
                // shows just the header.
                mlistView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mlistView != null && mAdapter.getItemCount() <= 1) {
                            mlistView.refreshData();
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives the photo chosen through GetPictureUtils; the header shows it on the redraw that
     * follows.
     */
    @Override
    public void selectPicFinish(int code, Photo photo) {
        mPhoto = photo;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the header and answer rows. It is passed as all three listener roles of
     * CMQuestionDetail in LoadData, and it is the list's refresh and load-more listener.
     */
    public class QADetailAdapter extends
            RecyclerView.Adapter<XRecyclerView.ViewHolder> implements
            IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener, IMCommon.IMRatingListener,
            XRecyclerView.IXListViewListener {


        /**
         * With a flagged answer, rows are 0 HEAD, 1 BEST, 2 FIRST, and 3 and up NORMAL. Without
         * one, rows are 0 HEAD, 1 FIRST, and 2 and up NORMAL.
         */
        public static final int VIEWTYPE_HEAD = 1;
        public static final int VIEWTYPE_BEST = 2;
        public static final int VIEWTYPE_FIRST = 3;
        public static final int VIEWTYPE_NORMAL = 4;

        /**
         * True until the header is first bound with a handler present. At that point the answer
         * form's open state is set once, and after that it is left to the toggle button.
         */
        boolean isFirst = true;

        /**
         * Header plus the handler's answers plus one for a flagged answer. Example: question
         * loaded, handler holding 3 answers, flag set gives 1 + 3 + 1 = 5. While the question text
         * is null the list has no rows at all.
         */
        @Override
        public int getItemCount() {
            int itemCount = 0;
            if (mItem == null || mItem.GetQuestion() == null) {
                itemCount = 0;
            } else {
                itemCount = 1;
                if (mContenthandler != null) {
                    itemCount += mContenthandler.size();
                    if (mContenthandler.HasAnswerFlag()) {
                        itemCount += 1;
                    }
                }
            }

            return itemCount;
        }

        /**
         * Maps a position to an answer. Position 0 has none. The flagged answer is copied into a
         * new TAnswerItem. Other positions are offset by the rows above them: with a flag,
         * position 4 reads handler index 2; without one, it reads index 3.
         */
        public TAnswerItem getItem(int position) {

            TAnswerItem item = null;

            if (position == 0) {
                return null;
            } else if (position == 1 && mContenthandler.HasAnswerFlag()) {
                item = new TAnswerItem();
                mContenthandler.GetHasFlagAnswerItem(item);
                return item;
            } else {
                item = mContenthandler.get(position - (mContenthandler.HasAnswerFlag() ? 2 : 1));
                mContenthandler.Refresh(item);
                return item;
            }
        }

        /**
         * Positions past the header depend on the flag, because the first ordinary answer sits one
         * row lower when a flagged answer exists.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEWTYPE_HEAD;
            } else if (position == 1 && mContenthandler.HasAnswerFlag()) {
                return VIEWTYPE_BEST;
            } else {
                if (mContenthandler.HasAnswerFlag()) {
                    if (position == 1) {
                        return VIEWTYPE_BEST;
                    }
                    if (position == 2) {
                        return VIEWTYPE_FIRST;
                    }
                } else {
                    if (position == 1) {
                        return VIEWTYPE_FIRST;
                    }
                }
                return VIEWTYPE_NORMAL;
            }
        }

        /**
         * One layout per view type. The header uses ViewHeader, and the three answer layouts share
         * ViewHolder.
         */
        @Override
        public XRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            XRecyclerView.ViewHolder holder;
            View v;
            if (viewType == VIEWTYPE_HEAD) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_questiondetail, parent, false);
                holder = new ViewHeader(v);
            } else if (viewType == VIEWTYPE_BEST) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_qaanswer_best, parent, false);
                holder = new ViewHolder(v);
            } else if (viewType == VIEWTYPE_FIRST) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_qaanswer_first, parent, false);
                holder = new ViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_qaanswer, parent, false);
                holder = new ViewHolder(v);
            }
            return holder;
        }

        /**
         * Binds the header from mItem and answer rows from getItem. Header listeners are set once
         * in ViewHeader, while row listeners are set again on every bind.
         */
        @Override
        public void onBindViewHolder(XRecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == VIEWTYPE_HEAD) {
                ViewHeader holderHeader = (ViewHeader) holder;
                // A positive reward prefixes the question with an icon and shows the value in the
                // important colour.
                if (mItem.GetValue() > 0) {
                    String str = String.valueOf(mItem.GetValue());
                    // Example: value 20 and question "Why?" give "img 20  Why?". The image span
                    // covers indexes 0 to 3 (the word img), and the colour span covers 4 to 6, the
                    // two digits.
                    SpannableString string = new SpannableString("img "
                            + str + "  " + mItem.GetQuestion());
                    ItemAdapter.MyIm imageSpan = new ItemAdapter.MyIm(getActivity(),
                            R.drawable.ic_rewardintegral);
                    string.setSpan(imageSpan, 0, 3,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    string.setSpan(
                            new ForegroundColorSpan(getResources()
                                    .getColor(R.color.text_important)), 4, str
                                    .length() + 4,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holderHeader.textQuestion.setText(string);
                } else {

                    holderHeader.textQuestion.setText(mItem.GetQuestion());
                }
                if (mItem.GetThumburl() != null && !mItem.GetThumburl().equals("")) {
                    holderHeader.imageQa.setVisibility(View.VISIBLE);
                    // Ratio 1 keeps the question image square.
                    holderHeader.imageQa.setAspectRatio(1);
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                            Uri.parse(mItem.GetThumburl()))
                            .setProgressiveRenderingEnabled(true)
                            .build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setControllerListener(new CMChatFragment.MyControllerListener(holderHeader.imageQa))
                            .build();
                    holderHeader.imageQa.setController(controller);
                } else {
                    holderHeader.imageQa.setVisibility(View.GONE);
                }

                // Before the handler exists, the item's stored count is shown. Afterwards the
                // handler's count plus one for a flagged answer is shown and written back, for
                // example 3 + 1 = 4.
                if (mContenthandler == null) {
                    holderHeader.textAnswerCount.setText(getString(R.string.answerda) + " "
                            + mItem.GetAnswercount());
                } else {
                    int ansCount = mContenthandler.GetAnswerCount() + (mContenthandler.HasAnswerFlag() ? 1 : 0);
                    holderHeader.textAnswerCount.setText(getString(R.string.answerda) + " "
                            + ansCount);
                    mItem.SetAnswercount(ansCount);
                    mItem.Update();

                }
                holderHeader.textPv.setText(getString(R.string.qapv) + " "
                        + mItem.GetPV());
                holderHeader.textPubDate.setText(mItem.GetPubdate());


                // The asker cannot follow their own question, so the box is hidden for them.
                if (mItem.GetQuestioner_username().trim()
                        .equals(CMSettings.GetInstance()
                                .GetRealUsername().trim())) {
                    holderHeader.checkAttention.setVisibility(View.GONE);

                } else {
                    holderHeader.checkAttention.setVisibility(View.VISIBLE);
                }

                // Re-enabled on every bind, because a tap disables it until the next redraw.
                holderHeader.checkAttention.setEnabled(true);

                holderHeader.checkAttention.setChecked(mItem.GetAttention() == 1 ? true : false);

                holderHeader.checkAttention.setText(holderHeader.checkAttention.isChecked() ? R.string.qa_attention_checked : R.string.qa_attention_unchecked);


                // The form opens by default only when no flagged answer exists; this runs once per
                // adapter.
                if (isFirst && mContenthandler != null) {
                    if (!mContenthandler.HasAnswerFlag()) {
                        holderHeader.layoutAnswer.setVisibility(View.VISIBLE);
                        holderHeader.butAnswerToggle.setSelected(true);
                    } else {
                        holderHeader.layoutAnswer.setVisibility(View.GONE);
                        holderHeader.butAnswerToggle.setSelected(false);
                    }
                    isFirst = false;
                }
                // One-shot flag set after a successful request: the text and the anonymity box are
                // cleared once, then the flag drops.
                if (resertEdit) {
                    holderHeader.editAnswer.setText("");
                    holderHeader.checkAnoy.setChecked(false);
                    resertEdit = false;
                }
                // The counter shows the current text length against ANSWER_MAX_LENGTH, so it also
                // reads zero right after a reset.
                holderHeader.textEditLength.setText(Html.fromHtml(getString(R.string.content_continue, holderHeader.editAnswer.length(), ANSWER_MAX_LENGTH)));
                if (mPhoto != null) {
                    // The picked photo loads from its file path and is decoded at about 160 by 160
                    // for the thumbnail. The delete button shows only while a photo is set.
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                            Uri.parse("file://" + mPhoto.getPath()))
                            .setProgressiveRenderingEnabled(true)
                            .setResizeOptions(new ResizeOptions(160, 160))
                            .build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setControllerListener(new CMChatFragment.MyControllerListener(holderHeader.butTakePic))
                            .build();
                    holderHeader.butTakePic.setController(controller);
                    holderHeader.butDelImage.setVisibility(View.VISIBLE);
                } else {
                    holderHeader.butTakePic.setImageResource(R.drawable.but_getpic);
                    holderHeader.butDelImage.setVisibility(View.GONE);
                }
            } else {
                ViewHolder viewHolder = (ViewHolder) holder;
                // Final, so the head-image listener below reads the answer bound here.
                final TAnswerItem item = getItem(position);
                // The flagged row never offers the best-answer button, and its label and icon mark
                // it as the chosen answer.
                if (viewType == VIEWTYPE_BEST) {
                    if (!TextUtils.isEmpty(item.GetThumburl())) {
                        viewHolder.qaimage.setVisibility(View.VISIBLE);
                        viewHolder.qaimage.setAspectRatio(1);
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                                Uri.parse(item.GetThumburl()))
                                .setProgressiveRenderingEnabled(true)
                                .build();
                        DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request)
                                .setControllerListener(new CMChatFragment.MyControllerListener(viewHolder.qaimage))
                                .build();
                        viewHolder.qaimage.setController(controller);
                    } else {
                        viewHolder.qaimage.setVisibility(View.GONE);
                    }

                    viewHolder.qaimage
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Looks the answer up again at click time and opens its full
                                    // image and thumbnail in the review pager.
                                    BaseFragment fragment = ImagePagerFragment.newInstanceReview(getItem(position).GetPic_url(), getItem(position).GetThumburl());
                                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                                }
                            });

                    viewHolder.name.setText(item.GetAnswerer_fullname());

                    // The selected state marks the name of an internal lecturer.
                    viewHolder.name.setSelected(item.GetIsInternalLecturer());

                    viewHolder.title.setText(item.GetAnswer());

                    viewHolder.pvbutton.setText(String.valueOf(item
                            .GetPV()));
                    // Liked value 0 means not liked; any other value selects the button.
                    if (item.GetIsliked() == 0)
                        viewHolder.pvbutton.setSelected(false);
                    else
                        viewHolder.pvbutton.setSelected(true);

                    viewHolder.pubdate.setText(item.GetPubdate());

                    viewHolder.qadetailtext
                            .setText(getString(R.string.qarightansw));

                    viewHolder.qadetailtext
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_qaanswerbest, 0,
                                    0, 0);
                    viewHolder.button.setVisibility(View.GONE);

                    viewHolder.imageHead
                            .setImageURI(Uri
                                            .parse(item.GetAnswerer_icon())
                                    , getActivity());
                    // On this row the button stays enabled, so a tap on an already-selected button
                    // shows the duplicate toast. Otherwise the like is sent and the count is
                    // raised by one locally.
                    viewHolder.pvbutton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (v.isSelected()) {
                                toastShow(R.string.commentlikdupli);
                            } else {

                                // The id and PV come from the flagged answer rebuilt from the
                                // handler, not from the bound item.
                                TAnswerItem item = new TAnswerItem();
                                mContenthandler.GetHasFlagAnswerItem(item);
                                mContenthandler.LikeAnswer(mQuestionID, item.GetID());
                                ((Button) v).setText(String.valueOf(item.GetPV() + 1));
                                v.setSelected(true);
                            }
                        }
                    });

                } else {
                    // Ordinary answer rows: image, like state, best-answer button, then the
                    // section label.
                    if (TextUtils.isEmpty(item.GetThumburl())) {
                        viewHolder.qaimage.setVisibility(View.GONE);
                    } else {
                        viewHolder.qaimage.setVisibility(View.VISIBLE);
                        viewHolder.qaimage.setAspectRatio(1);
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                                Uri.parse(item.GetThumburl()))
                                .setProgressiveRenderingEnabled(true)
                                .build();
                        DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request)
                                .setControllerListener(new CMChatFragment.MyControllerListener(viewHolder.qaimage))
                                .build();
                        viewHolder.qaimage.setController(controller);
                    }

                    viewHolder.qaimage
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    BaseFragment fragment = ImagePagerFragment.newInstanceReview(
                                            getItem(position).GetPic_url(), getItem(position).GetThumburl());
                                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                                }
                            });
                    viewHolder.pvbutton.setText(String.valueOf(item
                            .GetPV()));

                    // Once liked, the button is selected and disabled. The duplicate toast can
                    // only show if it is tapped again after a click, before the next redraw.
                    if (item.GetIsliked() == 0) {
                        viewHolder.pvbutton.setSelected(false);
                        viewHolder.pvbutton.setEnabled(true);
                    } else {
                        viewHolder.pvbutton.setSelected(true);
                        viewHolder.pvbutton.setEnabled(false);
                    }
                    viewHolder.imageHead
                            .setImageURI(Uri
                                    .parse(item.GetAnswerer_icon())
                                    , getActivity());

                    // Selects the button and shows PV + 1 before sending the like, so the count
                    // changes without waiting for a reload.
                    viewHolder.pvbutton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Re-reads the answer for this position at click time.
                            TAnswerItem mitem = getItem(position);
                            if (v.isSelected()) {
                                toastShow(R.string.commentlikdupli);
                            } else {

                                v.setSelected(true);
                                ((Button) v)
                                        .setText(String
                                                .valueOf(mitem
                                                        .GetPV() + 1));
                                mContenthandler.LikeAnswer(mQuestionID, mitem.GetID());
                            }
                        }
                    });

                    // Sends this answer as the best one and redraws at once; the visibility rules
                    // below decide who sees the button.
                    viewHolder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TAnswerItem item = getItem(position);
                            mContenthandler.SetBestAnswer(mQuestionID, item.GetID());
                            mAdapter.notifyDataSetChanged();
                        }
                    });


                    // Only the first ordinary row carries the section icon and label: qaother when
                    // a flagged answer exists, qaresult otherwise. Normal rows keep their layout's
                    // label.
                    if (viewType == VIEWTYPE_FIRST) {
                        viewHolder.qadetailtext.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qaanswer, 0, 0, 0);
                    }
                    // Once any answer is flagged, no row offers the best-answer button.
                    if (mContenthandler.HasAnswerFlag()) {
                        if (viewType == VIEWTYPE_FIRST) {
                            viewHolder.qadetailtext.setText(getString(R.string.qaother));
                        }
                        viewHolder.button.setVisibility(View.GONE);
                    } else {
                        // Anyone other than the asker never gets the button.
                        if (!mItem.GetQuestioner_username()
                                .trim()
                                .equals(CMSettings
                                        .GetInstance()
                                        .GetRealUsername()
                                        .trim())) {
                            if (viewType == VIEWTYPE_FIRST) {
                                viewHolder.qadetailtext.setText(getString(R.string.qaresult));
                            }
                            viewHolder.button.setVisibility(View.GONE);
                        } else {
                            if (viewType == VIEWTYPE_FIRST) {
                                viewHolder.qadetailtext.setText(getString(R.string.qaresult));

                            }
                            // For the asker, the button is hidden on answers written by the
                            // signed-in user unless the question is anonymous. Every other answer
                            // shows it.
                            if (item.GetAnswerer_username().equals(
                                    CMSettings.GetInstance()
                                            .GetRealUsername().trim())
                                    && !mItem.GetIsanonymity())
                                viewHolder.button.setVisibility(View.GONE);
                            else
                                viewHolder.button.setVisibility(View.VISIBLE);
                        }
                    }
                    viewHolder.name.setText(item.GetAnswerer_fullname());


                    viewHolder.name.setSelected(item.GetIsInternalLecturer());
                    // The answer text is trimmed on these rows but not on the flagged row.
                    viewHolder.title.setText(item.GetAnswer().trim());
                    viewHolder.pubdate.setText(item.GetPubdate());
                }

                // Opens the answerer's profile unless the username is empty or belongs to the
                // signed-in user.
                viewHolder.imageHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(item.GetAnswerer_username()) &&
                                !item.GetAnswerer_username().equals(CMSettings.GetInstance().GetRealUsername())) {
                            CMPersonInfoFragment fragment = CMPersonInfoFragment.newInstanceUserName(item.GetAnswerer_username());
                            ((BaseActivity) viewHolder.itemView.getContext()).PushFragmentToDetails(fragment);

                        }
                    }
                });
            }

        }

        /**
         * The row position doubles as its id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Creates the handler on first use, passing this adapter for all three listener roles,
         * then asks for the question's details. Every pull to refresh comes through here.
         */
        public void LoadData() {
            if (mContenthandler == null) {
                mContenthandler = new CMQuestionDetail(this, this, this);
            }
            mContenthandler.GetDetail(mQuestionID);
        }

        @Override
        public void OnUpdateDataProgress(int nPercent) {

        }

        /**
         * Data callback from the handler. It ends the list's refresh or load-more state with
         * Result, drops any picked photo, closes the wait dialog, redraws, and shows the result
         * message.
         */
        @Override
        public void OnUpdateDataFinish(int Result) {
            if (getView() != null) {
                mlistView.finishLoad(Result);
                mPhoto = null;
                cancelWait();
                notifyDataSetChanged();

                showCallbackMsg(Result);
            }
        }

        /**
         * On result 0 the question is marked resolved, updated, and its answers re-fetched. Result
         * -14 shows the commentlikdupli toast, and other results are ignored.
         */
        @Override
        public void OnRequestFinish(int Result) {

            if (Result == 0) {
                mItem.SetIsresolved(true);
                mItem.Update();
                mContenthandler.GetDetail(mQuestionID);
                notifyDataSetChanged();
            }else if (Result == -14){
                toastShow(R.string.commentlikdupli);
            }
        }

        /**
         * Rating callback from the handler; the list is redrawn and the message shown for every
         * result.
         */
        @Override
        public void OnRating(int nNewRating, int Result) {
            if (getView() != null) {
                notifyDataSetChanged();
                showCallbackMsg(Result);
            }
        }


        @Override
        public void onRefresh() {
            LoadData();
        }

        /**
         * Asks the handler for the next page of answers.
         */
        @Override
        public void onLoadMore() {
            mContenthandler.RequestMore();
        }

        /**
         * Reports no further pages until the handler exists and is not at its end.
         */
        @Override
        public boolean hasMore() {
            return mContenthandler != null && !mContenthandler.IsEnd();
        }

        /**
         * Set by the fragment's OnRequestFinish and consumed by the next header bind.
         */
        boolean resertEdit = false;


    }

    /**
     * Views of the header row. Its listeners are set once here and act on the fragment's mItem,
     * mPhoto and mGetPic.
     */
    public class ViewHeader extends XRecyclerView.ViewHolder {
        TextView textQuestion;
        SimpleDraweeView imageQa;
        TextView textPv, textAnswerCount, textPubDate;
        CheckBox checkAttention;
        Button butAnswerToggle;
        LinearLayout layoutAnswer;
        EditText editAnswer;
        SimpleDraweeView butTakePic;
        ImageButton butDelImage;
        TextView textEditLength;
        CheckBox checkAnoy;
        Button butCommit;

        public ViewHeader(View itemView) {
            super(itemView);
            textQuestion = (TextView) itemView.findViewById(R.id.question);
            imageQa = (SimpleDraweeView) itemView.findViewById(R.id.detail_qaimage);
            textPv = (TextView) itemView.findViewById(R.id.detail_pv);
            textAnswerCount = (TextView) itemView.findViewById(R.id.answer);
            textPubDate = (TextView) itemView.findViewById(R.id.detail_pubdate);
            checkAttention = (CheckBox) itemView.findViewById(R.id.butAttention);
            butAnswerToggle = (Button) itemView.findViewById(R.id.qadeanswer);
            layoutAnswer = (LinearLayout) itemView.findViewById(R.id.myanswer_linear);
            editAnswer = (EditText) itemView.findViewById(R.id.edit);
            butTakePic = (SimpleDraweeView) itemView.findViewById(R.id.takepicture);
            butDelImage = (ImageButton) itemView.findViewById(R.id.btnDelete);
            textEditLength = (TextView) itemView.findViewById(R.id.edittext);
            checkAnoy = (CheckBox) itemView.findViewById(R.id.anonymity);
            butCommit = (Button) itemView.findViewById(R.id.commit);
            // Tapping the question image opens the full picture, with its thumbnail, in the review
            // pager.
            imageQa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String strimage = mItem.GetPic_url();
                    BaseFragment fragment = ImagePagerFragment.newInstanceReview(strimage,
                            mItem.GetThumburl());
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                }
            });

            // Toggles the answer form, using the selected state to record whether it is open.
            butAnswerToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isSelected()) {
                        v.setSelected(false);
                        layoutAnswer.setVisibility(View.GONE);
                    } else {
                        v.setSelected(true);
                        layoutAnswer.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Sends the follow request and disables the box until the next bind re-enables it.
            checkAttention.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItem.AttentionQuestion();
                    v.setEnabled(false);
                }
            });
            editAnswer.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                // Commit is enabled only for non-empty text. Whitespace alone passes here, but it
                // is rejected on commit after trimming.
                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 0) {
                        butCommit.setEnabled(false);
                    } else {
                        butCommit.setEnabled(true);
                    }
                    textEditLength
                            .setText(Html
                                    .fromHtml(getString(R.string.content_continue,
                                            s.length(), ANSWER_MAX_LENGTH)));
                }
            });

            butCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 1 when answering anonymously, otherwise 0.
                    int anonymouse = 0;
                    if (checkAnoy.isChecked()) {
                        anonymouse = 1;
                    }

                    // The trimmed text decides emptiness, so a whitespace-only answer shows the
                    // empty toast and is not sent.
                    String sText = editAnswer.getText().toString().trim();
                    if (sText.length() == 0) {
                        toastShow(R.string.content_isempty);
                    } else {
                        // An empty path means the answer carries no picture.
                        String path = "";
                        if (mPhoto != null) {
                            // Photos flagged by isSuch are sent from their own path. Others are
                            // compressed first. If compression throws, the user is told and
                            // nothing is sent.
                            if (mPhoto.isSuch()) {
                                path = mPhoto.getPath();
                            } else {
                                try {
                                    path = ImageCaptureManager.compressPhoto(mPhoto.getPath());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    toastShow(R.string.getpic_error);
                                    return;
                                }
                            }
                        }
                        // The wait dialog opens only when AnswerQuestion returns true. Cancelling
                        // the dialog cancels the item's request.
                        if (mItem.AnswerQuestion(mQuestionID,
                                anonymouse, sText, path)) {
                            startWait(getString(R.string.sendcommenting), new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mItem.Cancel();
                                }
                            });
                        }
                    }
                }
            });
            // With no photo set, it picks one from the album through a GetPictureUtils created on
            // first use. With a photo set, it opens the photo in a pager that allows deleting.
            butTakePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPhoto == null) {
                        if (mGetPic == null) {
                            mGetPic = new GetPictureUtils(getActivity(),
                                    CMQDetailFragment.this);
                        }
                        // The picked photo comes back through selectPicFinish, since this fragment
                        // was passed to the helper as its listener.
                        mGetPic.getPicWithAlbum(false);
                    } else {
                        ArrayList<Photo> photos = new ArrayList<>();
                        photos.add(mPhoto);
                        // The pager opens at index 0, the only photo. Its result returns as
                        // request 55 to onFragmentResult.
                        BaseFragment fragment = ImagePagerFragment.newInstance(photos, 0, ImagePagerFragment.FLAG_REVIEW_DELETE);
                        ((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 55, CMQDetailFragment.this);
                    }
                }
            });
            // Clears the photo and resets the header's own views directly, without redrawing the
            // list.
            butDelImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPhoto = null;
                    butTakePic.setImageResource(R.drawable.but_getpic);
                    v.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Views of an answer row, shared by the best, first and normal layouts.
     */
    public class ViewHolder extends XRecyclerView.ViewHolder {
        SimpleDraweeView imageHead;
        TextView name;
        Button pvbutton;
        TextView pubdate;
        TextView title;
        Button button;
        SimpleDraweeView qaimage;
        TextView qadetailtext;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            qaimage = (SimpleDraweeView) itemView.findViewById(R.id.qaimage);
            title = (TextView) itemView.findViewById(R.id.title);
            imageHead = (SimpleDraweeView) itemView.findViewById(R.id.imageHead);
            qadetailtext = (TextView) itemView.findViewById(R.id.qadetailtext);
            pubdate = (TextView) itemView.findViewById(R.id.pubdate);
            button = (Button) itemView.findViewById(R.id.qadebest);
            pvbutton = (Button) itemView.findViewById(R.id.pv);

        }
    }

}
