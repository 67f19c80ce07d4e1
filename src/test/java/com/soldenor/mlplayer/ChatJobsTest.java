package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.hudong.CMAdminMessageList;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.hudong.CMChatListFragment;
import com.soldenor.mlplayer.hudong.CMMyGroup;
import com.soldenor.mlplayer.hudong.CMUserList;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.zyhy.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jobs 64-72: chat on Prosody from the launcher, signed in as chen, with zhao as the colleague on a
 * Smack connection of the test's own and on the stand-in server's API.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private AppDriver app;
    private final List<XMPPTCPConnection> colleagues = new ArrayList<>();
    /** Messages that reached the colleagues' connections. */
    private final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();

    @Before
    public void signedOut() throws Exception {
        AppDriver.server();
        // The native core and the chat singletons outlive each test's application.
        CMSettings.GetInstance().LogoutWithClearSid();
        XmppConnection.getInstance().closeConnection();
        CMChatList.getInstance().Close();
        CMAdminMessageList.getInstance().Close();
        CMMyGroup.getInstance().clear();
        CMUserList.getInstance().clear();
    }

    @After
    public void disconnect() throws Exception {
        for (XMPPTCPConnection c : colleagues) {
            c.disconnect();
        }
        XmppConnection.getInstance().closeConnection();
    }

    /** The colleague signed in to Prosody; what reaches it lands in received. */
    private XMPPTCPConnection colleague(String user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection c = new XMPPTCPConnection(config);
        c.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                received.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        c.connect();
        c.login(user, "123456", "test");
        colleagues.add(c);
        return c;
    }

    /** A message of the colleague's that holds text, waited for up to 15 s while the app runs. */
    private Message receivedWith(String text) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            app.idle(50);
            Message m = received.poll(10, TimeUnit.MILLISECONDS);
            if (m != null && m.toXML().toString().contains(text)) {
                return m;
            }
        }
        throw new AssertionError("no message with " + text);
    }

    /** One operation of the stand-in server as user (a session of its own), the reply's text. */
    static String api(String user, String op, String params) throws Exception {
        String login = post("login", "eid=demo&user=" + user + "&pwd=123456");
        Matcher sid = Pattern.compile("SID=\"([^\"]+)\"").matcher(login);
        assertTrue(login, sid.find());
        return post(op + "?sid=" + sid.group(1), params);
    }

    private static String post(String op, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.PORT + "/api/" + op).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs in as chen and opens the Interaction tab, once the chat server is signed in to. */
    private CMMainUI interactionTab() throws Exception {
        StartJobsTest.typeLogin(app.waitForTop(CMLoginUI.class), "demo", "chen", "123456");
        CMMainUI main = app.waitForTop(CMMainUI.class);
        RadioGroup tabs = main.findViewById(R.id.menu);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals("Interaction")) {
                tabs.getChildAt(i).performClick();
            }
        }
        assertTrue("chat not signed in", app.waitFor(() -> CMChatList.getInstance().isConnected));
        return main;
    }

    /** The visible text view showing exactly text, on the top activity. */
    private TextView find(String text) {
        return find(app.top().getWindow().getDecorView(), text);
    }

    private static TextView find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Waits for text on screen and taps it, or the nearest clickable view around it. */
    private View tap(String text) throws Exception {
        assertTrue(text + " not in\n" + app.screenText(), app.waitFor(() -> find(text) != null));
        View v = find(text);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.idle(300);
        return v;
    }

    /** The list row (a child of a RecyclerView) that shows text. */
    private View rowOf(String text) {
        View v = find(text);
        assertNotNull(text + " not in\n" + app.screenText(), v);
        while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static Fragment pageOf(CMMainUI main, Class<? extends Fragment> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (Fragment inner : f.getChildFragmentManager().getFragments()) {
                if (cls.isInstance(inner)) {
                    return inner;
                }
            }
        }
        return null;
    }

    @Test
    public void chatListCountsUnreadMessagesAndDeletesAChat() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = interactionTab();
        XMPPTCPConnection zhao = colleague("zhao");
        for (String text : new String[] {"Are you free?", "Lunch at noon"}) {
            Message m = new Message("chen@localhost", Message.Type.chat);
            m.setBody(text);
            zhao.sendPacket(m);
        }
        assertTrue(app.screenText(), app.waitFor(() -> app.screenText().contains("Lunch at noon")));
        View row = rowOf("zhao");
        assertEquals("2", ((TextView) row.findViewById(R.id.sessionnum)).getText().toString());
        assertEquals(2, CMChatList.getInstance().getUnreadCount());

        row.performLongClick();
        CMChatListFragment list = (CMChatListFragment) pageOf(main, CMChatListFragment.class);
        list.onContextItemSelected(new RoboMenuItem(0));
        assertTrue(app.waitFor(() -> !app.screenText().contains("Lunch at noon")));
        assertEquals(0, CMChatList.getInstance().getUnreadCount());
    }
}
