/*
 * A single shared object wraps the chat of the XMPP admin account, gives access to its messages by
 * index and passes chat events on to UI listeners. Chat callbacks are re-posted through MyHandler
 * to the main looper, so every listener runs on the main thread. There, msg.what picks the target:
 * 0 means the load finished and goes to the update listener, and an admin message code goes to the
 * matching notify listener. Static helpers format a message's text and apply the changes a message
 * makes to chat and group state. Load or setChat must attach a chat before the item accessors are
 * used, since they dereference mChat without a check.
 */
package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.zyhy.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class CMAdminMessageList implements CMChat.IMChatListener {
    private static CMAdminMessageList pTHIS = null;

    /**
     * The instance is created lazily on the first call, and later calls return that same instance.
     */
    public static CMAdminMessageList getInstance() {
        if (pTHIS == null)
            pTHIS = new CMAdminMessageList();

        return pTHIS;
    }

    /**
     * The handler is bound to the main looper, so posting to it moves chat callbacks onto the main
     * thread.
     */
    final private MyHandler mHandler;

    private TGroupInfoItem mGroup;

    public interface IMInviteListener {
        void onInvited(AdminMessage message);
    }

    public interface IMApplyListener {
        void onApply(AdminMessage message);
    }

    public interface IMNotifyGroupCreated {
        void onGroupCreated(AdminMessage message);
    }

    public interface IMNotifyApply {
        void onApply(AdminMessage message);
    }

    public interface IMNotifyKicked {
        void onKicked(AdminMessage message);
    }

    /**
     * Each event kind has one listener slot; a setter replaces the previous listener, and null
     * clears it.
     */
    private IMInviteListener mInviteListener = null;
    private IMApplyListener mApplyListener = null;
    private IMNotifyGroupCreated mNotifyGroupCreated = null;
    private IMNotifyApply mNotifyApply = null;
    private IMNotifyKicked mNotifyKicked = null;

    private CMAdminMessageList() {
        mHandler = new MyHandler(Looper.getMainLooper(), this);
    }

    /**
     * Receives OnUpdateDataFinish(0) when the chat finishes loading; only one listener is held at
     * a time.
     */
    private IMCommon.IMUpdateDataListener m_pListener1 = null;
    private CMChat mChat = null;

    /**
     * The first call gets or creates the chat for the admin address and registers as its listener;
     * later calls reuse that chat. The chat's Load result is returned, and the fragment treats
     * true as a load in progress.
     */
    public boolean Load() {
        if (mChat == null) {
            mChat = CMChatList.getInstance().getOrCreateChat(XmppConnection.getInstance().getAdmin());
            mChat.addChatListener(this);
        }
        return mChat.Load();
    }

    /**
     * The old chat is closed first, so it stops calling back before the new chat is attached.
     */
    public void setChat(CMChat newchat) {
        if (mChat != null) {
            Close();
        }
        mChat = newchat;
        mChat.addChatListener(this);
    }

    /**
     * Returns false while no chat is attached.
     */
    public boolean isLoaded() {
        return mChat == null ? false : mChat.isLoaded();
    }

    public void Clear() {
        mChat.Clear();
    }

    /**
     * After Close, only Load, setChat and isLoaded can be called until a chat is attached again.
     */
    public void Close() {
        if (mChat != null) {
            mChat.removeChatListener(this);
            mChat = null;
        }
    }

    public void setFlag(boolean flag) {
        mChat.setFlag(flag);
    }

    public void setInviteListener(IMInviteListener mInviteListener) {
        this.mInviteListener = mInviteListener;
    }

    public void setApplyListener(IMApplyListener mApplyListener) {
        this.mApplyListener = mApplyListener;
    }

    public void setNotifyGroupCreated(IMNotifyGroupCreated mNotifyGroupCreated) {
        this.mNotifyGroupCreated = mNotifyGroupCreated;
    }

    public void setNotifyApply(IMNotifyApply mNotifyApply) {
        this.mNotifyApply = mNotifyApply;
    }

    public void setNotifyKicked(IMNotifyKicked mNotifyKicked) {
        this.mNotifyKicked = mNotifyKicked;
    }

    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
    }

    /**
     * These accessors forward to the chat by index; GetItem returns only the admin part of the
     * message.
     */
    public int GetItemCount() {
        return mChat.GetItemCount();
    }

    public AdminMessage GetItem(int nIndex) {
        return mChat.GetItem(nIndex).admin;
    }

    public CMMessage GetItemMsg(int nIndex) {
        return mChat.GetItem(nIndex);
    }

    public boolean IsEnd() {
        return mChat.IsEnd();
    }

    public boolean RequestMore() {
        return mChat.RequestMore();
    }

    public void Cancel() {
        mChat.Cancel();
    }

    @Override
    public void onChatLoaded() {
        // what = 0 marks a finished load.
        Message m = mHandler.obtainMessage(0);
        mHandler.sendMessage(m);
    }

    @Override
    public void onMessageChanged(CMChat.MsgType type, List<CMMessage> messages) {
        // Only Add events are forwarded: each added message becomes one handler message, with the
        // admin code as what and the admin message as obj. All other event types are ignored.
        if (type == CMChat.MsgType.Add) {
            for (CMMessage msg : messages) {
                Message m = mHandler.obtainMessage(msg.admin.no, msg.admin);
                mHandler.sendMessage(m);
            }
        }
    }

    /**
     * The code picks a format string, and the room name is put into it. A code not listed returns
     * null, which the fragment shows as an empty text.
     */
    public static String getMessageContent(AdminMessage message, Context cxt) {
        String str = null;

        switch (message.no) {
            case 100:
                str = String.format(cxt.getString(R.string.group_invite), message.roomname);
                break;
            case 101:
                str = String.format(cxt.getString(R.string.group_apply), message.roomname);
                break;
            case 200:
                str = String.format(cxt.getString(R.string.group_created), message.roomname);
                break;
            case 201:
                str = String.format(cxt.getString(R.string.group_join), message.roomname);
                break;
            case 202:
                str = String.format(cxt.getString(R.string.group_join_fail), message.roomname);
                break;
            case 203:
                str = String.format(cxt.getString(R.string.group_kickgroup), message.roomname);
                break;
            case 204:
                str = String.format(cxt.getString(R.string.group_setadmin), message.roomname);
                break;
            case 205:
                str = String.format(cxt.getString(R.string.group_exit), message.roomname);
                break;
            case 206:
                str = String.format(cxt.getString(R.string.group_canceladmin), message.roomname);
                break;
            case 207:
                str = String.format(cxt.getString(R.string.group_dissolve), message.roomname);
                break;
        }

        return str;
    }

    // 在聊天界面展示的时候，如果消息含有关键状态的改变，其聊天列表的状态也需要得到相应的修改
    public static void callbackAdminMsg(AdminMessage message) {
        // Codes 200 and 201 make sure the room's chat exists. Codes 203 and 207 remove the group
        // chat, each with its own MsgType. Codes 201, 203 and 207 also flag the group list for
        // refresh. Other codes and null do nothing.
        if (message != null) {
            switch (message.no) {
                case 200:
                    CMChat.getOrCreateFromDB(message.roomjid, message.roomid, message.roomname, null);
                    break;
                case 201:
                    CMChat.getOrCreateFromDB(message.roomjid, message.roomid, message.roomname, null);
                    CMMyGroup.getInstance().setShouldBeRefresh(true);
                    break;
                case 203:
                    CMChatList.getInstance().removeGroupChar(message.roomid, CMChat.MsgType.BeLeave);
                    CMMyGroup.getInstance().setShouldBeRefresh(true);
                    break;
                case 207:
                    CMChatList.getInstance().removeGroupChar(message.roomid, CMChat.MsgType.NotExist);
                    CMMyGroup.getInstance().setShouldBeRefresh(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static, holding the list only through a weak reference, so the handler does not keep the
     * list strongly reachable.
     */
    public static class MyHandler extends Handler {

        WeakReference<CMAdminMessageList> adminMessageListWeakReference;

        public MyHandler(Looper looper, CMAdminMessageList adminMessageList) {
            super(looper);
            adminMessageListWeakReference = new WeakReference<CMAdminMessageList>(adminMessageList);
        }

        @Override
        public void handleMessage(Message msg) {
            // Dispatch by what: 0 goes to the update listener, and 100, 101, 200 and 203 go to
            // their own listener slots. In each case the call is skipped when the slot is null.
            switch (msg.what) {
                case 0:
                    if (adminMessageListWeakReference.get().m_pListener1 != null) {
                        adminMessageListWeakReference.get().m_pListener1.OnUpdateDataFinish(0);
                    }
                    break;

                case 100: {
                    AdminMessage am = (AdminMessage) msg.obj;
                    if (adminMessageListWeakReference.get().mInviteListener != null) {
                        adminMessageListWeakReference.get().mInviteListener.onInvited(am);
                    }
                }
                break;

                case 101: {
                    AdminMessage am = (AdminMessage) msg.obj;
                    if (adminMessageListWeakReference.get().mApplyListener != null) {
                        adminMessageListWeakReference.get().mApplyListener.onApply(am);
                    }
                }
                break;

                case 200: {
                    AdminMessage am = (AdminMessage) msg.obj;
                    if (adminMessageListWeakReference.get().mNotifyGroupCreated != null) {
                        adminMessageListWeakReference.get().mNotifyGroupCreated.onGroupCreated(am);
                    }
                }
                break;

                // Codes 201 and 202 share this block, but only 201 acts on it. One mGroup item is
                // reused and set to the message's room, then asked to enter with the message key.
                // No listener is called, and the request's return value is not used.
                case 201:
                case 202: {
                    AdminMessage am = (AdminMessage) msg.obj;
                    if (am.no == 201) {
                        if (adminMessageListWeakReference.get().mGroup == null) {
                            adminMessageListWeakReference.get().mGroup = new TGroupInfoItem();
                        }
                        adminMessageListWeakReference.get().mGroup.SetID(am.roomid);
                        if (adminMessageListWeakReference.get().mGroup.RequestEnterGroup(am.key)) {
                        }
                    }
                }
                break;

                case 203: {
                    AdminMessage am = (AdminMessage) msg.obj;
                    if (adminMessageListWeakReference.get().mNotifyKicked != null) {
                        adminMessageListWeakReference.get().mNotifyKicked.onKicked(am);
                    }
                }
                break;

                // Codes 204 and 206 both go to the same mNotifyApply listener.
                case 206:
                case 204: {
                    AdminMessage am = (AdminMessage) msg.obj;
                    if (adminMessageListWeakReference.get().mNotifyApply != null) {
                        adminMessageListWeakReference.get().mNotifyApply.onApply(am);
                    }
                }
                break;

                default:
                    break;
            }
        }
    }
}
