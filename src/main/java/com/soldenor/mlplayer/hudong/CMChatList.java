package com.soldenor.mlplayer.hudong;

import android.os.Handler;
import android.os.Looper;

import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's chats, the latest first, read from the database. It receives every message
 * of the connection and files it under its chat. The listener hears from it on the main thread.
 */
public class CMChatList implements PacketListener {
    private static CMChatList pTHIS = null;

    public static synchronized CMChatList getInstance() {
        if (pTHIS == null)
            pTHIS = new CMChatList();

        return pTHIS;
    }

    public interface IMChatListListener {
        void onLoaded(int Result);

        void onMessageChanged(int Result);
    }

    public boolean isConnected = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IMChatListListener mListener = null;
    private final List<CMChat> mChats = new ArrayList<CMChat>();
    /**
     * Every chat object of the session by JID, listed or not, so a conversation has only one.
     */
    private final Map<String, CMChat> mAll = new HashMap<String, CMChat>();
    private CMUser mMe = null;
    /**
     * The user whose chats are read.
     */
    private String mLoadedFor = null;

    private CMChatList() {
    }

    public void SetListener(IMChatListListener l) {
        mListener = l;
    }

    /**
     * Signs in to the chat server (again after a drop, or as another user) and joins the group
     * chats' rooms. The listener hears onLoaded: 0, or ENetDisconnect when that failed.
     */
    public boolean Load() {
        final XmppConnection xmpp = XmppConnection.getInstance();
        xmpp.execute(new Runnable() {
            @Override
            public void run() {
                ensureLoaded();
                boolean connected = xmpp.connect();
                if (connected) {
                    List<CMChat> chats;
                    synchronized (CMChatList.this) {
                        chats = new ArrayList<CMChat>(mAll.values());
                    }
                    for (CMChat chat : chats) {
                        if (chat.isGroupChat())
                            xmpp.joinRoom(chat.to.jid, chat.pwd);
                    }
                }
                setConnected(connected);
            }
        });
        return true;
    }

    void setConnected(final boolean connected) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                isConnected = connected;
                if (mListener != null)
                    mListener.onLoaded(connected ? IMCommon.TResult.ESuccess : IMCommon.TResult.ENetDisconnect);
            }
        });
    }

    /**
     * Reads the chats of the signed-in user, unless read already.
     */
    private synchronized void ensureLoaded() {
        String me = XmppConnection.getInstance().getMe();
        if (me.equals(mLoadedFor))
            return;
        mChats.clear();
        mAll.clear();
        mMe = CMUser.getOrCreateFromDB(me);
        try {
            for (CMChat chat : CMChat.dao().queryBuilder().orderBy("lastTime", false).where().eq("me_id", me).query()) {
                chat.me = mMe;
                chat.to = CMUser.getOrCreateFromDB(chat.to.jid);
                chat.loadPage();
                mChats.add(chat);
                track(chat);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mLoadedFor = me;
    }

    /**
     * The admin's chat feeds CMAdminMessageList, so its listeners hear of notices as they come.
     */
    private void track(CMChat chat) {
        mAll.put(chat.to.jid, chat);
        if (chat.isAdminChat())
            CMAdminMessageList.getInstance().setChat(chat);
    }

    /**
     * The list is read whole.
     */
    public boolean RequestMore() {
        return false;
    }

    public boolean IsEnd() {
        return true;
    }

    public synchronized int GetItemCount() {
        return mChats.size();
    }

    public synchronized CMChat GetItem(int index) {
        return mChats.get(index);
    }

    public CMChat getOrCreateChat(String jid) {
        return getOrCreateChat(CMUser.getOrCreateFromDB(jid));
    }

    /**
     * The chat with the user, listed first when new.
     */
    public synchronized CMChat getOrCreateChat(CMUser user) {
        ensureLoaded();
        CMChat chat = mAll.get(user.jid);
        if (chat == null) {
            chat = new CMChat(mMe, user, XmppConnection.getInstance().isRoom(user.jid));
            track(chat);
        }
        add(chat);
        return chat;
    }

    public CMChat getGroupChat(RoomInfoWrap info) {
        return getGroupChat(new CMUser(info.getRoom(), info.getRoomID(), info.getRoomName(), info.getIconUrl()), info.getPassword());
    }

    /**
     * The chat of the room; the room's name, id and picture are kept where given.
     */
    synchronized CMChat getGroupChat(CMUser room, String pwd) {
        CMChat chat = getOrCreateChat(CMUser.getOrCreateFromDB(room));
        chat.groupChat = true;
        if (pwd != null)
            chat.pwd = pwd;
        chat.Save(false);
        return chat;
    }

    /**
     * A group I am in (the group info was read): its name and picture are kept and its room joined.
     */
    public void addGroupChat(TGroupInfoItem group) {
        if (group.GetIsOccupant() >= 0)
            joinGroup(group);
    }

    void joinGroup(TGroupInfoItem group) {
        final CMUser room = CMUser.getOrCreateFromDB(new CMUser(group.GetJID(), group.GetID(), group.GetName(), group.GetIconUrl()));
        final String pwd = group.GetPwd();
        XmppConnection.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                XmppConnection.getInstance().joinRoom(room.jid, pwd);
            }
        });
    }

    /**
     * Lists the chat (first) and stores it, unless listed.
     */
    public synchronized void add(CMChat chat) {
        if (mChats.contains(chat))
            return;
        if (chat.id == 0) {
            chat.lastTime = System.currentTimeMillis();
            try {
                CMChat.dao().create(chat);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        mChats.add(0, chat);
    }

    /**
     * Deletes the chat with its messages.
     */
    public void remove(CMChat chat) {
        synchronized (this) {
            if (!mChats.remove(chat))
                return;
        }
        chat.delete();
        notifyList();
    }

    public void remove(int index) {
        remove(GetItem(index));
    }

    /**
     * Leaves the group's room and deletes its chat; the chat's listeners hear why.
     */
    public void removeGroupChar(String roomId, CMChat.MsgType why) {
        List<CMUser> rooms;
        try {
            rooms = CMUser.dao().queryForEq("id", roomId);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        for (CMUser room : rooms) {
            XmppConnection.getInstance().leaveRoom(room.jid);
            CMChat chat;
            synchronized (this) {
                chat = mAll.get(room.jid);
            }
            if (chat != null && chat.isGroupChat()) {
                remove(chat);
                chat.notifyListeners(why, null);
            }
        }
    }

    public synchronized int getUnreadCount() {
        int count = 0;
        for (CMChat chat : mChats)
            count += chat.count;
        return count;
    }

    /**
     * Keeps my picture, with my id and name, for the messages I send.
     */
    public void updateMeIcon(String url) {
        CMUser.getOrCreateFromDB(new CMUser(XmppConnection.getInstance().getMe(), CMSettings.GetInstance().GetUserId(),
                CMMyInfo.GetInstance().GetFullName(), url));
    }

    public synchronized void Close() {
        mChats.clear();
        mAll.clear();
        mMe = null;
        mLoadedFor = null;
        isConnected = false;
    }

    /**
     * A message of the chat came or changed: it moves to the top.
     */
    void changed(CMChat chat) {
        synchronized (this) {
            if (mChats.remove(chat))
                mChats.add(0, chat);
        }
        notifyList();
    }

    void notifyList() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onMessageChanged(IMCommon.TResult.ESuccess);
            }
        });
    }

    /**
     * Every message of the connection, on Smack's listener thread. Messages with neither body nor
     * one of ours (chat states, a room's subject) and a room's own notices are skipped. Received
     * messages are stored with isSend 2.
     */
    @Override
    public void processPacket(Packet packet) {
        Message m = (Message) packet;
        boolean content = m.getBody() != null && m.getBody().length() > 0;
        for (PacketExtension ext : m.getExtensions())
            content |= ext instanceof AdminMessage || ext instanceof ShareCourse || ext instanceof SendPhoto || ext instanceof ShareQuestion;
        if (!content || m.getType() == Message.Type.error
                || (m.getType() == Message.Type.groupchat && StringUtils.parseResource(m.getFrom()).length() == 0))
            return;
        ensureLoaded();
        boolean isNew = true;
        try {
            isNew = m.getPacketID() == null || XmppConnection.getInstance().getHelper().getMsgDao().queryForEq("msgId", m.getPacketID()).isEmpty();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        final CMMessage msg = CMMessage.createToDBWith(m, 2);
        if (msg == null || msg.chat == null)
            return;
        final boolean received = isNew;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                msg.chat.onReceived(msg, received);
            }
        });
    }
}
