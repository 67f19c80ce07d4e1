/*
 * Shows and sends messages for a one-to-one or group conversation held in a CMChat taken from
 * CMChatList. The static factories put mode, recipient or room, a title-bar flag and an optional
 * trainId into the arguments. onActivityCreated reads them, binds the chat, registers this
 * fragment as its message and page-up listener, and wires the input bar, face panel and picture
 * picker. Loading may finish later through onChatLoaded, and onMessageChanged and pageUpFinish
 * refresh the nested MyListAdapter, which reads rows straight from the same CMChat. onPause stores
 * the unsent draft and saves the chat; onDestroy drops a chat from CMChatList when it has no items
 * and no draft.
 */
package com.soldenor.mlplayer.hudong;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMCourseInfoFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMQDetailFragment;
import com.soldenor.mlplayer.CMWmlFragment;
import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.photopicker.fragment.ImagePagerFragment;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.GetPictureUtils;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Listens to four sources: message changes from the chat, page-up results from the chat, the
 * result of the group-info dialog fragment, and the picture picker.
 */
public class CMChatFragment extends BaseFragment implements CMChat.IMChatListener, BaseActivity.OnFragmentResultListener, GetPictureUtils.OnSelectPicFinishListener, CMChat.IMPageUpListener {
    View titlelayout;
    private int mode = 0;       //0,点对点，１群组
    /**
     * Shared with the adapter, which keeps its own reference from construction; resending a failed
     * message goes through this field instead, so it must stay set while rows are shown.
     */
    CMChat mChat = null;
    MyListAdapter mAdapter = null;
    XRecyclerView mListView = null;
    LinearLayout layout = null;
    LinearLayout faceLayout = null;
    private RoomInfoWrap infoWrap;
    /**
     * 1 hides the title bar; only the factories that take a flag argument store 1.
     */
    private int mflag = 0;
    /**
     * Set once a pending share has been sent in onChatLoaded, and cleared when onMessageChanged
     * sees that share confirmed as sent by me.
     */
    boolean isShare = false;
    /**
     * Created on the first tap of the add button and reused; the picked photo comes back through
     * selectPicFinish.
     */
    private GetPictureUtils mGetPic = null;

    EditText mEditText;
    Button mBtnCmt;
    ImageButton mAdd, mFace;

    public CMChatFragment() {
    }

    /**
     * Builds a chat with its own title bar (mflag 0). Mode 0 stores only the recipient and ignores
     * roomid; mode 1 stores only the room wrapper and ignores to; any other mode stores neither.
     */
    public static CMChatFragment newInstance(int mode, String to, RoomInfoWrap roomid) {
        CMChatFragment f = new CMChatFragment();
        Bundle b = new Bundle();
        b.putInt("mflag", 0);
        b.putInt("mode", mode);
        if (mode == 0) {
            b.putString("to", to);
        } else if (mode == 1) {
            b.putParcelable("infoWrap", roomid);
        }
        f.setArguments(b);
        return f;
    }

    /**
     * Same as the first factory except mflag is 1, which hides the title bar; the value of flag is
     * never read, so only the choice of this overload matters.
     */
    public static CMChatFragment newInstance(int mode, String to, RoomInfoWrap roomid, int flag) {
        CMChatFragment f = new CMChatFragment();
        Bundle b = new Bundle();
        b.putInt("mflag", 1);
        b.putInt("mode", mode);
        if (mode == 0) {
            b.putString("to", to);
        } else if (mode == 1) {
            b.putParcelable("infoWrap", roomid);
        }
        f.setArguments(b);
        return f;
    }

    /**
     * Also stores trainId, which onActivityCreated copies onto the group chat only in mode 1 and
     * only when it is non-empty.
     */
    public static CMChatFragment newInstance(int mode, String to, RoomInfoWrap roomid, int flag, String trainId) {
        CMChatFragment f = new CMChatFragment();
        Bundle b = new Bundle();
        b.putInt("mflag", 1);
        b.putInt("mode", mode);
        b.putString("trainId", trainId);
        if (mode == 0) {
            b.putString("to", to);
        } else if (mode == 1) {
            b.putParcelable("infoWrap", roomid);
        }
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_chatmessage, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLeftBack();

        // A missing "mode" reads as 0, the one-to-one case, because getInt defaults to 0.
        mode = getArguments().getInt("mode");
        mflag = getArguments().getInt("mflag", 0);
        if (mode == 0) {
            // The recipient is loaded or created from the local database, and the chat is looked
            // up or created by that user's jid, so reopening the same person reuses the same chat
            // object.
            CMUser user = CMUser.getOrCreateFromDB(getArguments().getString("to"));
            mChat = CMChatList.getInstance().getOrCreateChat(user.jid);
            mChat.addChatListener(this);
            setTitle(Utils.splitFromFullname(user.name));
            setMenu(R.menu.menu_personinfo);
        } else if (mode == 1) {
            infoWrap = (RoomInfoWrap) getArguments().getParcelable("infoWrap");
            mChat = CMChatList.getInstance().getGroupChat(infoWrap);
            mChat.addChatListener(this);

            //the trainId may be null,in that case,use old trainId
            String trainId = getArguments().getString("trainId");
            if (trainId != null && trainId.length() > 0) {
                mChat.trainId = trainId;
            }
            setMenu(R.menu.menu_groupinfo);
            setTitle(infoWrap.getRoomName());
        }
        mChat.setmPageUpListener(this);
        // In mode 0 the menu opens the person's info page unless offline; in mode 1 it opens group
        // info as a dialog fragment with request code 0, whose result arrives in onFragmentResult.
        setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (mode == 0) {
                    CMGeneral gl = new CMGeneral();
                    if (gl.IsOffline()) {
                        toastShow(R.string.networkerr);
                    } else {
                        BaseFragment baseFragment = CMPersonInfoFragment.newInstance(getArguments().getString("to"), true);
                        ((BaseActivity) getActivity()).PushFragmentToDetails(baseFragment);
                    }
                } else if (mode == 1) {
                    CMGroupInfoFragment gcf = CMGroupInfoFragment.newInstance(infoWrap.getRoomID());
                    ((BaseActivity) getActivity()).startDialogFragmentForResult(gcf, 0, CMChatFragment.this);
                }
                return true;
            }
        });

        titlelayout = getView().findViewById(R.id.titlebar);
        if (mflag == 1) {
            titlelayout.setVisibility(View.GONE);
        }
        mListView = (XRecyclerView) getView().findViewById(R.id.list);
        mListView.setShowEmpty(false);
        mListView.setEnableAnim(false);

        layout = (LinearLayout) getView().findViewById(R.id.commitrepaly);
        layout.setVisibility(View.VISIBLE);

        mFace = (ImageButton) getView().findViewById(R.id.face);
        mEditText = (EditText) getView().findViewById(R.id.edit);
        faceLayout = (LinearLayout) getView().findViewById(R.id.faceLayout);
        // Links the face panel, edit text and face button; every path that sends a message or
        // returns from a picker later hides the panel's children again.
        FaceUtils.getInstance(getActivity()).registFace(getActivity(), faceLayout, mEditText, mFace, 1);

        mAdd = (ImageButton) getView().findViewById(R.id.add);
        mAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGetPic == null) {
                    mGetPic = new GetPictureUtils(getActivity(), CMChatFragment.this);
                }
                mGetPic.getPicWithAlbum(false);
            }
        });

        // Keeps the send button enabled only while the text is non-empty. The watcher uses
        // mBtnCmt, assigned below; it only runs on later edits, such as the draft restored in
        // onChatLoaded.
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mBtnCmt.setEnabled(false);
                } else {
                    mBtnCmt.setEnabled(true);
                }

            }
        });

        mBtnCmt = (Button) getView().findViewById(R.id.replaycomit);
        mBtnCmt.setEnabled(false);

        mBtnCmt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMsg();
            }
        });

        // The adapter is also the list's pull listener, so pulling down calls onRefresh, which
        // asks the chat for older messages.
        mAdapter = new MyListAdapter(this, mChat);
        mListView.setAdapter(mAdapter);
        mListView.setmIXListViewListener(mAdapter);
        mListView.removeItemDecoration();
        // Runs last because onChatLoaded may run synchronously from here and needs the adapter,
        // list and edit text already set up.
        loadChat();
    }

    /**
     * Hides the keyboard first. Empty text only shows a toast. The listener is added again before
     * sending so replies reach this fragment. The input is cleared only when SendTextMessage
     * returns true, so a failed send keeps the text for another try.
     */
    private void sendMsg() {
        CMGlobal.HideIME(getActivity(), mEditText);

        if (mEditText.getText().toString().length() == 0) {
            toastShow(R.string.content_isempty);
        } else {
            mChat.addChatListener(this);
            if (mChat.SendTextMessage(mEditText.getText().toString())) {
                mEditText.setText("");
                mAdapter.notifyDataSetChanged();
                for (int i = 0; i < faceLayout.getChildCount(); i++) {
                    faceLayout.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A true result from Load means loading is still pending: the wait indicator shows until
     * onChatLoaded runs. False means the data is ready, so onChatLoaded runs at once.
     */
    private void loadChat() {
        if (mChat.Load())
            startWait();
        else
            onChatLoaded();
    }


    /**
     * The draft is written even when empty, so clearing the input also clears the stored draft. A
     * group chat with a non-empty draft is added to CMChatList, presumably so it appears in the
     * chat list.
     */
    @Override
    public void onPause() {
        String str = mEditText.getText().toString();
        if (mChat != null) {
            mChat.preparedMsg = str;
            mChat.Save(false);
            // Paired with setFlag(true) in onResume, so the chat knows whether this screen is in
            // the foreground.
            mChat.setFlag(false);
            if (mChat.isGroupChat() && str!=null && !str.equals("")) {
                CMChatList.getInstance().add(mChat);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        mChat.setFlag(true);
        super.onResume();
    }

    /**
     * Detaching the adapter stops the list from holding rows bound to this fragment after its view
     * is gone.
     */
    @Override
    public void onDestroyView() {
        if (mGetPic != null)
            mGetPic = null;
        if (mListView != null) {
            mListView.setAdapter(null);
            mListView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A chat with no messages and no draft is removed from CMChatList so opening and closing
        // an empty chat leaves no entry. The listener is removed so the chat stops calling into
        // this destroyed fragment.
        if (mChat != null) {
            if (mChat.GetItemCount() == 0 && (mChat.preparedMsg == null || mChat.preparedMsg.equals("")))
                CMChatList.getInstance().remove(mChat);
            mChat.removeChatListener(this);
            mChat = null;
        }
        if (mAdapter != null)
            mAdapter = null;
    }

    @Override
    public void onChatLoaded() {
        // The chat may report after the view is destroyed; without this check the view lookups
        // below would fail.
        if (getView() == null)
            return;

        cancelWait();
        // Restores the saved draft with face spans applied, so emoticon codes show as images.
        if (mChat.preparedMsg != null) {
            mEditText.setText(FaceUtils.getInstance(getActivity()).addSpan(getActivity(), mChat.preparedMsg));
        }

        // A "content" argument is a pending share. Only it is removed, so a later onChatLoaded
        // does not send it again and mode, recipient and room stay; isShare lets
        // onMessageChanged close the page once it is sent.
        if (getArguments().containsKey("content")) {
            mChat.SendShareMessage(getArguments());
            getArguments().remove("content");
            isShare = true;
        }

        mAdapter.notifyDataSetChanged();
        scrollMyListViewToBottom();
    }

    /**
     * Posted so it runs after the list has laid out the new rows; the runnable checks mListView
     * again because onDestroyView may clear it in between. With 25 rows it scrolls to position 24.
     */
    private void scrollMyListViewToBottom() {
        if (mListView != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // Select the last row so it will scroll into view...
                    if (mListView != null && mAdapter.getItemCount() > 0) {
                        mListView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                    }
                }
            });
        }
    }

    @Override
    public void onMessageChanged(CMChat.MsgType type, List<CMMessage> msgs) {
        if (getView() == null)
            return;

        cancelWait();
        // Both leaving the group and a missing group show a dialog that cannot be cancelled, and
        // whose OK button closes the page, so the user cannot stay in a dead group chat.
        if (type != null && type.equals(CMChat.MsgType.BeLeave)) {
            DialogUtils.createAlertDialog(getActivity()).setMessage(R.string.chat_group_beleave).setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setCancelable(false).create().show();
        } else if (type != null && type.equals(CMChat.MsgType.NotExist)) {
            DialogUtils.createAlertDialog(getActivity()).setMessage(R.string.chat_group_notexist).setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setCancelable(false).create().show();
        } else {
            if (msgs != null) {
                for (CMMessage msg : msgs) {
                    // a shared item sent successfully by me closes the page
                    if ((msg.share != null || msg.shareQA != null) && msg.isSend == 2 && msg.who.equals(mChat.me) && isShare) {
                        toastShow(R.string.share_success);
                        isShare = false;
                        finish();
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();
        }

    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && mode == 1) {
                Intent intent = new Intent();
                intent.putExtra("groupId", infoWrap.getRoomID());
                ((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK, intent);
                finish();
            }
            for (int i = 0; i < faceLayout.getChildCount(); i++) {
                faceLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }

        // A cancelled result that carries data may hold a new room name, which then replaces the
        // title.
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            String title = data.getStringExtra("roomName");
            if (title != null) {
                setTitle(title);
            }
        }
    }

    @Override
    public void selectPicFinish(int code, Photo photo) {
        for (int i = 0; i < faceLayout.getChildCount(); i++) {
            faceLayout.getChildAt(i).setVisibility(View.GONE);
        }
        mChat.SendPicMessage(code, photo);
    }

    @Override
    public void pageUpFinish(int Result) {
        if (getView() == null)
            return;

        mListView.finishLoad(Result);
        if (Result != -1 && Result < 10)
            mListView.setRefreshEnable(false);
        mAdapter.notifyItemRangeInserted(0, Result);
    }

    /**
     * Once the final image is known, sets the view's aspect ratio to width over height, so an 800
     * by 600 image gets 1.333 and the bubble fits the picture.
     */
    public static class MyControllerListener extends BaseControllerListener<ImageInfo> {

        SimpleDraweeView mView = null;

        public MyControllerListener(SimpleDraweeView view) {
            mView = view;
        }

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            super.onFinalImageSet(id, imageInfo, animatable);
            mView.setAspectRatio(imageInfo.getWidth() * 1.0f / imageInfo.getHeight());
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            super.onFailure(id, throwable);
        }
    }

    /**
     * Reads rows live from the chat on every call, with no copy, so callers must notify it after
     * the chat changes. View type depends on whether the sender is me.
     */
    public class MyListAdapter extends RecyclerView.Adapter<MyListAdapter.ContentHolder> implements XRecyclerView.IXListViewListener {
        public static final int ITEM_TYPE_OTHER = 1;
        public static final int ITEM_TYPE_ME = 2;
        /**
         * 180000 ms, three minutes: the largest gap between two neighbouring messages that still
         * hides the later one's time header.
         */
        private static final long subTime = 180 * 1000;

        private CMChat mChat = null;
        CMBrowser mBrowser;

        public MyListAdapter(Fragment f, CMChat chat) {
            mChat = chat;
        }

        @Override
        public int getItemCount() {
            return mChat.GetItemCount();
        }

        public Object getItem(int position) {
            return mChat.GetItem(position);
        }

        @Override
        public ContentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            switch (viewType) {
                case ITEM_TYPE_OTHER:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_chatother, parent, false);
                    break;
                case ITEM_TYPE_ME:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_chatmy, parent, false);
                    break;
            }
            return new ContentHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(final ContentHolder holder, int position) {
            // Replaces the message's sender with the cached user from CMUserList when one exists,
            // so the name and portrait shown are the latest known.
            final CMMessage item = (CMMessage) getItem(position);
            final CMUser user = CMUserList.getInstance().getItem(item.who.jid);
            if (user != null) {
                item.who = user;
            }
            // For other people's messages, a group chat shows the name and makes the avatar open
            // that person's info; a one-to-one chat hides the name and makes the avatar
            // unclickable.
            if (!item.who.jid.equalsIgnoreCase(XmppConnection.getInstance().getMe())) {
                if (mChat.isGroupChat()) {
                    holder.name.setVisibility(View.VISIBLE);
                    holder.headImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CMPersonInfoFragment f = CMPersonInfoFragment.newInstance(item.who.jid, false);
                            ((BaseActivity) holder.itemView.getContext()).PushFragmentToDetails(f);
                        }
                    });
                } else {
                    holder.name.setVisibility(View.GONE);
                    holder.headImg.setClickable(false);
                }
            }
            holder.name.setText(Utils.cutFromFullName(item.who.name)[0]);

            // Holders are recycled, so the title is reset to single-line on every bind before a
            // course share relaxes it to three lines.
            holder.shareTitle.setSingleLine(true);
            // Branches in order: course share, question share, picture, then plain text. Each
            // branch sets the visibility of all three content views and the bubble's click
            // handling, because a recycled holder keeps the previous row's state.
            if (item.share != null) {
                holder.chatLayout.setEnabled(true);
                holder.chatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //跳转到课程
                        if (item.share.model == 0) {
                            // Model 0 opens the course info page; any other model opens a web page
                            // fragment that clears the detail stack first.
                            CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-1, item.share.sid, item.share.model);
                            CMGlobal.getInstance().mBrowserUIData.item = null;
                            ((BaseActivity) holder.itemView.getContext()).PushFragmentToDetails(fragment);
                        } else {
                            CMWmlFragment fragment = CMWmlFragment.newInstance(item.share.sid, null, null, "course");
                            ((BaseActivity) holder.itemView.getContext()).PushFragmentToDetailsWithPopAll(fragment);
                        }
                    }
                });

                holder.imageMsg.setVisibility(View.GONE);
                holder.textMsg.setVisibility(View.GONE);
                holder.shareLayout.setVisibility(View.VISIBLE);
                holder.shareTitle.setText(item.share.title);
                holder.shareDesc.setText("");
                holder.shareTitle.setSingleLine(false);
                holder.shareTitle.setMaxLines(3);
                holder.shareImage.setImageURI(Uri.parse(item.share.image), getActivity());
            } else if (item.shareQA != null) {
                holder.chatLayout.setEnabled(true);
                holder.chatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the shared question item before opening the question, as the
                        // course branch does for the browser item.
                        CMGlobal.getInstance().mQaUIData.item = null;
                        BaseFragment fragment = CMQDetailFragment.newInstance(item.shareQA.qaid);
                        ((BaseActivity) holder.itemView.getContext()).PushFragmentToDetails(fragment);
                    }
                });

                holder.imageMsg.setVisibility(View.GONE);
                holder.textMsg.setVisibility(View.GONE);
                holder.shareLayout.setVisibility(View.VISIBLE);
                holder.shareTitle.setText(String.format(holder.itemView.getContext().getString(R.string.questioner), item.shareQA.questioner));
                holder.shareTitle.setSingleLine(true);
                holder.shareDesc.setText(item.shareQA.question);
                holder.shareImage.setImageURI(Uri.parse("res://com.soldenor.ulp/" + R.drawable.live_icon_qa), getActivity());
            } else if (item.send != null) {
                holder.chatLayout.setEnabled(true);
                holder.chatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The stored url may be a JSON form of a Photo; otherwise a Photo is built
                        // from url and thumbUrl with a random id, so the preview always has one
                        // image.
                        ArrayList<Photo> photos = new ArrayList<>();
                        Photo photo = Photo.getPhotoFromJson(item.send.url);
                        if (photo == null) {
                            photo = new Photo(UUID.randomUUID().hashCode(), item.send.url, item.send.thumbUrl, true);
                        }
                        photos.add(photo);

                        BaseFragment fragment = ImagePagerFragment.newInstance(photos, 0, ImagePagerFragment.FLAG_REVIEW);
                        ((BaseActivity) holder.itemView.getContext()).PushFragmentToDetails(fragment);
                    }
                });

                holder.imageMsg.setVisibility(View.VISIBLE);
                holder.textMsg.setVisibility(View.GONE);
                holder.shareLayout.setVisibility(View.GONE);

                // Square until the image loads; MyControllerListener then sets the real ratio.
                holder.imageMsg.setAspectRatio(1);
                Photo photo = Photo.getPhotoFromJson(item.send.thumbUrl);
                String path = item.send.thumbUrl;
                if (photo != null) {
                    path = photo.getPath();
                }
                Uri uri;
                if (path.startsWith("http")) {
                    uri = Uri.parse(path);
                } else {
                    uri = Uri.parse("file://" + path);
                }
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setProgressiveRenderingEnabled(true)
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setAutoPlayAnimations(true)
                        .setControllerListener(new MyControllerListener(holder.imageMsg))
                        .build();
                holder.imageMsg.setController(controller);
            } else {
                // Plain text bubbles take no clicks, which also clears a listener left from a
                // recycled row.
                holder.chatLayout.setEnabled(false);
                holder.chatLayout.setOnClickListener(null);

                holder.imageMsg.setVisibility(View.GONE);
                holder.textMsg.setVisibility(View.VISIBLE);
                holder.shareLayout.setVisibility(View.GONE);

                // A null or empty body shows empty text instead of keeping the recycled row's
                // text.
                if (item.body != null && !item.body.equals("")) {
                    holder.textMsg.setText(FaceUtils.getInstance(holder.itemView.getContext()).addSpan(holder.itemView.getContext(), item.body));
                } else {
                    holder.textMsg.setText("");
                }
            }
            holder.headImg.setImageURI(Uri.parse(item.who.portrait));

            // Decided after the branches have set the text: course shares set it to "" and so
            // always hide it, and question shares show it when the question is non-empty.
            if (holder.shareDesc.length() == 0) {
                holder.shareDesc.setVisibility(View.GONE);
            } else {
                holder.shareDesc.setVisibility(View.VISIBLE);
            }

            // Only layouts that contain the send-state views have them; where the lookup returned
            // null the send state is not shown.
            if (holder.imgError != null) {
                // 0: send failed, 1: sending
                if (item.isSend == 0) {
                    holder.imgError.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.GONE);
                    holder.chatLayout.setEnabled(true);
                    holder.chatLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogUtils.createAlertDialog(view.getContext()).setMessage(R.string.msg_send_again)
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            CMChatFragment.this.mChat.resendMessage(item);
                                            notifyDataSetChanged();
                                            dialogInterface.dismiss();
                                        }
                                    }).create().show();
                        }
                    });
                } else if (item.isSend == 1) {
                    holder.imgError.setVisibility(View.GONE);
                    holder.loading.setVisibility(View.VISIBLE);
                } else {
                    holder.imgError.setVisibility(View.GONE);
                    holder.loading.setVisibility(View.GONE);
                }
            }

            // The first row shows its time whenever it has one. A later row shows it when the
            // previous row has no time or the gap is at least three minutes: a gap of 179000 ms
            // hides it, 180000 ms shows it. The text is set even when hidden.
            if (position == 0) {
                if (item.timestamp != null) {
                    holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText(Utils.showTimeCompareNow(item.timestamp, holder.itemView.getContext()));
                } else
                    holder.time.setVisibility(View.GONE);
            } else {
                CMMessage prev = (CMMessage) getItem(position - 1);
                if (item.timestamp != null) {
                    if (prev.timestamp != null) {
                        long time = item.timestamp.getTime();
                        long prevTime = prev.timestamp.getTime();
                        if (Math.abs(time - prevTime) >= subTime) {
                            holder.time.setVisibility(View.VISIBLE);
                        } else {
                            holder.time.setVisibility(View.GONE);
                        }
                    } else
                        holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText(Utils.showTimeCompareNow(item.timestamp, holder.itemView.getContext()));
                } else
                    holder.time.setVisibility(View.GONE);
            }
        }

        /**
         * Uses the same case-insensitive comparison with my jid as onBindViewHolder, so the layout
         * chosen matches the name and avatar handling.
         */
        @Override
        public int getItemViewType(int position) {
            CMMessage item = (CMMessage) getItem(position);
            return item.who.jid.equalsIgnoreCase(XmppConnection.getInstance().getMe()) ? ITEM_TYPE_ME : ITEM_TYPE_OTHER;
        }

        @Override
        public void onRefresh() {
            mChat.pageUp();
        }

        @Override
        public void onLoadMore() {

        }

        /**
         * Reports nothing more at the bottom; history only grows at the top through onRefresh.
         */
        @Override
        public boolean hasMore() {
            return false;
        }

        /**
         * Looks up the views of either row layout; a lookup that finds no view leaves null, and
         * onBindViewHolder checks the send-state views for that.
         */
        public class ContentHolder extends XRecyclerView.ViewHolder {
            TextView time;
            SimpleDraweeView headImg;
            TextView name;
            FrameLayout chatLayout;
            SimpleDraweeView imageMsg;
            TextView textMsg;
            LinearLayout shareLayout;
            SimpleDraweeView shareImage;
            TextView shareTitle, shareDesc;
            ImageView imgError;
            ProgressBar loading;

            public ContentHolder(View itemView, int itemType) {
                super(itemView);
                time = (TextView) itemView.findViewById(R.id.time);
                headImg = (SimpleDraweeView) itemView.findViewById(R.id.headImg);
                name = (TextView) itemView.findViewById(R.id.name);
                chatLayout = (FrameLayout) itemView.findViewById(R.id.chat);
                imageMsg = (SimpleDraweeView) itemView.findViewById(R.id.imageMsg);
                textMsg = (TextView) itemView.findViewById(R.id.textMsg);

                shareLayout = (LinearLayout) itemView.findViewById(R.id.shareLayout);
                shareImage = (SimpleDraweeView) itemView.findViewById(R.id.shareImage);
                shareTitle = (TextView) itemView.findViewById(R.id.shareTitle);
                shareDesc = (TextView) itemView.findViewById(R.id.shareDesc);

                imgError = (ImageView) itemView.findViewById(R.id.imgSendError);
                loading = (ProgressBar) itemView.findViewById(R.id.sending);
            }
        }
    }
}
