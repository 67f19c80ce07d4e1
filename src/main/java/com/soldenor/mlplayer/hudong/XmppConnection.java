/*
 * Keeps one process-wide XMPP connection for the signed-in user, together with the set of chat
 * rooms to be in. connect opens the connection and signs in, and closeConnection drops both the
 * connection and the room lists. After a successful reconnect, the remembered rooms are rejoined
 * on the worker thread before the chat list is marked connected again. The static block registers
 * one ExtensionProvider per message extension, so incoming elements become those classes. The
 * connection and the room maps are guarded by the instance lock, while the blocking room joins run
 * outside it.
 */
package com.soldenor.mlplayer.hudong;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.hudong.db.DatabaseHelper;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat connection of the signed-in user: the XMPP host, JID and password that CMSettings got at
 * login, plain authentication without TLS. Smack reconnects a dropped connection, and the rooms are
 * joined again then. It also holds the app's database helper. Network work runs in order on one
 * worker thread (execute).
 */
public class XmppConnection {
    /**
     * Lazily created singleton. getInstance is synchronized, so two threads can't each make one.
     */
    private static XmppConnection pTHIS = null;

    public static synchronized XmppConnection getInstance() {
        if (pTHIS == null)
            pTHIS = new XmppConnection();

        return pTHIS;
    }

    private static final int PORT = 5222;
    private static final String RESOURCE = "mlplayer";

    static {
        // Puts PLAIN first in Smack's SASL preference order. Each element name and namespace pair
        // is then mapped to a provider that builds the matching class.
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        ProviderManager.addExtensionProvider(CMUser.ELEMENT, CMUser.NAMESPACE, new ExtensionProvider(CMUser.class));
        ProviderManager.addExtensionProvider(AdminMessage.ELEMENT, AdminMessage.NAMESPACE, new ExtensionProvider(AdminMessage.class));
        ProviderManager.addExtensionProvider(ShareCourse.ELEMENT, ShareCourse.NAMESPACE, new ExtensionProvider(ShareCourse.class));
        ProviderManager.addExtensionProvider(SendPhoto.ELEMENT, SendPhoto.NAMESPACE, new ExtensionProvider(SendPhoto.class));
        ProviderManager.addExtensionProvider(ShareQuestion.ELEMENT, ShareQuestion.NAMESPACE, new ExtensionProvider(ShareQuestion.class));
    }

    private DatabaseHelper mHelper = null;
    private XMPPTCPConnection mConnection = null;
    /**
     * The JID mConnection signs in as.
     */
    private String mUser = null;
    /**
     * The rooms to be in, with their passwords.
     */
    private final Map<String, String> mRoomPwds = new HashMap<String, String>();
    /**
     * Room objects keyed by room JID. An entry can exist without a finished join, so isJoined asks
     * the object itself.
     */
    private final Map<String, MultiUserChat> mRooms = new HashMap<String, MultiUserChat>();
    /**
     * A single thread, so tasks passed to execute run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    private XmppConnection() {
    }

    public void setHelper(DatabaseHelper helper) {
        mHelper = helper;
    }

    public DatabaseHelper getHelper() {
        return mHelper;
    }

    /**
     * The signed-in user's bare JID.
     */
    public String getMe() {
        return StringUtils.parseBareAddress(CMSettings.GetInstance().GetXMPPJid());
    }

    /**
     * The JID that sends the group notices (AdminMessage).
     */
    public String getAdmin() {
        return CMSettings.GetInstance().GetXMPPManager();
    }

    void execute(Runnable task) {
        mWorker.execute(task);
    }

    /**
     * Connects and signs in as the user CMSettings holds, after closing the connection of a user
     * signed in before. Returns whether signed in.
     */
    synchronized boolean connect() {
        // A JID different from the one mConnection signed in as means another user logged in.
        // Closing first also clears that user's rooms.
        String me = getMe();
        if (mConnection != null && !me.equals(mUser))
            closeConnection();
        try {
            if (mConnection == null) {
                // The XMPP service name is the domain part of the JID, while the socket goes to
                // the hostname from CMSettings on port 5222.
                ConnectionConfiguration config = new ConnectionConfiguration(CMSettings.GetInstance().GetXMPPHostname(),
                        PORT, StringUtils.parseServer(me));
                config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
                config.setReconnectionAllowed(true);
                mConnection = new XMPPTCPConnection(config);
                // Listeners are attached only when a new connection object is built, so a repeated
                // connect adds none. Only Message packets reach CMChatList.
                mConnection.addPacketListener(CMChatList.getInstance(), new PacketTypeFilter(Message.class));
                mConnection.addConnectionListener(new AbstractConnectionListener() {
                    @Override
                    public void connectionClosedOnError(Exception e) {
                        CMChatList.getInstance().setConnected(false);
                    }

                    @Override
                    public void reconnectionSuccessful() {
                        // Rejoining blocks on each room, so it is posted to the worker rather than
                        // run inside the listener callback. The chat list is marked connected only
                        // after the rejoin attempts finish.
                        execute(new Runnable() {
                            @Override
                            public void run() {
                                rejoinRooms();
                                CMChatList.getInstance().setConnected(true);
                            }
                        });
                    }
                });
                // mUser is set only together with a fresh connection, so it always names the
                // account mConnection belongs to.
                mUser = me;
            }
            // Each step is skipped when already done, so calling connect on a live, signed-in
            // connection returns true at once.
            if (!mConnection.isConnected())
                mConnection.connect();
            if (!mConnection.isAuthenticated())
                mConnection.login(StringUtils.parseName(me), CMSettings.GetInstance().GetXMPPPwd(), RESOURCE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in connecting or logging in discards the half-made connection and the
            // room lists, so the next call starts from scratch.
            closeConnection();
            return false;
        }
    }

    /**
     * The room lists are cleared even when there is no connection, so a later connect has no rooms
     * to rejoin until joinRoom is called.
     */
    public synchronized void closeConnection() {
        if (mConnection != null) {
            try {
                mConnection.disconnect();
            } catch (SmackException.NotConnectedException e) {
                // already down
            }
            mConnection = null;
            mUser = null;
        }
        mRooms.clear();
        mRoomPwds.clear();
    }

    void sendPacket(Packet packet) throws SmackException.NotConnectedException {
        // mConnection is read once into a local, so a closeConnection on another thread cannot
        // null it between the check and the send.
        XMPPTCPConnection connection = mConnection;
        if (connection == null || !connection.isAuthenticated())
            throw new SmackException.NotConnectedException();
        connection.sendPacket(packet);
    }

    /**
     * Joins the room, with my JID as nickname, unless already in it. Blocks until the room answers;
     * returns whether in the room.
     */
    boolean joinRoom(String room, String pwd) {
        MultiUserChat muc;
        synchronized (this) {
            if (mConnection == null || !mConnection.isAuthenticated())
                return false;
            // A null pwd keeps a password stored earlier for that room, while a room not yet known
            // is recorded even with null. Example: joinRoom(r, "x") then joinRoom(r, null) joins
            // with "x".
            if (pwd != null || !mRoomPwds.containsKey(room))
                mRoomPwds.put(room, pwd);
            pwd = mRoomPwds.get(room);
            muc = mRooms.get(room);
            if (muc == null)
                mRooms.put(room, muc = new MultiUserChat(mConnection, room));
        }
        // The join runs outside the lock, so a slow room answer doesn't hold up other synchronized
        // calls such as isRoom or closeConnection.
        if (muc.isJoined())
            return true;
        try {
            muc.join(getMe(), pwd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void rejoinRooms() {
        Map<String, String> rooms;
        synchronized (this) {
            // the old room objects still believe they are in
            mRooms.clear();
            // The map is copied under the lock; joinRoom takes the lock itself for each room.
            rooms = new HashMap<String, String>(mRoomPwds);
        }
        for (Map.Entry<String, String> room : rooms.entrySet())
            joinRoom(room.getKey(), room.getValue());
    }

    synchronized void leaveRoom(String room) {
        // Removing the password means rejoinRooms no longer brings the room back after a
        // reconnect.
        mRoomPwds.remove(room);
        MultiUserChat muc = mRooms.remove(room);
        try {
            if (muc != null && muc.isJoined())
                muc.leave();
        } catch (SmackException.NotConnectedException e) {
            // the room forgets us anyway
        }
    }

    /**
     * Whether the JID is a room I am to be in.
     */
    synchronized boolean isRoom(String jid) {
        // Answers from the password map, so a room counts even before its join finishes or after a
        // join failed.
        return mRoomPwds.containsKey(jid);
    }

    synchronized boolean isJoined(String room) {
        MultiUserChat muc = mRooms.get(room);
        return muc != null && muc.isJoined();
    }

    /**
     * Reads one of the message extensions: each attribute sets the public field of that name.
     */
    static class ExtensionProvider implements PacketExtensionProvider {
        private final Class<? extends PacketExtension> mType;

        ExtensionProvider(Class<? extends PacketExtension> type) {
            mType = type;
        }

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // newInstance reaches the package-private no-argument constructors because this class
            // is in the same package.
            PacketExtension ext = mType.newInstance();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                try {
                    // getField finds only public fields, so localId can't be set from XML. An
                    // unknown attribute, or a non-numeric value for an int field, is skipped.
                    // Example: model="2" on browseitem sets ShareCourse.model to 2.
                    Field field = mType.getField(parser.getAttributeName(i));
                    String value = parser.getAttributeValue(i);
                    field.set(ext, field.getType() == int.class ? Integer.valueOf(value) : value);
                } catch (NoSuchFieldException | NumberFormatException e) {
                    // not one of ours
                }
            }
            // Advances to the end tag at the start tag's depth, consuming any child elements, so
            // the parser is left at the end of this extension.
            int depth = parser.getDepth();
            do {
                parser.next();
            } while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() != depth);
            return ext;
        }
    }
}
