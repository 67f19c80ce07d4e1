/*
 * Shows the details of one chat group, whose room ID comes in the fragment arguments, and lets the
 * user join or apply to it, edit it, see its members, leave it or dissolve it. onActivityCreated
 * creates a TGroupInfoItem and asks it for the group's details. The answer arrives in
 * OnUpdateDataFinish, and initView then rebuilds the RecyclerView rows according to the value of
 * GetIsOccupant. Row clicks open child dialog fragments with request codes 0 to 3, and their
 * results come back through onFragmentResult, which reloads the details. Join, apply, exit and
 * dissolve each use their own TGroupInfoItem and listener, and an avatar change flows from
 * GetPictureUtils to selectPicFinish to imageUpload.
 */
package com.soldenor.mlplayer.hudong;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.photopicker.utils.ImageCaptureManager;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.GetPictureUtils;
import com.soldenor.zyhy.R;

import java.io.IOException;

/**
 * The fragment takes four callback roles: detail loading, child fragment results, simple request
 * results and picture selection.
 */
public class CMGroupInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, BaseActivity.OnFragmentResultListener, IMCommon.IMSimpleResultListener, GetPictureUtils.OnSelectPicFinishListener {

    private RecyclerView mList = null;
    private CMPersonInfoFragment.ContactItemAdapter mAdapter = null;
    /**
     * Holds the group's detail data for this screen. Nearly every listener below reads it, and it
     * becomes null after onDestroy.
     */
    private TGroupInfoItem infoItem;
    private GetPictureUtils mGetPic = null; // 获取图片的工具类

    /**
     * The room ID is stored under "roomID" and read again in onActivityCreated. A fragment built
     * any other way has no arguments, and getArguments().getString would throw there.
     */
    public static CMGroupInfoFragment newInstance(String roomID) {
        CMGroupInfoFragment f = new CMGroupInfoFragment();
        Bundle b = new Bundle();
        b.putString("roomID", roomID);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_groupinfo, container, false);
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        setTitle(R.string.groupinfo);
        setLeftBack();

        infoItem = new TGroupInfoItem();
        // The fragment is passed as both listeners, so detail loads report to OnUpdateDataFinish
        // on this fragment.
        infoItem.SetListener(this, this);
        infoItem.SetID(getArguments().getString("roomID"));

        mList = (RecyclerView) getView().findViewById(R.id.list);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getActivity(), 1, true, true);
        mList.addItemDecoration(dividerItemDecoration);
        mList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        mAdapter = new CMPersonInfoFragment.ContactItemAdapter();
        mList.setAdapter(mAdapter);

        // Starts the first detail fetch once the list and adapter exist, because initView writes
        // into mAdapter.
        onLoad();
    }

    /**
     * Calls initView and startWait only when RequestDetailInfo returns true, meaning the request
     * was issued. initView runs at once so any data the item already holds is shown while the wait
     * indicator is up.
     */
    public void onLoad() {
        if (infoItem.RequestDetailInfo()) {
            initView();
            startWait();
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the fragment from infoItem so that a late answer does not call back into a
        // destroyed fragment.
        if (infoItem != null) {
            infoItem.SetListener(null, null);
            infoItem = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // 释放获取图片的工具类引用
        if (mGetPic != null) {
            // imageSelect creates a new instance on next use, bound to the activity current at
            // that time.
            mGetPic = null;
        }
        super.onDestroyView();
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    /**
     * Callback for the detail request started in onLoad. The getView() check skips all UI work
     * when the view is already gone.
     */
    @Override
    public void OnUpdateDataFinish(int Result) {
        if (getView() != null) {
            cancelWait();
            // Only a zero result counts as success: the list is rebuilt, the group is added to the
            // chat list, and its name is handed back to the host activity.
            if (Result == 0) {
                initView();

                CMChatList.getInstance().addGroupChat(infoItem);

                Intent intent = new Intent();
                // The caller gets the loaded group name under the "roomName" extra.
                intent.putExtra("roomName", infoItem.GetName());
                ((BaseActivity) getActivity()).setResult(0, intent);
            } else if (Result == 4) {
                // Result 4 puts the group-not-exist text into toastStr before showCallbackMsg
                // reports the same code.
                toastStr = getString(R.string.group_notexist);
            }

            showCallbackMsg(Result);
        }
    }

    /**
     * Request codes match the child screens opened in initView: 0 for name edit, 1 for description
     * edit, 2 for member list and 3 for group management. Codes 0 and 1 reload only on RESULT_OK,
     * while 2 and 3 reload whatever the result code. For example, closing the member list with a
     * cancel still refreshes the member count.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 0 || requestCode == 1) && resultCode == Activity.RESULT_OK) {
            onLoad();
            if (requestCode==0) {
                // Only a name change sets the my-group list to refresh, because the description is
                // not marked.
                CMMyGroup.getInstance().setShouldBeRefresh(true);
            }
        }
        if (requestCode == 3 || requestCode == 2) {
            onLoad();
        }
    }

    /**
     * Builds the rows from scratch each time by clearing the adapter first, so repeated loads
     * never duplicate rows.
     */
    private void initView() {
        mAdapter.clear();
        // With an occupant value of -2 no rows are added.
        if (infoItem.GetIsOccupant() != -2) {
            // A value of -1 is the read-only view: header, number, description, member count and a
            // join button.
            if (infoItem.GetIsOccupant() == -1) {
                CMPersonInfoFragment.CMContactDetailItem item;
                // 群头像和名称
                item = new CMPersonInfoFragment.CMContactDetailItem();
                item.imageUrl = infoItem.GetIconUrl();
                item.defImage = R.drawable.image_defgroup_fg;
                item.sTitle = infoItem.GetName();
                item.sContent = getString(R.string.groupowner, infoItem.GetOwner());
                mAdapter.add(item);
                // 群号
                item = new CMPersonInfoFragment.CMContactDetailItem();
                item.sTitle = getString(R.string.groupnode);
                item.sContent = infoItem.GetRoomNumber();
                mAdapter.add(item);
                // 群简介
                item = new CMPersonInfoFragment.CMContactDetailItem();
                item.sTitle = getString(R.string.groupdesc);
                item.sContent = infoItem.GetDescription();
                mAdapter.add(item);
                // 群人数
                item = new CMPersonInfoFragment.CMContactDetailItem();
                item.sTitle = getString(R.string.groupmenber);
                item.sContent = infoItem.GetUserCount() + "";
                mAdapter.add(item);
                // 加入群组
                item = new CMPersonInfoFragment.CMContactDetailItem();
                // This row has only a button. joinListener decides what joining does from the
                // group's open flag.
                item.sTitle = getString(R.string.joingroup);
                item.btnBackground = R.drawable.but_common_bg;
                item.btnClickListener = joinListener;
                mAdapter.add(item);
            } else {
                CMPersonInfoFragment.CMContactDetailItem item;

                item = new CMPersonInfoFragment.CMContactDetailItem();
                item.imageUrl = infoItem.GetIconUrl();
                item.defImage = R.drawable.image_defgroup_fg;
                item.sTitle = infoItem.GetName();
                item.sContent = getString(R.string.groupowner, infoItem.GetOwner());
                if (infoItem.GetIsOccupant() != 0) {
                    item.onClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Opens the editor with type 0 for the name. The result returns under
                            // request code 0.
                            CMUpdateGroupInfoFragment fragment = CMUpdateGroupInfoFragment.newInstance(
                                    getString(R.string.groupname), infoItem.GetName(), 0, infoItem.GetID());
                            ((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 0, CMGroupInfoFragment.this);
                        }
                    };
                    item.imageClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The chosen picture arrives later in selectPicFinish, which uploads
                            // it.
                            imageSelect();
                        }
                    };
                }
                mAdapter.add(item);

                item = new CMPersonInfoFragment.CMContactDetailItem();
                item.sTitle = getString(R.string.groupnode);
                item.sContent = infoItem.GetRoomNumber();
                mAdapter.add(item);

                item = new CMPersonInfoFragment.CMContactDetailItem();
                item.sTitle = getString(R.string.groupdesc);
                item.sContent = infoItem.GetDescription();
                if (infoItem.GetIsOccupant() != 0) {
                    item.onClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Type 1 edits the description. The result returns under request code
                            // 1.
                            CMUpdateGroupInfoFragment mFragment = CMUpdateGroupInfoFragment.newInstance(getString(R.string.introduction), infoItem.GetDescription(), 1,
                                    infoItem.GetID());
                            ((BaseActivity) getActivity()).startDialogFragmentForResult(mFragment, 1, CMGroupInfoFragment.this);
                        }
                    };
                }
                mAdapter.add(item);

                item = new CMPersonInfoFragment.CMContactDetailItem();
                item.sTitle = getString(R.string.groupmenber);
                item.sContent = infoItem.GetUserCount() + "";
                // The member row is clickable for every member, whatever the occupant value.
                item.onClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Hands the member screen the caller's occupant value and the group flag,
                        // so that screen can apply the same role rules.
                        CMGroupMemberFragment fragment = CMGroupMemberFragment.newInstance(1, infoItem.GetIsOccupant(), infoItem.GetID(), infoItem.GetFlag());
                        ((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 2, CMGroupInfoFragment.this);
                    }
                };
                mAdapter.add(item);

                // The manager entry is added only for nonzero occupant values, just like the edit
                // listeners above.
                if (infoItem.GetIsOccupant() != 0) {
                    item = new CMPersonInfoFragment.CMContactDetailItem();
                    item.sTitle = getString(R.string.group_manager);
                    item.sContent = "";
                    item.onClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CMGroupManagerFragment fragment = CMGroupManagerFragment.newInstance(infoItem.GetID(), infoItem.GetIsOccupant(), infoItem.GetFlag());
                            ((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 3, CMGroupInfoFragment.this);
                        }
                    };
                    mAdapter.add(item);
                }

                // 退出按钮
                item = new CMPersonInfoFragment.CMContactDetailItem();
                item.sTitle = getString(R.string.joingroup);
                // Occupant value 5 marks the group owner. The same check in exitListener and
                // exitGroup switches between dissolving and leaving.
                if (infoItem.GetIsOccupant() == 5) {
                    item.sTitle = getString(R.string.dissolvegroup);
                } else {
                    item.sTitle = getString(R.string.exitgroup);
                }
                item.btnClickListener = exitListener;
                item.btnBackground = R.drawable.but_common_red_bg;
                mAdapter.add(item);
            }

            // Called once after all rows are added, so a single refresh covers the whole rebuild.
            mAdapter.notifyDataSetChanged();
            // list显示不全的问题
            mList.post(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable can run after the view is torn down, so the view is
                    // checked before relayout.
                    if (getView() != null) {
                        mList.requestLayout();
                    }
                }
            });
        }
    }

    /**
     * Handles the join button from the read-only view. Flag 0 refuses at once, flag 1 joins
     * directly, and any other flag opens a dialog where the user writes an application message.
     */
    private View.OnClickListener joinListener = new View.OnClickListener() {

        @SuppressLint("InflateParams")
        @Override
        public void onClick(View v) {
            // 开放状态（1公开，0不允许，2审核）
            int mFlag = infoItem.GetFlag();
            if (mFlag == 0) {// 不能加入此群
                toastShow(R.string.group_unable_join);
                return;
            } else if (mFlag == 1) {// 加入此群
                // Uses a separate TGroupInfoItem with its own listener, so infoItem stays bound to
                // this fragment's detail callbacks.
                final TGroupInfoItem groupInfoItem = new TGroupInfoItem();
                groupInfoItem.SetID(infoItem.GetID());
                groupInfoItem.SetListener(new IMCommon.IMUpdateDataListener() {

                    @Override
                    public void OnUpdateDataProgress(int nPercent) {

                    }

                    @Override
                    public void OnUpdateDataFinish(int Result) {
                        if (getView()!=null) {
                            cancelWait();
                            if (Result == 0) {
                                // toastStr is set with the group name before finish, so
                                // showCallbackMsg can show the join message after success.
                                toastStr = String.format(getString(R.string.group_join1), infoItem.GetName());
                                // Sets the my-group list to refresh, since the user now belongs to
                                // this group.
                                CMMyGroup.getInstance().setShouldBeRefresh(true);
                                finish();
                            }
                            showCallbackMsg(Result);
                        }
                    }
                }, null);
                groupInfoItem.RequestEnterGroup("");
                startWait();
            } else {// 输入邀请语进行申请
                // The EditText is inflated without a parent because the dialog provides its
                // container. This is why the lint warning is suppressed.
                final EditText editText = (EditText) LayoutInflater.from(getActivity()).inflate(R.layout.edit_applygroup, null);
                editText.setFocusable(true);
                editText.requestFocus();

                DialogUtils.createAlertDialog(getActivity())
                        .setView(editText,
                                getActivity().getResources().getDimensionPixelOffset(R.dimen.dialog_space_leftright),
                                getActivity().getResources().getDimensionPixelOffset(R.dimen.dialog_space_leftright),
                                getActivity().getResources().getDimensionPixelOffset(R.dimen.dialog_space_leftright), 0)
                        .setPositiveButton(R.string.menusend, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A fresh request item is made on each Send press, so each
                                // application is its own request.
                                final TGroupInfoItem groupInfoItem = new TGroupInfoItem();
                                groupInfoItem.SetID(infoItem.GetID());
                                groupInfoItem.SetListener(new IMCommon.IMUpdateDataListener() {

                                    @Override
                                    public void OnUpdateDataProgress(int nPercent) {

                                    }

                                    @Override
                                    public void OnUpdateDataFinish(int Result) {
                                        if (getView() != null) {
                                            cancelWait();
                                            if (Result == 0) {
                                                toastStr = getString(R.string.sendsuccess);
                                                finish();
                                            }
                                            showCallbackMsg(Result);
                                        }
                                    }
                                }, null);

                                // The message is read when Send is pressed, so it holds whatever
                                // the user typed.
                                groupInfoItem.ApplyEnterGroup(editText.getText().toString());
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            }
        }
    };

    /**
     * Handles the red bottom button. Owners (value 5) are asked to confirm dissolving, and
     * everyone else is asked to confirm leaving the named group.
     */
    private View.OnClickListener exitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (infoItem.GetIsOccupant() == 5) {// 群解散
                DialogUtils.createAlertDialog(getActivity())
                        .setMessage(R.string.dissolvegroup_msg)
                        .setPositiveButton(R.string.dissolvegroup, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // exitGroup runs before startWait so the item field already holds
                                // the new request when the wait dialog's cancel listener can fire.
                                // Cancelling the wait then calls Cancel on that request.
                                exitGroup();
                                startWait(getString(R.string.dissolveing), new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // item stays null until exitGroup first runs, which is why
                                        // the cancel path checks it.
                                        if (item != null) {
                                            item.Cancel();
                                        }
                                    }
                                });
                            }

                        }).setNegativeButton(R.string.cancel, null).create().show();
            } else { // 退出群
                DialogUtils.createAlertDialog(getActivity())
                        .setMessage(getString(R.string.exit_group_msg, infoItem.GetName()))
                        .setPositiveButton(R.string.exitgroup, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitGroup();
                                startWait(getString(R.string.exiting), new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (item != null) {
                                            item.Cancel();
                                        }

                                    }
                                });
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            }
        }
    };

    /**
     * The exit or dissolve request in flight, kept in a field so the wait dialog's cancel
     * listeners can reach it. Each call to exitGroup replaces it.
     */
    TGroupInfoItem item = null;

    /**
     * Sends a leave request, or a dissolve request for an owner, through a new TGroupInfoItem. On
     * success it reports RESULT_OK to the host, removes the group's chat and sets the my-group
     * list to refresh.
     */
    private void exitGroup() {
        item = new TGroupInfoItem();
        item.SetID(infoItem.GetID());
        item.SetListener(new IMCommon.IMUpdateDataListener() {

                            @Override
                            public void OnUpdateDataProgress(int nPercent) {

                            }

                            @Override
                            public void OnUpdateDataFinish(int Result) {
                                if (getView() != null) {
                                    cancelWait();
                                    // On success the host activity gets RESULT_OK through
                                    // setFragmentResult, so the screen that opened this one can
                                    // react to the group being left.
                                    if (Result == 0) {
                                        ((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK);
                                        int msgID;
                                        // The role is read again from infoItem here, so the
                                        // success text matches the action chosen by the same
                                        // value-5 check.
                                        if (infoItem.GetIsOccupant() == 5) {
                                            msgID = R.string.dissolvegroup_success;
                                        } else {
                                            msgID = R.string.exitgroup_success;
                                        }
                                        // The dialog cannot be cancelled, so the screen closes
                                        // only when the user presses OK.
                                        DialogUtils.createAlertDialog(getActivity())
                                                .setMessage(msgID)
                                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                })
                                                .setCancelable(false)
                                                .create().show();
                                        // 删除聊天
                                        CMChatList.getInstance().removeGroupChar(infoItem.GetID(), CMChat.MsgType.Leave);
                                        // The group's chat is removed with a Leave message type,
                                        // and the my-group list is set to refresh, since the group
                                        // no longer belongs to the user.
                                        CMMyGroup.getInstance().setShouldBeRefresh(true);
                                    } else {
                                        // Every nonzero result shows the same network-error
                                        // dialog, and the screen stays open.
                                        DialogUtils.createAlertDialog(getActivity())
                                                .setMessage(R.string.networkerr)
                                                .setPositiveButton(R.string.OK, null)
                                                .setCancelable(false)
                                                .create()
                                                .show();
                                    }
                                }
                            }
                        }, null);
        // 如果是群主，退出群就为解散群
        if (infoItem.GetIsOccupant() == 5) {
            // DisbandGroup and ExitGroup return whether a request was issued, and startWait is
            // called only in that case.
            if (item.DisbandGroup()) {
                startWait();
            }
        } else {
            if (item.ExitGroup()) {
                startWait();
            }
        }
    }

    /**
     * Creates the picture helper on first use and opens album picking. The selected photo returns
     * through selectPicFinish.
     */
    @SuppressLint("InflateParams")
    public void imageSelect() {
        if (mGetPic == null) {
            mGetPic = new GetPictureUtils(getActivity(), this);
        }

        mGetPic.getPicWithAlbum(true);
    }

    /**
     * Uploads the chosen photo as the group avatar and shows a wait indicator until the request
     * result arrives.
     */
    public void imageUpload(Photo photo) {
        String path = photo.getPath();
        // When isSuch is false the photo is first compressed to a new path. If compression throws,
        // a toast is shown and nothing is uploaded.
        if (!photo.isSuch()) {
            try {
                path = ImageCaptureManager.compressPhoto(photo.getPath());
            } catch (IOException e) {
                e.printStackTrace();
                toastShow(R.string.getpic_error);
                return;
            }
        }
        // Uploads from path, which is either the original file or the compressed copy.
        infoItem.UploadHead(path);
        startWait();
    }

    /**
     * Simple result callback. A zero result sets the my-group list to refresh and reloads the
     * details through onLoad. Like the other callbacks, it does nothing once the view is gone.
     */
    @Override
    public void OnRequestFinish(int Result) {
        if (getView() != null) {
            cancelWait();
            if (Result == 0) {
                CMMyGroup.getInstance().setShouldBeRefresh(true);
                onLoad();
            }
            showCallbackMsg(Result);
        }
    }

    /**
     * 选择照片的回调
     *
     * @param code  :标记
     * @param photo : 图片的相关信息
     */
    @Override
    public void selectPicFinish(int code, Photo photo) {
        // The code argument is ignored, and every selected photo goes straight to imageUpload.
        imageUpload(photo);
    }
}
