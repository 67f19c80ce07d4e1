/*
 * Screen for composing a question: the user types text, may attach one photo, mentions experts as
 * colored "@name" spans, picks a category and a reward, and submits through CMQAList, whose finish
 * callback closes the screen on success. An optional train ID picks the mode: without it a
 * category must be chosen and the draft is saved to preferences on pause and restored by
 * initExpertData; with it the category picker is hidden and the train-specific ask call is used.
 * Mentions live in two places kept in step: expertList holds the beans and each span carries the
 * expert ID as its tag.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMQACategory;
import com.soldenor.mlplayer.business.CMQACategoryItem;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.hudong.CMChatFragment;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.photopicker.fragment.ImagePagerFragment;
import com.soldenor.mlplayer.photopicker.utils.ImageCaptureManager;
import com.soldenor.mlplayer.train.CMMyTrainMemberFragment;
import com.soldenor.mlplayer.ui.MyForegroundColorSpan;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.DialogBotttomUtils;
import com.soldenor.mlplayer.utils.GetPictureUtils;
import com.soldenor.zyhy.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as listener for its own CMQAList requests, for the results of the dialog fragments it
 * starts (photo review and expert picker), for its own button clicks and for picture selection.
 */
public class CMQAAskFragment extends BaseFragment implements IMCommon.IMSimpleResultListener, IMCommon.IMUpdateDataListener,
        BaseActivity.OnFragmentResultListener, View.OnClickListener,
        GetPictureUtils.OnSelectPicFinishListener {

    /**
     * Bundle key for the train ID; a non-empty value switches the screen into train mode.
     */
    private static final String ARGS_TRAIN_ID = "ARGS_TRAIN_ID";

    // 内容Text
    private EditText mText = null;
    // 分类ID
    private String mCategory = null;
    // 悬赏分数
    private int mValue = 0;

    /**
     * Snapshot of the user's points, read from CMMyInfo only when the reward popup opens; before
     * that both this and mValue are 0, so the submit check mValue > mMyValue passes with no
     * reward.
     */
    int mMyValue = 0;
    // 输入限制字符数
    private final static int mAskmax = 500;
    // 剩余字数显示
    private TextView edittext = null;
    // 图片图标显示
    SimpleDraweeView imageButtonPic = null;

    private Button expertButton;

    private Button rewardButton;

    private Button buttonquestion;

    private Bitmap bitmap;
    // 匿名
    private CheckBox anonymit;

    /**
     * Draft preferences; stays null until initExpertData runs in general mode, and onPause treats
     * null as "draft not loaded yet".
     */
    private SharedPreferences share = null;

    /**
     * Created in onActivityCreated with this fragment as both listeners; sends the question and
     * reports back through OnRequestFinish.
     */
    CMQAList mQaList = null;

    private String mTrainID = null;
    /**
     * One bean per mention span, in insertion order; submit and onPause join the IDs in this
     * order.
     */
    private List<ExpertBean> expertList = null;

    // 图片预览删除按钮
    private ImageButton btnDeleteImg = null;

    /**
     * Keeps the commit menu and the character counter current, and drops a mention's link to its
     * expert when the user types inside that mention.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        // Snapshot of the text before each change, so afterTextChanged can tell an insertion from
        // a deletion by comparing lengths.
        String temp = "";

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s.toString();
        }

        public void afterTextChanged(Editable s) {
            // The commit menu appears only while there is at least one character; an empty field
            // hides it.
            if (s.length() <= 0) {
                setMenu(0);
            } else {
                setMenu(R.menu.menu_commit);
            }
            // Only insertions are checked: with "@Li " where the span covers 0..3, typing "x"
            // between "@" and "L" leaves the caret at 2, inside the span, so the span is removed
            // and the expert leaves expertList while the text stays as plain characters.
            if (s.length() > temp.length()) {
                int selectIndex = mText.getSelectionStart();
                Editable editable = mText.getText();
                if (selectIndex > 0) {
                    ForegroundColorSpan[] spans = editable.getSpans(0, selectIndex, ForegroundColorSpan.class);
                    if (spans.length > 0) {
                        ForegroundColorSpan span = spans[spans.length - 1];
                        if (editable.getSpanStart(span) < selectIndex && editable.getSpanEnd(span) >= selectIndex) {
                            removeSpan(editable, span);
                        }
                    }
                }

            }
            // Redraws the counter from the current untrimmed length and the 500 limit after every
            // change.
            edittext.setText(Html.fromHtml(getString(R.string.content_continue, s.length(), mAskmax)));
        }
    };

    // 删除行键盘监听器
    View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

        // A delete key-down with the caret inside or right at the end of a mention removes the
        // whole "@name" at once and consumes the event; anything else falls through to normal
        // editing.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                int selectIndex = mText.getSelectionStart();
                Editable editable = mText.getText();
                if (selectIndex > 0) {
                    ForegroundColorSpan[] spans = editable.getSpans(0, selectIndex, ForegroundColorSpan.class);
                    if (spans.length > 0) {
                        ForegroundColorSpan span = spans[spans.length - 1];
                        // With "@Li " and the span at 0..3, caret 3 (just after "i") gives 0 < 3
                        // and 3 >= 3, so the whole mention goes; caret 4 (after the space) fails 3
                        // >= 4 and only the space is deleted.
                        if (editable.getSpanStart(span) < selectIndex && editable.getSpanEnd(span) >= selectIndex) {
                            removeEdit(editable, span);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    };

    // *拍照
    Photo mPhoto = null;
    // 格式分类选框
    private PopupWindow popCategory = null;
    // 分类信息
    private CMQACategory cmqaCategory;
    // 获取图片工具
    private GetPictureUtils mGetPic = null;
    // 悬赏分数
    private DialogBotttomUtils mPopReward = null;
    /**
     * Shows the user's points inside the reward popup; filled each time the popup is shown.
     */
    private TextView txtView2 = null;
    /**
     * Reward values, loaded by the MyGridView constructor and read by both the adapter and the
     * grid click listener.
     */
    private String[] sArray = null;

    /**
     * Sets an empty arguments bundle so onCreate can read it; the train ID then reads as null and
     * the screen runs in general mode.
     */
    public static CMQAAskFragment newInstance() {
        CMQAAskFragment f = new CMQAAskFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    public static CMQAAskFragment newInstance(String trainID) {
        CMQAAskFragment f = new CMQAAskFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_TRAIN_ID, trainID);
        f.setArguments(args);
        return f;
    }

    public CMQAAskFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null for both factory methods, since each sets a bundle.
        mTrainID = getArguments().getString(ARGS_TRAIN_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ui_qaask, container, false);

        expertButton = (Button) rootView.findViewById(R.id.expert);
        expertButton.setOnClickListener(this);

        rewardButton = (Button) rootView.findViewById(R.id.reward);
        rewardButton.setOnClickListener(this);

        buttonquestion = (Button) rootView.findViewById(R.id.cateChoise);
        buttonquestion.setOnClickListener(this);

        // In train mode the category button and its separator lines are hidden, and the category
        // check on submit is skipped.
        if (!TextUtils.isEmpty(mTrainID)) {
            buttonquestion.setVisibility(View.GONE);
            rootView.findViewById(R.id.line1).setVisibility(View.GONE);
            rootView.findViewById(R.id.line2).setVisibility(View.GONE);
        }

        imageButtonPic = (SimpleDraweeView) rootView.findViewById(R.id.takepicture);
        imageButtonPic.setOnClickListener(this);
        // The placeholder icon doubles as the "add picture" control; updateImage swaps it for a
        // preview once a photo exists.
        imageButtonPic.setImageResource(R.drawable.but_getpic);

        btnDeleteImg = (ImageButton) rootView.findViewById(R.id.btnDelete);
        // Clearing mPhoto and calling updateImage restores the placeholder and hides this button
        // again.
        btnDeleteImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPhoto = null;
                updateImage();
            }
        });
        btnDeleteImg.setVisibility(View.GONE);

        anonymit = (CheckBox) rootView.findViewById(R.id.anonymity);

        mText = (EditText) rootView.findViewById(R.id.edit);
        edittext = (TextView) rootView.findViewById(R.id.edittext);
        // Initial counter reads 0 of 500 before any text arrives.
        edittext.setText(Html.fromHtml(getString(R.string.content_continue, 0, mAskmax)));
        mText.addTextChangedListener(mTextWatcher);
        mText.setOnKeyListener(mOnKeyListener);

        return rootView;
    }

    @Override
    @SuppressLint("InflateParams")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.qaask);
        setLeftBack();
        // Validates the form in order (category, empty text, length, reward against points) and
        // stops at the first failure with a toast; only a fully valid form is sent.
        setMenuOnClick(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String expertId = null;
                String sText = mText.getText().toString().trim();
                int isAnonymouse;
                if (!anonymit.isChecked()) {
                    isAnonymouse = 0;
                } else {
                    isAnonymouse = 1;
                }
                CMGlobal.HideIME(getActivity(), mText);
                if (TextUtils.isEmpty(mTrainID) && buttonquestion != null
                        && buttonquestion.getText().equals(getActivity().getString(R.string.qachoicecate))) {
                    toastShow(getString(R.string.qachoicecatenotice));
                } else if (sText.length() == 0) {
                    toastShow(getString(R.string.content_isempty));
                    mText.setFocusable(true);
                } else if (sText.length() > mAskmax) {
                    toastShow(getString(R.string.content_over));
                    mText.setFocusable(true);
                } else if (mValue > mMyValue) {
                    toastShow(R.string.wanttoomore);
                    mText.setFocusable(true);
                } else {

                    int i = 0;

                    // Joins the IDs with commas, no trailing comma: IDs "7" and "9" give "7,9"; an
                    // empty list leaves expertId null, which is sent as "".
                    for (i = 0; i < expertList.size(); i++) {
                        if (expertId == null) expertId = "";
                        if (i == expertList.size() - 1) {
                            expertId += expertList.get(i).expertId;
                        } else {
                            expertId += expertList.get(i).expertId + ",";
                        }
                    }

                    // Without a photo an empty string is sent as the picture path.
                    if (mPhoto == null) {
                        if (TextUtils.isEmpty(mTrainID)) {
                            mQaList.AskQuestion(mCategory, isAnonymouse, mValue, sText, "", expertId == null ? "" : expertId);
                        } else {
                            mQaList.AskQuestionByTrainID(mTrainID, isAnonymouse, mValue, sText, "", expertId == null ? "" : expertId);
                        }
                    } else {
                        String path = null;
                        // Photos with isSuch() set are sent from their own path; others are
                        // compressed first. If compression throws, the user is told and nothing
                        // is sent.
                        if (mPhoto.isSuch()) {
                            path = mPhoto.getPath();
                        } else {
                            try {
                                path = ImageCaptureManager.compressPhoto(mPhoto.getPath());
                            } catch (IOException e) {
                                e.printStackTrace();
                                toastShow(R.string.getpic_error);
                                return true;
                            }
                        }
                        if (TextUtils.isEmpty(mTrainID)) {
                            mQaList.AskQuestion(mCategory, isAnonymouse, mValue, sText, path, expertId == null ? "" : expertId);
                        } else {
                            mQaList.AskQuestionByTrainID(mTrainID, isAnonymouse, mValue, sText, path, expertId == null ? "" : expertId);
                        }
                    }
                    // The wait dialog is cancelable; cancelling stops a request still in flight
                    // and shows a cancelled message.
                    startWait(getString(R.string.committing), new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mQaList.IsRunning()) {
                                mQaList.Cancel();
                            }
                            toastShow(getString(R.string.commit_cancel, getString(R.string.qaask)));
                        }
                    });

                }
                return true;
            }

        });

        // Built here, before initExpertData can fill it from the draft.
        expertList = new ArrayList<CMQAAskFragment.ExpertBean>();

        mQaList = new CMQAList();
        // This fragment receives both callbacks; completion arrives in OnRequestFinish.
        mQaList.SetListener(this, this);

        cmqaCategory = CMQACategory.GetInstance();
        // 关联list刷新
        cmqaCategory.SetListener(new IMCommon.IMUpdateDataListener() {

            @Override
            public void OnUpdateDataProgress(int nPercent) {
            }

            @Override
            public void OnUpdateDataFinish(int Result) {
                // 防止Fragment被销毁后资源回收
                if (getView() != null) {
                    // 如果列表刷新 原popuwindow应该销毁
                    popCategory = null;
                    initExpertData();
                }
            }
        });
        // After 100 ms the soft keyboard is toggled from the Timer's own thread, then the timer is
        // cancelled so it runs only once.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) mText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        }, 100);
        // 更新分类信息
        if (!TextUtils.isEmpty(mTrainID) || cmqaCategory.size() != 0) {
            // 初始初始化使用保存的值
            initExpertData();
        } else {
            cmqaCategory.UpdateData();
        }
    }

    /**
     * Deletes the mention's characters and its span, and removes the tagged expert from
     * expertList.
     */
    private void removeEdit(Editable editable, ForegroundColorSpan span) {
        removeList((String) ((MyForegroundColorSpan) span).getTag());
        editable.delete(editable.getSpanStart(span), editable.getSpanEnd(span));
        editable.removeSpan(span);
    }

    /**
     * Keeps the characters but drops the span and the tagged expert, so the text no longer counts
     * as a mention.
     */
    private void removeSpan(Editable editable, ForegroundColorSpan span) {
        removeList((String) ((MyForegroundColorSpan) span).getTag());
        editable.removeSpan(span);
    }

    /**
     * Removes only the first bean whose ID matches; an unknown ID changes nothing.
     */
    private void removeList(String str) {
        if (expertList == null) return;
        int count = expertList.size();
        int i = 0;
        int position = -1;
        for (i = 0; i < count; i++) {
            ExpertBean bean = expertList.get(i);
            if (str.equals(bean.expertId)) {
                position = i;
                break;
            }
        }
        if (position >= 0) expertList.remove(position);
    }

    /**
     * Saves the draft only in general mode and only after it was loaded, so a pause before loading
     * cannot overwrite the stored draft with empty values.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!TextUtils.isEmpty(mTrainID)) return;
        // 保存的数据尚未读取时不覆盖
        if (share == null) return;
        int i = 0;
        String expertId = "";
        String expertName = "";
        String sText = mText.getText().toString().trim();
        for (i = 0; i < expertList.size(); i++) {
            if (i == expertList.size() - 1) {
                expertId += expertList.get(i).expertId;
                expertName += expertList.get(i).expertName;
            } else {
                expertId += expertList.get(i).expertId + ",";
                expertName += expertList.get(i).expertName + ",";
            }
            // Strips each mention from the saved text, since restore re-inserts mentions from the
            // ID and name lists: "@Li why?" is saved as " why?".
            sText = sText.replace("@" + expertList.get(i).expertName, "");
        }
        SharedPreferences.Editor editor = share.edit();
        editor.putString("expertId", expertId);
        editor.putString("expertName", expertName);
        editor.putString("text", sText);
        editor.putString("categoryId", mCategory);
        editor.apply();
    }

    /**
     * Restores the saved draft in general mode: re-creates mention spans and beans from the comma
     * lists, resolves the category, then appends the saved text after the mentions.
     */
    private void initExpertData() {
        if (!TextUtils.isEmpty(mTrainID)) return;
        if (share == null) {
            share = getActivity().getSharedPreferences("expertData", Context.MODE_PRIVATE);
        }
        String expertId = share.getString("expertId", "");
        String expertName = share.getString("expertName", "");
        String text = share.getString("text", "");
        mCategory = share.getString("categoryId", null);
        if (expertList == null) {
            expertList = new ArrayList<ExpertBean>();
        }
        int i = 0;
        // Both lists must be non-empty; IDs and names are split on commas and paired by index, so
        // "7,9" with "Li,Wu" gives Li as 7 and Wu as 9.
        if (!(expertId.equalsIgnoreCase("") || expertName.equalsIgnoreCase(""))) {
            String[] eNames = expertName.split(",");
            String[] eIds = expertId.split(",");
            for (i = 0; i < eNames.length; i++) {
                ExpertBean bean = new ExpertBean();
                bean.expertId = eIds[i];
                bean.expertName = eNames[i];
                expertList.add(bean);
                SpannableString ss = new SpannableString("@" + bean.expertName + " ");
                MyForegroundColorSpan span = new MyForegroundColorSpan(getActivity().getResources().getColor(R.color.theme_normal));
                span.setTag(bean.expertId);
                // The span covers "@name" but not the trailing space, which lets the key listener
                // tell the caret after the name from the caret after the space.
                ss.setSpan(span, 0, ss.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                Editable editable = mText.getEditableText();
                int selectedIndex = mText.getSelectionStart();
                if (selectedIndex < 0) {
                    editable.append(ss);
                } else {
                    editable.insert(selectedIndex, ss);
                }
            }

        }

        // A saved category is looked up by ID; if it is gone and the list is non-empty, the first
        // category is used, and with no saved ID the first category is also chosen.
        if (mCategory != null && mCategory.length() > 0) {
            int count = cmqaCategory.size();
            boolean exist = false;
            for (i = 0; i < count; i++) {
                CMQACategoryItem item = cmqaCategory.get(i);
                if (mCategory.equals(item.GetID())) {
                    buttonquestion.setText(item.GetTitle());
                    exist = true;
                    break;
                }
            }
            if (!exist && count > 0) {
                buttonquestion.setText(cmqaCategory.get(0).GetTitle());
                mCategory = cmqaCategory.get(0).GetID();
            }
        } else {
            if (cmqaCategory.size() > 0) {
                buttonquestion.setText(cmqaCategory.get(0).GetTitle());
                mCategory = cmqaCategory.get(0).GetID();
            }
        }

        // The saved text goes after any restored mentions, at the end of the field.
        text = text.trim();

        SpannableString spannableText = new SpannableString(text);

        mText.getEditableText().insert(mText.getEditableText().length(), spannableText);
    }

    /**
     * One mentioned expert; passed between screens as a Parcelable.
     */
    public static class ExpertBean implements Parcelable {

        public String expertName;
        public String expertId;

        public ExpertBean() {
        }

        @Override
        public String toString() {
            return "ExpertBean [userName=" + expertName + ", fullName=" + expertId + "]";
        }

        @Override
        public boolean equals(Object o) {
            // Two beans are equal when their expert IDs match, whatever the names; the duplicate
            // check in onFragmentResult relies on this.
            return (o instanceof ExpertBean) && ((ExpertBean) o).expertId.equals(expertId);
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Writes the name then the ID; createFromParcel reads in the same order, and both must
         * change together.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(expertName);
            dest.writeString(expertId);
        }

        public static final Parcelable.Creator<ExpertBean> CREATOR = new Parcelable.Creator<ExpertBean>() {

            public ExpertBean[] newArray(int size) {
                return new ExpertBean[size];
            }

            public ExpertBean createFromParcel(Parcel source) {
                ExpertBean bean = new ExpertBean();
                bean.expertName = source.readString();
                bean.expertId = source.readString();
                return bean;
            }
        };
    }

    /**
     * Drops the picture helper and stops any category load still running, so its finish listener
     * does not act on a torn-down view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mGetPic != null) {
            mGetPic = null;
        }
        if (cmqaCategory != null) {
            cmqaCategory.Cancel();
        }
    }

    /**
     * Handles results from the dialogs this screen starts; anything other than RESULT_OK is
     * ignored.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Result of the photo review dialog: the first returned photo is kept, and an empty or
        // missing list means it was deleted there.
        if (requestCode == 55) {
            List<Photo> pics = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
            if (pics != null && pics.size() > 0) {
                mPhoto = pics.get(0);
            } else {
                mPhoto = null;
            }
            updateImage();
        }
        // Result of the expert picker: the chosen expert arrives in a bundle under "name" and is
        // inserted as a mention at the caret.
        if (requestCode == 4) {
            Bundle bundle = data.getBundleExtra("name");
            String expertId = bundle.getString("expertId");// 专家userId
            String expertName = bundle.getString("expertName");// 专家名称
            ExpertBean bean = new ExpertBean();
            bean.expertId = expertId;
            bean.expertName = expertName;
            if (expertList == null) {
                expertList = new ArrayList<CMQAAskFragment.ExpertBean>();
            }
            int count = expertList.size();
            int i = 0;
            boolean exist = false;
            // Skips an expert already in the list (same ID), so picking the same person twice adds
            // no second mention.
            for (i = 0; i < count; i++) {
                ExpertBean b = expertList.get(i);
                if (b.equals(bean)) {
                    exist = true;
                }
            }
            if (!exist) {
                expertList.add(bean);
                SpannableString ss = new SpannableString("@" + bean.expertName + " ");
                MyForegroundColorSpan span = new MyForegroundColorSpan(getActivity().getResources().getColor(R.color.theme_normal));
                span.setTag(expertId);
                ss.setSpan(span, 0, ss.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                Editable editable = mText.getEditableText();
                int selectedIndex = mText.getSelectionStart();
                if (selectedIndex < 0) {
                    editable.append(ss);
                } else {
                    editable.insert(selectedIndex, ss);
                }
            }
        }
    }

    /**
     * Decodes a bitmap from bytes, with decode options when given; null bytes give null.
     */
    public Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
        if (bytes != null)
            if (opts != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            } else {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        return null;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns all bytes; both streams are
     * closed on success.
     */
    public byte[] readStream(InputStream inStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inStream.close();
        return data;

    }

    /**
     * Shows a 160x160 resized preview of the attached file and reveals the delete button, or the
     * placeholder without it when nothing is attached.
     */
    private void updateImage() {
        if (mPhoto != null) {
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse("file://" + mPhoto.getPath()))
                    .setResizeOptions(new ResizeOptions(160, 160)).setProgressiveRenderingEnabled(true)
                    .build();

            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
                    .setControllerListener(new CMChatFragment.MyControllerListener(imageButtonPic)).build();

            imageButtonPic.setController(controller);

            btnDeleteImg.setVisibility(View.VISIBLE);
        } else {
            imageButtonPic.setImageResource(R.drawable.but_getpic);
            btnDeleteImg.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the category dropdown once and reuses it; the category listener sets it back to null
     * so the next open rebuilds it from fresh data.
     */
    @SuppressLint("InflateParams")
    private void toggleCategory() {
        if (popCategory == null) {
            RecyclerView listView = (RecyclerView) LayoutInflater.from(getActivity()).inflate(R.layout.ui_qachoisecategory, null);
            final List<String> list = new ArrayList<String>();
            for (int i = 0; i < cmqaCategory.size(); i++) {
                list.add(cmqaCategory.get(i).GetTitle().toString().trim());
            }
            listView.setAdapter(new PopAdapterLeft(getActivity(), list, listView, new XRecyclerView.OnItemClickListener() {

                @Override
                public void onItemClick(View v, int position) {
                    String qaCategoryName = list.get(position);
                    buttonquestion.setText(qaCategoryName.toString().trim());
                    // The list was filled in the same order as cmqaCategory, so the clicked
                    // position is also the category index.
                    mCategory = cmqaCategory.get(position).GetID();
                    popCategory.dismiss();
                }
            }));
            // The dropdown matches the button's width.
            popCategory = new PopupWindow(listView, buttonquestion.getWidth(), -2);
            popCategory.setOutsideTouchable(true);
            popCategory.setFocusable(true);
            // A transparent background is set alongside the outside-touch setting.
            popCategory.setBackgroundDrawable(new ColorDrawable(0x00000000));
            popCategory.setSoftInputMode(3);
            // 设置隐藏触发
            popCategory.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // 空间选中状态重置
                    buttonquestion.setSelected(false);
                }

            });

        }
        popCategory.showAsDropDown(buttonquestion, 0, 10);
    }

    /**
     * Completion of the ask request; the wait dialog is closed first, and the rest runs only while
     * the view still exists.
     */
    @Override
    public void OnRequestFinish(int Result) {
        cancelWait();
        // 防止Fragment被销毁后资源回收
        if (getView() != null) {
            mText.setEnabled(true);
            // A result of 0 is success: points are refreshed since a reward may have been spent,
            // the caller is told, the form and saved draft are cleared and the screen closes.
            if (Result == 0) {
                // 悬赏分数所以更新个人信息
                CMMyInfo.GetInstance().UpdateData();
                // 使列表更新数据
                ((BaseActivity) getActivity()).setFragmentResult(BaseActivity.RESULT_OK);
                toastShow(R.string.commit_success);
                mText.getEditableText().clear();
                expertList.clear();
                if (share != null) {
                    share.edit().clear().apply();
                }
                finish();
            }
            // Called for every result, success included.
            showCallbackMsg(Result);
        }
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    @Override
    public void OnUpdateDataFinish(int Result) {
    }

    /**
     * Handles the picture, category, expert and reward buttons; the picture helper is created on
     * first click.
     */
    @Override
    @SuppressLint("InflateParams")
    public void onClick(View v) {
        if (mGetPic == null) {
            mGetPic = new GetPictureUtils(getActivity(), this);
        }
        switch (v.getId()) {
        case R.id.takepicture:
            // With no photo the album picker opens; with one, a review dialog allowing deletion
            // opens and reports back under request 55.
            if (mPhoto == null) {
                mGetPic.getPicWithAlbum(false);
            } else {
                ArrayList<Photo> photos = new ArrayList<Photo>();
                photos.add(mPhoto);
                BaseFragment fragment = ImagePagerFragment.newInstance(photos, 0, ImagePagerFragment.FLAG_REVIEW_DELETE);
                ((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 55, this);
            }
            break;
        case R.id.cateChoise:// 分类
            buttonquestion.setSelected(true);
            toggleCategory();
            break;
        // Opens the contacts picker in general mode or the train member list in train mode; the
        // choice returns under request 4.
        case R.id.expert:
            BaseFragment expertFragment = null;
            if (TextUtils.isEmpty(mTrainID)) {
                expertFragment = CMContactsFragment.newInstance(new Bundle(), 1);
            } else {
                expertFragment = CMMyTrainMemberFragment.newInstanceExpert(mTrainID);
            }
            ((BaseActivity) getActivity()).startDialogFragmentForResult(expertFragment, 4, this);
            break;
        // The reward popup and its grid are built once; the points snapshot and its label are
        // refreshed on every open.
        case R.id.reward:
            if (mPopReward == null) {

                View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_qa, null);

                mPopReward = new DialogBotttomUtils(getActivity(), view);

                txtView2 = (TextView) view.findViewById(R.id.math);

                GridView gridView = (GridView) view.findViewById(R.id.qagridview);

                MyGridView myGridView = new MyGridView();

                gridView.setAdapter(myGridView);
                gridView.setSelector(new ColorDrawable(0));
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each grid item is parsed as a whole number when tapped.
                        int value = Integer.parseInt(sArray[position]);

                        // A value above the points snapshot is refused: with 20 points, picking 50
                        // shows a toast and leaves the reward unchanged.
                        if (value > mMyValue) {
                            toastShow(R.string.wanttoomore);
                            mPopReward.dismiss();
                        } else {
                            // Tapping a new value selects it; tapping the current one again clears
                            // the reward to 0 and restores the button's default text.
                            if (mValue != value) {
                                mValue = value;
                                rewardButton.setText(String.valueOf(mValue));
                                rewardButton.setSelected(true);
                            } else {
                                mValue = 0;
                                rewardButton.setText(getString(R.string.wantedvalue));
                                rewardButton.setSelected(false);
                            }
                            mPopReward.dismiss();
                            ((MyGridView) parent.getAdapter()).notifyDataSetChanged();
                        }
                    }

                });
            }
            mMyValue = CMMyInfo.GetInstance().GetIntegral();
            txtView2.setText(Html.fromHtml(getString(R.string.myvalue, mMyValue)));
            mPopReward.show();
            break;
        }
    }

    /**
     * Grid adapter for the reward values; the cell equal to mValue is drawn selected.
     */
    public class MyGridView extends BaseAdapter {

        public String value = null;

        public MyGridView() {
            // Fills the fragment's sArray, which the click listener reads as well.
            sArray = getResources().getStringArray(R.array.qavalues);
        }

        @Override
        public int getCount() {
            return sArray.length;
        }

        @Override
        public Object getItem(int position) {
            return sArray[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentHolder holder = null;
            if (convertView == null) {
                holder = new ContentHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.li_qascore, parent, false);
                holder.textView = (TextView) convertView.findViewById(R.id.gridTextview);
                convertView.setTag(holder);
            } else {
                holder = (ContentHolder) convertView.getTag();
            }

            String rewardScore = getItem(position).toString().trim();

            // Highlights the cell whose value equals the current reward, so 0 highlights nothing
            // unless 0 is one of the values.
            if (mValue == Integer.parseInt(sArray[position])) {
                holder.textView.setSelected(true);
            } else {
                holder.textView.setSelected(false);
            }
            holder.textView.setText(String.valueOf(rewardScore));

            return convertView;
        }

        class ContentHolder {
            TextView textView;
        }
    }

    /**
     * Picture helper callback: stores the chosen photo and refreshes the preview.
     */
    @Override
    public void selectPicFinish(int code, Photo photo) {
        mPhoto = photo;
        updateImage();
    }

}
