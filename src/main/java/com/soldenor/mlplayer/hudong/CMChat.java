package com.soldenor.mlplayer.hudong;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.soldenor.mlplayer.photopicker.entity.Photo;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One conversation of the signed-in user: with a user, in a group (a room) or the admin's notices.
 * It is a database row; its messages are read from the database a page at a time, the latest
 * first. Listeners hear from it on the main thread.
 */
@DatabaseTable(tableName = "chats")
public class CMChat {
    private static final int PAGE = 10;

    public enum MsgType {
        Add,      // messages came or changed
        Leave,    // I left the group
        BeLeave,  // I was removed from the group
        NotExist  // the group was dissolved
    }

    public interface IMChatListener {
        void onChatLoaded();

        void onMessageChanged(MsgType type, List<CMMessage> msgs);
    }

    public interface IMPageUpListener {
        void pageUpFinish(int Result);
    }

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(foreign = true)
    public CMUser me;

    @DatabaseField(foreign = true)
    public CMUser to;

    @DatabaseField
    boolean groupChat;

    @DatabaseField
    public String pwd;

    @DatabaseField
    public String trainId;

    @DatabaseField
    public String preparedMsg;

    /**
     * Messages not read yet.
     */
    @DatabaseField
    public int count;

    /**
     * When the chat last changed, in ms; the chat list is ordered by it.
     */
    @DatabaseField
    long lastTime;

    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private final List<CMMessage> mMessages = new ArrayList<CMMessage>();
    private final List<IMChatListener> mListeners = new CopyOnWriteArrayList<IMChatListener>();
    private IMPageUpListener mPageUpListener = null;
    private boolean mEnd = false;
    /**
     * The chat is on screen, so what comes is read.
     */
    private boolean mFlag = false;

    private final Runnable mPageUp = new Runnable() {
        @Override
        public void run() {
            int n = loadPage();
            if (mPageUpListener != null)
                mPageUpListener.pageUpFinish(n);
        }
    };

    CMChat() { // for ORMLite
    }

    CMChat(CMUser me, CMUser to, boolean group) {
        this.me = me;
        this.to = to;
        this.groupChat = group;
        mEnd = true;
    }

    static Dao<CMChat, Integer> dao() throws SQLException {
        return XmppConnection.getInstance().getHelper().getDao(CMChat.class);
    }

    /**
     * The chat of the room, created when new, and the room joined.
     */
    public static CMChat getOrCreateFromDB(String roomJid, String roomId, String roomName, String pwd) {
        CMChat chat = CMChatList.getInstance().getGroupChat(new CMUser(roomJid, roomId, roomName, null), pwd);
        chat.join();
        return chat;
    }

    public void addChatListener(IMChatListener l) {
        if (!mListeners.contains(l))
            mListeners.add(l);
    }

    public void removeChatListener(IMChatListener l) {
        mListeners.remove(l);
    }

    public void setmPageUpListener(IMPageUpListener l) {
        mPageUpListener = l;
    }

    public boolean isGroupChat() {
        return groupChat;
    }

    public boolean isAdminChat() {
        return to.jid.equalsIgnoreCase(XmppConnection.getInstance().getAdmin());
    }

    /**
     * A group chat is loaded once it is in its room.
     */
    public boolean isLoaded() {
        return !groupChat || XmppConnection.getInstance().isJoined(to.jid);
    }

    /**
     * True when a group chat first joins its room; onChatLoaded follows.
     */
    public boolean Load() {
        if (isLoaded())
            return false;
        join();
        return true;
    }

    void join() {
        final XmppConnection xmpp = XmppConnection.getInstance();
        xmpp.execute(new Runnable() {
            @Override
            public void run() {
                xmpp.joinRoom(to.jid, pwd);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IMChatListener l : mListeners)
                            l.onChatLoaded();
                    }
                });
            }
        });
    }

    /**
     * Reads the page of messages before the oldest one held (all of them for the admin's chat).
     * Returns how many came, or -1.
     */
    int loadPage() {
        try {
            QueryBuilder<CMMessage, Integer> query = XmppConnection.getInstance().getHelper().getMsgDao().queryBuilder();
            Where<CMMessage, Integer> where = query.where().eq("chat_id", id);
            if (!mMessages.isEmpty())
                where.and().lt("id", mMessages.get(0).id);
            List<CMMessage> page = query.orderBy("id", false).limit(isAdminChat() ? null : Long.valueOf(PAGE)).query();
            Collections.reverse(page);
            mMessages.addAll(0, page);
            mEnd = isAdminChat() || page.size() < PAGE;
            return page.size();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads older messages; the page-up listener hears how many came.
     */
    public void pageUp() {
        mHandler.post(mPageUp);
    }

    public boolean IsEnd() {
        return mEnd;
    }

    public boolean RequestMore() {
        if (mEnd)
            return false;
        pageUp();
        return true;
    }

    /**
     * Drops a page-up not done yet.
     */
    public void Cancel() {
        mHandler.removeCallbacks(mPageUp);
    }

    public int GetItemCount() {
        return mMessages.size();
    }

    public CMMessage GetItem(int index) {
        return mMessages.get(index);
    }

    /**
     * Deletes the messages, here and in the database.
     */
    public void Clear() {
        try {
            DeleteBuilder<CMMessage, Integer> delete = XmppConnection.getInstance().getHelper().getMsgDao().deleteBuilder();
            delete.where().eq("chat_id", id);
            delete.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mMessages.clear();
        mEnd = true;
    }

    void delete() {
        Clear();
        try {
            dao().delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        id = 0;
        count = 0;
    }

    /**
     * True while the chat is on screen: its messages count as read.
     */
    public void setFlag(boolean flag) {
        mFlag = flag;
        if (flag && count != 0) {
            count = 0;
            Save(false);
            CMChatList.getInstance().notifyList();
        }
    }

    /**
     * Stores the chat; toTop marks it as just changed, which lists it first.
     */
    public void Save(boolean toTop) {
        if (toTop)
            lastTime = System.currentTimeMillis();
        if (id != 0) {
            try {
                dao().update(this);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateMe() {
        me = CMUser.getOrCreateFromDB(XmppConnection.getInstance().getMe());
    }

    public boolean SendTextMessage(String text) {
        Message m = newMessage();
        m.setBody(text);
        return send(m);
    }

    /**
     * Shares what args name: a question when it holds "qaimage", else a course. A non-empty
     * "content" follows as a text message.
     */
    public void SendShareMessage(Bundle args) {
        Message m = newMessage();
        if (args.containsKey("qaimage")) {
            ShareQuestion share = new ShareQuestion();
            share.qaid = args.getString("questionid");
            share.question = args.getString("question");
            share.questioner = args.getString("name");
            m.addExtension(share);
        } else {
            ShareCourse share = new ShareCourse();
            share.sid = args.getString("sid");
            share.title = args.getString("title");
            if (args.getString("image") != null)
                share.image = args.getString("image");
            share.model = args.getInt("model");
            m.addExtension(share);
        }
        send(m);
        String content = args.getString("content");
        if (content != null && content.length() > 0)
            SendTextMessage(content);
    }

    public void SendPicMessage(int code, Photo photo) {
        Message m = newMessage();
        m.addExtension(new SendPhoto(photo));
        send(m);
    }

    /**
     * Sends a failed message again, under its first id.
     */
    public void resendMessage(CMMessage msg) {
        Message m = newMessage();
        m.setPacketID(msg.msgId);
        if (msg.body != null && msg.body.length() > 0)
            m.setBody(msg.body);
        for (PacketExtension ext : new PacketExtension[]{msg.share, msg.send, msg.shareQA}) {
            if (ext != null)
                m.addExtension(ext);
        }
        msg.isSend = 1;
        store(msg);
        deliver(msg, m);
    }

    private Message newMessage() {
        updateMe();
        Message m = new Message(to.jid, groupChat ? Message.Type.groupchat : Message.Type.chat);
        m.setFrom(me.jid);
        m.addExtension(me);
        return m;
    }

    private boolean send(Message m) {
        CMMessage msg = CMMessage.createToDBWith(m, 1);
        if (msg == null)
            return false;
        mMessages.add(msg);
        deliver(msg, m);
        return true;
    }

    /**
     * A chat message is sent (isSend 2) once handed over; a group message when the room echoes it.
     * Offline it fails (isSend 0).
     */
    private void deliver(CMMessage msg, Message m) {
        XmppConnection xmpp = XmppConnection.getInstance();
        try {
            if (groupChat && !xmpp.isJoined(to.jid))
                throw new SmackException.NotConnectedException();
            xmpp.sendPacket(m);
            if (!groupChat)
                msg.isSend = 2;
        } catch (SmackException.NotConnectedException e) {
            msg.isSend = 0;
        }
        // a group message stays 1 here: the room's echo may have stored 2 already
        if (msg.isSend != 1)
            store(msg);
        changed(msg);
    }

    private static void store(CMMessage msg) {
        try {
            XmppConnection.getInstance().getHelper().getMsgDao().update(msg);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A message came (isNew) or came back (a room's echo, history known already). Runs on the main
     * thread.
     */
    void onReceived(CMMessage msg, boolean isNew) {
        int i = mMessages.indexOf(msg);
        if (i >= 0)
            mMessages.set(i, msg);
        else if (isNew)
            mMessages.add(msg);
        else
            return;
        if (isNew) {
            if (!mFlag && !msg.who.jid.equalsIgnoreCase(XmppConnection.getInstance().getMe()))
                count++;
            if (msg.admin != null)
                CMAdminMessageList.callbackAdminMsg(msg.admin);
        }
        changed(msg);
    }

    private void changed(CMMessage msg) {
        Save(true);
        notifyListeners(MsgType.Add, Collections.singletonList(msg));
        CMChatList.getInstance().changed(this);
    }

    void notifyListeners(final MsgType type, final List<CMMessage> msgs) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IMChatListener l : mListeners)
                    l.onMessageChanged(type, msgs);
            }
        });
    }
}
