/*
 * Drives the app's chat features end to end under Robolectric. Each test launches the app with
 * AppDriver, signs in through the login screen and opens the Interaction tab, then acts as the
 * user while separate Smack XMPP connections play colleagues, whose incoming messages all land in
 * one shared queue. Assertions check the screen and also the outside world: what the colleague
 * connections receive, and group state read back through the HTTP API, which logs in afresh on
 * each call. Setup resets process-wide chat singletons before each test and teardown closes every
 * connection, so one test's chats and sessions do not leak into the next.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.phone.DialogActivity;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.ui.RadioButtonCustom;
import com.soldenor.mlplayer.photopicker.fragment.ImagePagerFragment;
import com.soldenor.mlplayer.hudong.AdminMessage;
import com.soldenor.mlplayer.hudong.CMAdminMessageList;
import com.soldenor.mlplayer.hudong.CMChatFragment;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.hudong.CMChatListFragment;
import com.soldenor.mlplayer.hudong.CMGroupInfoFragment;
import com.soldenor.mlplayer.hudong.SendPhoto;
import com.soldenor.mlplayer.hudong.ShareCourse;
import com.soldenor.mlplayer.hudong.CMMyGroup;
import com.soldenor.mlplayer.hudong.CMUserList;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.zyhy.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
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
 * Chat on Prosody from the launcher, signed in as lin, with guo as the colleague on a
 * Smack connection of the test's own and on the stand-in server's API.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Assigned by each test from AppDriver.launch(); every helper below reads it, so none may run
     * before that call.
     */
    private AppDriver app;
    /**
     * Each connection opened by colleague(), kept so disconnect() can close all of them after the
     * test, whether it passed or failed.
     */
    private final List<XMPPTCPConnection> colleagues = new ArrayList<>();
    /** Messages that reached the colleagues' connections. */
    private final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();

    /**
     * Runs before each test, while the previous test's application is gone but static state in the
     * process is not.
     */
    @Before
    public void signedOut() throws Exception {
        // Makes sure the HTTP server is up and signs the native core out, so every test starts at
        // the login screen.
        AppDriver.signedOut();
        // The chat singletons outlive each test's application too.
        XmppConnection.getInstance().closeConnection();
        // The chat list, the system message list and the group and user lists are singletons;
        // closing and clearing them keeps unread counts, chats and groups of an earlier test out
        // of this one.
        CMChatList.getInstance().Close();
        CMAdminMessageList.getInstance().Close();
        CMMyGroup.getInstance().clear();
        CMUserList.getInstance().clear();
    }

    /**
     * JUnit runs this after every test, including failed ones, so no XMPP session stays open into
     * the next test.
     */
    @After
    public void disconnect() throws Exception {
        for (XMPPTCPConnection c : colleagues) {
            c.disconnect();
        }
        XmppConnection.getInstance().closeConnection();
    }

    /** The colleague signed in to Prosody; what reaches it lands in received. */
    private XMPPTCPConnection colleague(String user) throws Exception {
        // A direct connection to the local XMPP server on port 5222 with the service name
        // localhost; disabling security skips TLS, so the connection works without certificates.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection c = new XMPPTCPConnection(config);
        // The listener is filtered to Message packets, so the cast below never meets another
        // packet type; it may run on a connection thread, which is why the target is a thread-safe
        // blocking queue.
        c.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // Every colleague feeds the same queue, so a wait on it cannot tell which
                // colleague received a message unless the test checks the address.
                received.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        // Connect must come before login; every colleague account uses the password 123456 and the
        // resource "test".
        c.connect();
        c.login(user, "123456", "test");
        colleagues.add(c);
        return c;
    }

    /** A message of the colleague's that holds text, waited for up to 15 s while the app runs. */
    private Message receivedWith(String text) throws Exception {
        // One 15 s deadline for the whole wait, as in AppDriver.waitFor.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling on each round keeps the app's main looper running, so the app actually sends
            // while the test waits; a bare blocking poll would stall the app and nothing would
            // arrive.
            app.idle(50);
            Message m = received.poll(10, TimeUnit.MILLISECONDS);
            // Matches anywhere in the serialised stanza, not only the body, so extension element
            // names such as imageitem or browseitem can be searched. Messages that do not match
            // are dropped from the queue for good, so a later wait cannot find them.
            if (m != null && m.toXML().toString().contains(text)) {
                return m;
            }
        }
        // Reached only when nothing matching arrived within the deadline.
        throw new AssertionError("no message with " + text);
    }

    /** A group notice of kind no that reached the colleague. */
    private AdminMessage notice(int no) throws Exception {
        // Each receivedWith call has its own 15 s budget, so when no notice arrives at all it
        // throws from there before this outer deadline ends; notices of other kinds are consumed
        // and skipped.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Message m = receivedWith("custom_content");
            // The extension is looked up by element name custom_content and namespace
            // xmpp:soldenor; the cast expects the registered provider to have parsed it into an
            // AdminMessage.
            AdminMessage a = (AdminMessage) m.getExtension("custom_content", "xmpp:soldenor");
            if (a.no == no) {
                // The bare address drops the resource, so any resource of admin@localhost passes.
                assertEquals("admin@localhost", StringUtils.parseBareAddress(m.getFrom()));
                return a;
            }
        }
        throw new AssertionError("no notice " + no);
    }

    /** One operation of the stand-in server as user (a session of its own), the reply's text. */
    static String api(String user, String op, String params) throws Exception {
        // Each call logs in anew, so every operation runs in its own session; the session id is
        // taken from the SID="..." attribute of the login reply.
        String login = post("login", "eid=demo&user=" + user + "&pwd=123456");
        Matcher sid = Pattern.compile("SID=\"([^\"]+)\"").matcher(login);
        // The whole login reply is the failure message, so a rejected login shows the server's
        // answer.
        assertTrue(login, sid.find());
        // The session id travels in the query string while the operation's parameters go in the
        // form body.
        return post(op + "?sid=" + sid.group(1), params);
    }

    private static String post(String op, String body) throws Exception {
        // setDoOutput(true) makes HttpURLConnection send a POST; reading getInputStream throws an
        // IOException when the server answers with an error status, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.PORT + "/api/" + op).openConnection();
        c.setDoOutput(true);
        // Closing the output stream completes the request body before the reply is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs in as lin and opens the Interaction tab, once the chat server is signed in to. */
    private CMMainUI interactionTab() throws Exception {
        // Signs in to company demo as user lin, the account every test plays.
        StartJobsTest.typeLogin(app.waitForTop(CMLoginUI.class), "demo", "lin", "123456");
        CMMainUI main = app.waitForTop(CMMainUI.class);
        RadioGroup tabs = main.findViewById(R.id.menu);
        // The tab is chosen by its label, not its position; the loop keeps going after the match,
        // which only compares the remaining labels.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals("Interaction")) {
                tabs.getChildAt(i).performClick();
            }
        }
        // The tab alone does not prove the chat link is up; isConnected on the chat list is the
        // flag the app sets once it is signed in to the XMPP server.
        assertTrue("chat not signed in", app.waitFor(() -> CMChatList.getInstance().isConnected));
        return main;
    }

    /** The visible text view showing exactly text, on the top activity. */
    private TextView find(String text) {
        // Searches the whole window of the top activity, starting at its decor view.
        return find(app.top().getWindow().getDecorView(), text);
    }

    /**
     * Differs from AppDriver.find in two ways: edit fields never match, so text typed into a
     * search box does not count as a result, and a shown text that ends with two spaces and the
     * text matches too, so a question row showing a reward and then the title matches the title
     * alone.
     */
    private static TextView find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        // Null for anything that is not a read-only text view, which skips the match below and
        // only descends.
        String shown = v instanceof TextView && !(v instanceof EditText) ? ((TextView) v).getText().toString() : null;
        // A question's row leads its text with the reward.
        if (shown != null && (shown.equals(text) || shown.endsWith("  " + text))) {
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
        // Climbs while the view is not clickable, using isClickable rather than the listener check
        // of AppDriver.clickText, and stops at the top view if none is.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.idle(300);
        return v;
    }

    /** The list row (a child of a RecyclerView) that shows text. */
    private View rowOf(String text) {
        // Fails with the screen's text when nothing shows the text, instead of a null pointer
        // inside AppDriver.row.
        View v = find(text);
        assertNotNull(text + " not in\n" + app.screenText(), v);
        return AppDriver.row(v);
    }

    /**
     * Looks one level into child fragment managers, since the Interaction tab's pages live inside
     * another fragment of the main screen; returns null when no page of the class exists.
     */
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

    /**
     * Two messages from one colleague must raise the unread count on the chat row, on the chat
     * list and on the last tab's bubble to 2; deleting the chat drops it back to 0.
     */
    @Test
    public void chatListCountsUnreadMessagesAndDeletesAChat() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = interactionTab();
        XMPPTCPConnection guo = colleague("guo");
        for (String text : new String[] {"Are you free?", "Lunch at noon"}) {
            Message m = new Message("lin@localhost", Message.Type.chat);
            m.setBody(text);
            guo.sendPacket(m);
        }
        app.waitForText("Lunch at noon");
        View row = rowOf("guo");
        assertEquals("2", ((TextView) row.findViewById(R.id.sessionnum)).getText().toString());
        assertEquals(2, CMChatList.getInstance().getUnreadCount());
        RadioGroup tabs = main.findViewById(R.id.menu);
        // The tab's bubble has no public getter, so the private field mBubble of the last tab
        // button is read by reflection.
        Field bubble = RadioButtonCustom.class.getDeclaredField("mBubble");
        bubble.setAccessible(true);
        assertEquals("2", bubble.get(tabs.getChildAt(tabs.getChildCount() - 1)));

        // The long click lets the fragment register its context menu, but the host shows no menu,
        // so a menu item with id 0 is handed to the fragment directly; the test then expects the
        // chat gone and nothing unread.
        row.performLongClick();
        CMChatListFragment list = (CMChatListFragment) pageOf(main, CMChatListFragment.class);
        list.onContextItemSelected(new RoboMenuItem(0));
        assertTrue(app.waitFor(() -> !app.screenText().contains("Lunch at noon")));
        assertEquals(0, CMChatList.getInstance().getUnreadCount());

        // The header's search: my groups by name, and the directory's quick search.
        EditText key = headerSearch();
        // "Lunch" first matches one of the user's groups by name.
        key.setText("Lunch");
        assertTrue(app.waitFor(() -> find("Lunch club") != null));
        // The new text should empty the group rows before the directory's reply for it arrives.
        key.setText("Guo Q");
        // The group rows go at the next layout, before the directory answers.
        View decor = app.top().getWindow().getDecorView();
        // Measuring and laying out the decor view at its current size runs the pending list update
        // now, so the group row is already gone when checked, before any idling lets the directory
        // answer.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        assertNull(find("Lunch club"));
        // A directory result opens a one-to-one chat with that person.
        tap("Guo Qiang");
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMChatFragment));
    }

    /** Opens the screen's header search (my groups and the directory); its text field. */
    private EditText headerSearch() throws Exception {
        // The search icon is found by its id among shown views; tapping it opens a DialogActivity
        // whose field has the id edit.
        AppDriver.find(app.top().getWindow().getDecorView(), v -> v.getId() == R.id.messageSearch).performClick();
        assertTrue(app.waitFor(() -> app.top() instanceof DialogActivity));
        return app.top().findViewById(R.id.edit);
    }

    /** Types text into the chat's input and taps Send. */
    private void send(String text) throws Exception {
        ((EditText) app.top().findViewById(R.id.edit)).append(text);
        // The Send button has the id replaycomit; idling afterwards lets the app hand the message
        // to its connection.
        app.top().findViewById(R.id.replaycomit).performClick();
        app.idle(300);
    }

    /** The chat fragment's "+" opens the photo picker; the user picks a picture. */
    private void sendPicture() throws Exception {
        // A real 40 by 30 PNG in the app's cache directory, so the upload has a readable file to
        // send.
        File picture = new File(app.top().getCacheDir(), "sunset.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity chat = app.top();
        // The "+" button starts the photo picker activity; the wait ends once AppDriver has pushed
        // it on top.
        chat.findViewById(R.id.add).performClick();
        assertTrue(app.waitFor(() -> app.top() != chat));
        ArrayList<Photo> photos = new ArrayList<>();
        // The test plays the picker: it sets an OK result with the chosen photo under
        // SELECTED_PHOTOS and finishes, and AppDriver delivers that result to the chat with the
        // request code it started with.
        photos.add(new Photo(1, picture.getPath()));
        app.top().setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", photos));
        app.top().finish();
        // Back on the chat once AppDriver has removed the finished picker.
        assertTrue(app.waitFor(() -> app.top() == chat));
    }

    @Test
    public void oneToOneChatSendsTextEmojiAPictureAndResendsAFailedMessage() throws Exception {
        // Covers text with an emoji, a picture message, opening the picture viewer and resending a
        // message that failed while offline.
        app = AppDriver.launch();
        interactionTab();
        XMPPTCPConnection guo = colleague("guo");
        Message hello = new Message("lin@localhost", Message.Type.chat);
        hello.setBody("Hello Chen");
        guo.sendPacket(hello);
        tap("guo");
        app.waitForText("Hello Chen");

        // Send stays disabled while the input is empty.
        assertFalse(app.top().findViewById(R.id.replaycomit).isEnabled());
        EditText edit = app.top().findViewById(R.id.edit);
        // The caret goes to the end so the emoji lands after the text.
        edit.setText("Hi Zhao ");
        edit.setSelection(edit.length());
        app.top().findViewById(R.id.face).performClick();
        ((ViewGroup) ((ViewGroup) app.top().findViewById(R.id.faceLayout)).getChildAt(0)).getChildAt(0).performClick();
        // The first entry of the emoji panel was added above; the body carries it as the code
        // [f01] after "Hi Zhao ".
        app.top().findViewById(R.id.replaycomit).performClick();
        assertEquals("Hi Zhao [f01]", receivedWith("Hi Zhao").getBody());

        // The picture reaches the colleague as an imageitem extension whose url points into the
        // server's /files/up/ folder, and fetching that url must answer 200.
        sendPicture();
        SendPhoto sent = (SendPhoto) receivedWith("imageitem").getExtension("imageitem", "xmpp:soldenor:image");
        assertTrue(sent.url, sent.url.startsWith("http://127.0.0.1:" + AppDriver.PORT + "/files/up/"));
        assertEquals(200, ((HttpURLConnection) new URL(sent.url).openConnection()).getResponseCode());
        Activity chat = app.top();
        // The picture view is found by id; its parent takes the tap and opens the image pager.
        View picture = AppDriver.find(app.top().getWindow().getDecorView(), v -> v.getId() == R.id.imageMsg);
        assertNotNull(picture);
        ((View) picture.getParent()).performClick();
        assertTrue(app.waitFor(() -> app.top() != chat));
        Fragment viewer = app.fragment();
        assertTrue(String.valueOf(viewer), viewer instanceof ImagePagerFragment);
        app.back();

        // Closing the app's own connection makes the next send fail, so its row shows the error
        // icon.
        XmppConnection.getInstance().closeConnection();
        send("Are you there?");
        View failed = rowOf("Are you there?");
        assertEquals(View.VISIBLE, failed.findViewById(R.id.imgSendError).getVisibility());
        // Load reconnects the chat list; the resend below must wait until it reports connected.
        CMChatList.getInstance().Load();
        assertTrue(app.waitFor(() -> CMChatList.getInstance().isConnected));
        // Tapping the failed bubble asks whether to resend, and the positive button sends it
        // again.
        failed.findViewById(R.id.chat).performClick();
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Are you there?", receivedWith("Are you there?").getBody());
        // The error icon must hide once the resend succeeded.
        assertTrue(app.waitFor(() -> rowOf("Are you there?").findViewById(R.id.imgSendError).getVisibility() != View.VISIBLE));
    }

    /** The Groups page of the Interaction tab. */
    private void groupsPage(CMMainUI main) throws Exception {
        ((ViewPager) main.findViewById(R.id.contentViewPagerQA)).setCurrentItem(1);
        // Lets the pager's page change and its fragment settle before the test taps a row.
        app.idle(300);
    }

    @Test
    public void groupChatSendsAndReceivesInTheGroupsRoom() throws Exception {
        // The colleague joins the room lunch1900 on conference.localhost with the nickname
        // guo@localhost before the app opens it, so it receives the app's messages.
        app = AppDriver.launch();
        groupsPage(interactionTab());
        XMPPTCPConnection guo = colleague("guo");
        MultiUserChat room = new MultiUserChat(guo, "lunch1900@conference.localhost");
        room.join("guo@localhost");
        tap("Lunch club");
        // Sent after the app has opened the room, so the app should receive it while the chat
        // shows.
        room.sendMessage("Table for two");
        app.waitForText("Table for two");
        send("Coming!");
        Message coming = receivedWith("Coming!");
        assertEquals(Message.Type.groupchat, coming.getType());
        // The app joins with its full address as nickname, so the colleague sees the message from
        // the room address followed by lin@localhost.
        assertEquals("lunch1900@conference.localhost/lin@localhost", coming.getFrom());
        // Pictures in a room go as group chat messages too.
        sendPicture();
        assertEquals(Message.Type.groupchat, receivedWith("imageitem").getType());
    }

    /**
     * Formats a string resource through the top activity, so an activity must be on top when it is
     * called.
     */
    private String text(int id, Object... args) {
        return app.top().getString(id, args);
    }

    @Test
    public void groupInfoIsEditedByAnAdminThenLeft() throws Exception {
        // Opens a group's info from the chat's first menu item, sets its picture, renames it and
        // finally leaves it.
        app = AppDriver.launch();
        groupsPage(interactionTab());
        tap("Book club");
        app.clickMenuItem(0);
        app.waitForText("One book a month");
        String info = app.screenText();
        // The info screen must show the owner line, the room number 1901 and a member count of 2.
        for (String shown : new String[] {text(R.string.groupowner, "guo"), "1901", "2"}) {
            assertTrue(shown + " not in\n" + info, info.contains(shown));
        }

        // The header's picture: the photo picker hands the chosen picture to the screen.
        File picture = new File(app.top().getCacheDir(), "club.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker is skipped: selectPicFinish gets the photo directly, and the upload is
        // checked by polling the group's IconUrl through the API.
        CMGroupInfoFragment groupInfo = (CMGroupInfoFragment) app.fragment();
        groupInfo.selectPicFinish(0, new Photo(1, picture.getPath()));
        assertTrue(app.waitFor(() -> {
            // A BooleanSupplier cannot throw checked exceptions, so API failures are rethrown as
            // assertion errors.
            try {
                return api("guo", "group", "id=r1901").contains("IconUrl=\"http://127.0.0.1:" + AppDriver.PORT + "/files/up/");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));

        // Tapping the name on the info screen opens an editor whose field has the id edit.
        tap("Book club");
        EditText name = app.top().findViewById(R.id.edit);
        assertEquals("Book club", name.getText().toString());
        // An empty name is refused with the updategroupinfo toast before anything goes to the
        // server.
        name.setText("");
        app.clickMenuItem(0);
        assertEquals(text(R.string.updategroupinfo, text(R.string.groupname)), ShadowToast.getTextOfLatestToast());
        name.setText("Book lovers");
        app.clickMenuItem(0);
        // The success toast, then the new name on screen and on the server.
        assertTrue(app.toastIs(R.string.succefullupdate));
        app.waitForText("Book lovers");
        assertTrue(api("guo", "group", "id=r1901").contains("Name=\"Book lovers\""));

        // Leaving asks for confirmation, then shows a second dialog with the success message that
        // must also be confirmed.
        tap(text(R.string.exitgroup));
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().equals(text(R.string.exitgroup_success))));
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        // The member count drops from 2 to 1 once the user has left.
        assertTrue(api("guo", "group", "id=r1901").contains("UserCount=\"1\""));
    }

    /** Interaction's "+" menu, then the popup's item with text. */
    private void plusMenu(String item) throws Exception {
        // The first toolbar item of the Interaction screen opens a popup window, which Robolectric
        // records as the latest popup of the application.
        app.clickMenuItem(0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", popup);
        TextView t = find(popup.getContentView(), item);
        assertNotNull(item, t);
        // The popup's entry is a list row, so the tap goes to the row holding the matched text.
        AppDriver.row(t).performClick();
        app.idle(300);
    }

    /** Types key into the group search and presses the keyboard's search key. */
    private void searchGroup(String key) throws Exception {
        // onEditorAction with IME_ACTION_SEARCH runs the same handler the keyboard's search key
        // would.
        EditText edit = app.top().findViewById(R.id.edit);
        edit.setText(key);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.idle(300);
    }

    @Test
    public void findAndJoinAnOpenGroupAndApplyToAnother() throws Exception {
        // Searches groups, is refused by one, joins an open one, then applies to one that needs
        // approval and is accepted by its admin through the API.
        app = AppDriver.launch();
        CMMainUI main = interactionTab();
        XMPPTCPConnection guo = colleague("guo");
        plusMenu(text(R.string.selectgroup));
        Activity search = app.top();
        // A search of only a space counts as empty and is refused with a toast.
        searchGroup(" ");
        assertEquals(text(R.string.search_empty), ShadowToast.getTextOfLatestToast());

        // This group's details refuse joining with the group_unable_join toast.
        searchGroup("Sales corner");
        tap("Sales corner");
        tap(text(R.string.joingroup));
        assertEquals(text(R.string.group_unable_join), ShadowToast.getTextOfLatestToast());
        app.back();

        // An open group is joined at once; the screen closes back to the search and the API shows
        // 2 members.
        searchGroup("photo");
        tap("Photo walk");
        tap(text(R.string.joingroup));
        assertTrue(app.waitFor(() -> app.top() == search));
        assertEquals(text(R.string.group_join1, "Photo walk"), ShadowToast.getTextOfLatestToast());
        assertTrue(api("guo", "group", "id=r1903").contains("UserCount=\"2\""));

        // This group needs approval: a dialog asks for a reason, and the application reaches the
        // colleague as notice 101 naming the room r1904 and the applicant u1900.
        searchGroup("Chess");
        tap("Chess society");
        tap(text(R.string.joingroup));
        AlertDialog dialog = AppDriver.dialog();
        AppDriver.findType(dialog.getWindow().getDecorView(), EditText.class).setText("I play every week");
        app.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.toastIs(R.string.sendsuccess));
        AdminMessage notice = notice(101);
        assertEquals("r1904", notice.roomid);
        assertEquals("u1900", notice.fromid);
        assertEquals("I play every week", notice.reason);

        // The colleague accepts through the API; after backing out to the main screen the group
        // must appear in the list.
        api("guo", "groupaccept", "id=r1904&user=u1900");
        while (app.top() != main) {
            app.back();
        }
        app.waitForText("Chess society");
        assertTrue(api("guo", "group", "id=r1904").contains("UserCount=\"2\""));
    }

    @Test
    public void createGroupRefusesAnEmptyNameThenListsTheNewGroup() throws Exception {
        // Saving a new group without a name is refused; with a name and a description the app
        // returns to the main screen and announces the group.
        app = AppDriver.launch();
        CMMainUI main = interactionTab();
        plusMenu(text(R.string.creategroup));
        // The first toolbar item of the create screen saves the group.
        app.clickMenuItem(0);
        assertEquals(text(R.string.updategroupinfo, text(R.string.groupname)), ShadowToast.getTextOfLatestToast());
        // A rare ideograph (U+20BB7) is a letter, not an emoji.
        ((EditText) app.top().findViewById(R.id.groupName)).setText("Design crew \uD842\uDFB7");
        ((EditText) app.top().findViewById(R.id.groupDesc)).setText("Fonts and colours");
        // The name ends with a supplementary character written as a surrogate pair, which must
        // survive into the toast and the lists.
        app.clickMenuItem(0);
        assertTrue(app.waitFor(() -> app.top() == main));
        assertEquals(text(R.string.group_created, "Design crew \uD842\uDFB7"), ShadowToast.getTextOfLatestToast());
        // The server's notice (200) brings the group's chat into the chat list.
        assertTrue(app.waitFor(() -> find("Design crew \uD842\uDFB7") != null));
        // The new group is opened from the Groups page, its info is shown and it is dissolved with
        // two confirmations.
        groupsPage(main);
        tap("Design crew \uD842\uDFB7");
        app.clickMenuItem(0);
        app.waitForText("Fonts and colours");
        tap(text(R.string.dissolvegroup));
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().equals(text(R.string.dissolvegroup_success))));
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        // A fresh API session searches groups by name after the dissolution and the reply must
        // carry code="4".
        assertTrue(api("guo", "groups", "key=Design crew").contains("code=\"4\""));
    }

    /** The shown row of the system messages that gives this reason. */
    private View noticeOf(String reason) throws Exception {
        // The reason line is built exactly as the screen shows it, label, colon and reason, since
        // find compares the whole text.
        String line = text(R.string.msg_reason) + ":" + reason;
        assertTrue(line, app.waitFor(() -> find(line) != null));
        return rowOf(line);
    }

    @Test
    public void systemMessagesAcceptAndRefuseApplicationsAndAcceptAnInvitation() throws Exception {
        // Other accounts use the API to apply twice to group r1906 and to invite user u1900 to
        // r1907; the invitation's line on the chat list leads to the system messages screen.
        app = AppDriver.launch();
        CMMainUI main = interactionTab();
        api("guo", "groupapply", "id=r1906&reason=Count me in");
        api("he", "groupapply", "id=r1906&reason=Me too");
        api("guo", "groupinvite", "id=r1907&users=u1900");
        String invited = text(R.string.group_invite, "Hiking");
        assertTrue(app.waitFor(() -> find(invited) != null));
        tap(invited);
        assertTrue(app.screenText().contains(text(R.string.adminmessage)));

        // Accepting the first application shows group_success, and the applicant's IsOccupant on
        // the server becomes 0.
        noticeOf("Count me in").findViewById(R.id.judge).performClick();
        assertTrue(app.toastIs(R.string.group_success));
        assertTrue(api("guo", "group", "id=r1906").contains("IsOccupant=\"0\""));

        View he = noticeOf("Me too");
        assertEquals("He Min", ((TextView) he.findViewById(R.id.name)).getText().toString());
        // The refused row is looked up again after idling, since the list may have rebuilt it; it
        // must show the turned label and the server IsOccupant -1.
        he.findViewById(R.id.refuse).performClick();
        app.idle(500);
        assertEquals(text(R.string.turned), ((TextView) noticeOf("Me too").findViewById(R.id.judgeInfo)).getText().toString());
        assertTrue(api("he", "group", "id=r1906").contains("IsOccupant=\"-1\""));

        View invitation = rowOf(invited);
        // Accepting the invitation adds the user, so the group shows 2 members.
        invitation.findViewById(R.id.judge).performClick();
        assertTrue(app.toastIs(R.string.addgroup_success));
        assertTrue(api("guo", "group", "id=r1907").contains("UserCount=\"2\""));

        // The first toolbar item with its confirmation clears the messages; the invitation must
        // vanish here and also from the main screen after going back.
        app.clickMenuItem(0);
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(find(invited) == null);
        app.back();
        assertTrue(app.top() == main);
        assertTrue(find(invited) == null);
    }

    @Test
    public void shareACourseToAChatAndOpenASharedCard() throws Exception {
        // Shares a course card into a chat, opens a card the colleague sends back, then shares
        // from the header search while a newer search reply arrives.
        app = AppDriver.launch();
        CMMainUI main = interactionTab();
        XMPPTCPConnection guo = colleague("guo");
        Message hello = new Message("lin@localhost", Message.Type.chat);
        hello.setBody("Any good courses?");
        guo.sendPacket(hello);
        assertTrue(app.waitFor(() -> find("Any good courses?") != null));

        // A course page's menu: Share.
        RadioGroup tabs = main.findViewById(R.id.menu);
        // The Courses tab is chosen by its label, as interactionTab does for Interaction.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals("Courses")) {
                tabs.getChildAt(i).performClick();
            }
        }
        tap("Product tour");
        Activity course = app.waitForTop(DetailActivity.class);
        Toolbar toolbar = AppDriver.shownToolbar(course.getWindow().getDecorView());
        // The course page's share action opens a chat picker in another DetailActivity; tapping a
        // chat asks for a note in a dialog.
        toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0);
        assertTrue(app.waitFor(() -> app.top() != course));
        app.waitForTop(DetailActivity.class);
        tap("guo");
        AlertDialog dialog = AppDriver.dialog();
        AppDriver.findType(dialog.getWindow().getDecorView(), EditText.class).setText("Worth a look");
        app.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The chat page sends the card and the note, says so and closes.
        assertTrue(app.toastIs(R.string.share_success));
        assertTrue(app.waitFor(() -> app.top() == course));
        // The card arrives as a browseitem extension in namespace xmpp:soldenor:share carrying the
        // course id and title, and the note follows as a separate message.
        ShareCourse card = (ShareCourse) receivedWith("browseitem").getExtension("browseitem", "xmpp:soldenor:share");
        assertEquals("c1100", card.sid);
        assertEquals("Product tour", card.title);
        assertEquals("Worth a look", receivedWith("Worth a look").getBody());

        Message back = new Message("lin@localhost", Message.Type.chat);
        // toXML is overridden to send a fixed card element for course k1, so the colleague sends
        // the same markup the app would.
        back.addExtension(new DefaultPacketExtension("browseitem", "xmpp:soldenor:share") {
            @Override
            public CharSequence toXML() {
                return "<browseitem xmlns='xmpp:soldenor:share' sid='k1' title='Leading a team' model='0'/>";
            }
        });
        guo.sendPacket(back);
        app.back();
        assertTrue(app.waitFor(() -> app.top() == main));
        ((RadioGroup) main.findViewById(R.id.menu)).getChildAt(tabs.getChildCount() - 1).performClick();
        // The card in the chat opens the course's info fragment.
        tap("guo");
        assertTrue(app.waitFor(() -> find("Leading a team") != null));
        Activity chat = app.top();
        rowOf("Leading a team").findViewById(R.id.chat).performClick();
        assertTrue(app.waitFor(() -> app.top() != chat));
        Fragment page = app.fragment();
        assertTrue(String.valueOf(page), page instanceof CMCourseInfoFragment);

        // Shared from the search: the tapped contact gets it, though a newer search answers meanwhile.
        colleague("zhang");
        // The colleague zhang was signed in just above so the shared message has a receiver; the
        // share starts from the course info page.
        Activity info = app.top();
        AppDriver.shownToolbar(info.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.menu_share, 0);
        assertTrue(app.waitFor(() -> app.top() != info));
        EditText key = headerSearch();
        key.setText("zh");
        assertTrue(app.waitFor(() -> find("Zhao Lei") != null));
        // The row is tapped while the reply for the newer text may still replace the list; the
        // share must still go to the tapped contact, which the check on the message's recipient
        // proves.
        key.setText("zho");
        rowOf("Zhang Wei").performClick();
        AlertDialog share = AppDriver.dialog();
        assertTrue(app.waitFor(() -> find("Zhao Lei") == null));
        AppDriver.findType(share.getWindow().getDecorView(), EditText.class).setText("Have a look");
        app.click(share, DialogInterface.BUTTON_POSITIVE);
        assertTrue(receivedWith("Have a look").getTo().startsWith("zhang@"));
    }

    /** Waits for a member row (name) of the members screen; the row. */
    private View memberRow(String name) throws Exception {
        // Waits up to 15 s for the name, failing with the screen's text, then returns its row.
        assertTrue(name + " not in\n" + app.screenText(), app.waitFor(() -> find(name) != null));
        return rowOf(name);
    }

    @Test
    public void membersAreSearchedRemovedMadeAdminAndInvited() throws Exception {
        // The colleague xu signs in first so the invitation notice at the end has a receiver in
        // the shared queue.
        app = AppDriver.launch();
        groupsPage(interactionTab());
        colleague("xu");
        tap("Project alpha");
        app.clickMenuItem(0);
        tap(text(R.string.groupmenber));
        memberRow("Guo Qiang");
        // The user's own row carries the groupload identity label.
        assertEquals(text(R.string.groupload), ((TextView) memberRow("Lin Hui").findViewById(R.id.identity)).getText().toString());
        ((EditText) app.top().findViewById(R.id.edit)).setText("He");
        // Typing filters the member list without a search key; idling lets the filter run.
        app.idle(300);
        assertTrue(find("He Min") != null && find("Guo Qiang") == null);
        ((EditText) app.top().findViewById(R.id.edit)).setText("H");
        // With the filter H, the first toolbar item brings up each row's member button, which
        // removes that member after confirmation.
        app.clickMenuItem(0);
        memberRow("He Min").findViewById(R.id.memberbutton).performClick();
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.toastIs(R.string.remove_groupmem_success));
        // After the removal the list reloads and must still apply the search text.
        assertTrue(app.waitFor(() -> find("He Min") == null));
        // The reloaded list still matches the search text.
        assertTrue(find("Lin Hui") != null && find("Guo Qiang") == null);
        app.back();

        // On the manager screen the second row sets admins, and the member button promotes a
        // member to the groupmanager label.
        tap(text(R.string.group_manager));
        ListView rows = app.top().findViewById(R.id.listview);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        app.idle(300);
        memberRow("Guo Qiang").findViewById(R.id.memberbutton).performClick();
        assertTrue(app.waitFor(() -> {
            TextView identity = rowOf("Guo Qiang").findViewById(R.id.identity);
            return identity.isShown() && identity.getText().toString().equals(text(R.string.groupmanager));
        }));
        app.back();

        rows = app.top().findViewById(R.id.listview);
        // The third row opens a dialog listing the join modes; choosing index 1 stores Flag 1 on
        // the server and closes the dialog view.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        ListView modes = AppDriver.findType(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        assertTrue(app.waitFor(() -> find(app.top().getResources().getStringArray(R.array.verify)[1]) != null));
        assertFalse(app.top().findViewById(R.id.dialog_view).isShown());
        assertTrue(api("guo", "group", "id=r1905").contains("Flag=\"1\""));

        rows = app.top().findViewById(R.id.listview);
        // The first row invites: searching, choosing a member and committing sends notice 100 for
        // room r1905.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        app.idle(300);
        EditText key = app.top().findViewById(R.id.edit);
        key.setText("Xu");
        View xu = memberRow("Xu Tao");
        xu.findViewById(R.id.choice).performClick();
        app.idle(300);
        app.top().findViewById(R.id.applycommit).performClick();
        assertTrue(app.toastIs(R.string.invitation_success));
        AdminMessage invitation = notice(100);
        assertEquals("r1905", invitation.roomid);
    }

    @Test
    public void shareAQuestionToAGroupChat() throws Exception {
        // The colleague joins the room first so it receives the shared card as a group chat
        // message.
        app = AppDriver.launch();
        CMMainUI main = interactionTab();
        XMPPTCPConnection guo = colleague("guo");
        new MultiUserChat(guo, "lunch1900@conference.localhost").join("guo@localhost");
        // Tab 3 holds the apps, among them Q&A; the question page's first menu item opens the
        // share picker.
        app.tab(main, 3);
        tap("Q&A");
        tap("Which logging library should new services use?");
        Activity question = app.waitForTop(DetailActivity.class);
        assertTrue(app.waitFor(() -> AppDriver.shownToolbar(question.getWindow().getDecorView()) != null));
        app.clickMenuItem(0);
        assertTrue(app.waitFor(() -> app.top() != question));
        ((ViewPager) app.top().findViewById(R.id.contentViewPagerQA)).setCurrentItem(1);
        app.idle(300);
        tap("Lunch club");
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.toastIs(R.string.share_success));
        // The card arrives as a qaitem element carrying the question id qa1600.
        Message card = receivedWith("qaitem");
        assertEquals(Message.Type.groupchat, card.getType());
        assertTrue(card.toXML().toString().contains("qa1600"));
    }
}
