/*
 * Robolectric tests that drive search, contacts and a colleague's profile from a signed-out start
 * through AppDriver. Search results are read straight from CMSearchListFragment's adapter and
 * compared with the grouped list built from the course, news and question constants, while its
 * history is read from the history list's bound rows. Calls and texts are checked through the
 * intents the app hands to the system, taken one at a time from the application's queue of started
 * activities. The server-failure test restarts the stub server in a finally block.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMItem;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.hudong.CMChatFragment;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search with history, contacts and a colleague's profile. */
@RunWith(RobolectricTestRunner.class)
public class SearchContactsJobsTest {
    /**
     * Course titles in the order the grouped results list them.
     */
    private static final List<String> BARGAINING_COURSES = Arrays.asList("Bargaining basics", "Bargaining by phone",
            "Bargaining in writing", "Bargaining with suppliers", "Bargaining across cultures",
            "Bargaining under pressure", "Bargaining for teams");
    /**
     * News titles in result order; the first page shows two of them, the next page adds the rest.
     */
    private static final List<String> BARGAINING_NEWS = Arrays.asList("Bargaining workshop dates",
            "Bargaining coach joins", "Bargaining library", "Bargaining contest results");
    /**
     * The single question found for the bargaining key.
     */
    private static final String QUESTION = "Any tips for bargaining over a supplier's price?";

    private AppDriver app;

    @Before
    public void signedOut() throws Exception {
        AppDriver.signedOut();
    }

    // ---- helpers ----

    private static <T extends Fragment> T fragmentOf(Activity a, Class<T> cls) {
        // The cast fails unless the activity is a DetailActivity; the assert then checks the
        // fragment's type with a readable message.
        Fragment f = AppDriver.fragmentOf((DetailActivity) a);
        assertTrue("expected " + cls.getSimpleName() + ", got " + f, cls.isInstance(f));
        return cls.cast(f);
    }

    /** The row (a list's item view) that shows text. */
    private static View rowWith(View root, String text) {
        View v = AppDriver.find(root, text);
        // Fails with a message instead of passing null to AppDriver.row.
        assertNotNull(text + " not shown", v);
        return AppDriver.row(v);
    }

    /** The activity the app asked the system to start (dialer, SMS app...), taken from the queue. */
    private static Intent started() {
        // Each call removes one intent from the queue, so a second call sees the next one; an
        // empty queue gives null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertStarted(String action, String uri) {
        Intent i = started();
        assertNotNull("nothing started", i);
        assertEquals(action, i.getAction());
        // Compares the action and the data uri as a string, such as "tel:13900001300".
        assertEquals(uri, i.getData().toString());
    }

    // ---- Search ----

    private CMSearchListFragment openSearch(CMMainUI main) throws Exception {
        // Runs the home toolbar's search item as a tap on it would.
        AppDriver.mainFragment(main, CMHomePageFragment.class).mToolbar.getMenu().performIdentifierAction(R.id.menu_search, 0);
        return fragmentOf(app.waitForTop(DetailActivity.class), CMSearchListFragment.class);
    }

    /** Types the key and presses the keyboard's Search key. */
    private static void type(CMSearchListFragment search, String key) {
        search.topSearchEdit.setText(key);
        // Fires the keyboard's search action, which starts the search.
        search.topSearchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The result rows: "[type]" for a group's header, else the title. */
    private static List<String> rows(CMSearchListFragment search) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < search.mAdapter.getItemCount(); i++) {
            CMItem item = search.mAdapter.getItem(i);
            // A course or news row gives its title, a question its question text, and anything
            // else its header, such as "[news]".
            rows.add(item instanceof TBrowserItem ? item.GetTitle()
                    : item instanceof TQAItem ? ((TQAItem) item).GetQuestion() : "[" + item.GetType() + "]");
        }
        return rows;
    }

    /**
     * For example grouped(2) is "[course]", the 7 courses, "[qa]", the question, "[news]" and 2
     * news: 13 rows, with the question at index 9 and "[news]" at index 10.
     */
    private static List<String> grouped(int news) {
        List<String> rows = new ArrayList<>();
        rows.add("[course]");
        rows.addAll(BARGAINING_COURSES);
        rows.add("[qa]");
        rows.add(QUESTION);
        rows.add("[news]");
        rows.addAll(BARGAINING_NEWS.subList(0, news));
        return rows;
    }

    private void waitForRows(CMSearchListFragment search, List<String> expected) throws Exception {
        if (!app.waitFor(() -> rows(search).equals(expected))) {
            // On timeout the assert reports the difference between expected and actual rows.
            assertEquals(expected, rows(search));
        }
    }

    private static List<String> history(CMSearchListFragment search) {
        List<String> keys = new ArrayList<>();
        // A hidden history counts as empty; only bound rows are read, newest key first.
        if (search.mLayoutHistory.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < search.mRecyclerHistory.getChildCount(); i++) {
                keys.add(((TextView) search.mRecyclerHistory.getChildAt(i).findViewById(R.id.itemtextview)).getText().toString());
            }
        }
        return keys;
    }

    @Test
    public void searchFromTheHomeMenuGroupsResultsLoadsMoreAndKeepsTheKey() throws Exception {
        app = AppDriver.launch();
        CMSearchListFragment search = openSearch(StartJobsTest.signIn(app));
        type(search, "  ");
        // A blank key is refused with a toast.
        assertEquals(search.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());

        type(search, "bargaining");
        waitForRows(search, grouped(2));
        // The history is hidden while results are shown.
        assertEquals(View.GONE, search.mLayoutHistory.getVisibility());
        app.waitForText(search.getString(R.string.search_course));
        app.waitForText("Bargaining basics");

        // A question's row shows who asked and opens the question.
        Activity results = app.top();
        // Index 9 is the question row in grouped(2).
        search.recyclerView.setSelection(9);
        app.idle(300);
        View question = rowWith(search.recyclerView, QUESTION);
        assertNotNull(AppDriver.find(question, "Chen Jing"));
        question.performClick();
        assertTrue(app.waitFor(() -> app.top() != results));
        fragmentOf(app.top(), CMQDetailFragment.class);
        app.back();
        assertTrue(app.top() == results);

        // Scrolling to the end loads the next page: its news joins the news group.
        app.idle(400);
        // Reaching the last row loads the next page, which brings the news to four and leaves no
        // more pages.
        search.recyclerView.smoothScrollToPosition(search.recyclerView.getItemCount() - 1);
        waitForRows(search, grouped(4));
        assertFalse(search.mAdapter.hasMore());

        // Emptying the box shows the history; a tap on a key searches it again.
        search.topSearchEdit.setText("");
        app.idle(200);
        // The key just searched heads the history.
        assertEquals("bargaining", history(search).get(0));
        rowWith(search.mRecyclerHistory, "bargaining").performClick();
        waitForRows(search, grouped(2));
        // Tapping a key searches it again and puts it back in the box.
        assertEquals("bargaining", search.topSearchEdit.getText().toString());

        // A key that finds nothing shows the empty search view.
        type(search, "no such thing");
        assertTrue(app.waitFor(() -> search.recyclerView.getEmptyView().isShown()));
        app.waitForText(search.getString(R.string.empty_search));
        assertTrue(rows(search).isEmpty());

        // The type switcher (the left arrow): news only.
        Toolbar bar = search.mToolbar;
        // The switcher is the toolbar's ImageButton, which is clicked to open the type popup.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        app.idle(200);
        View types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        rowWith(types, search.getString(R.string.search_news)).performClick();
        // Choosing news switches the hint to the third search_hint entry.
        assertEquals(search.getResources().getStringArray(R.array.search_hint)[2], search.topSearchEdit.getHint().toString());
        type(search, "bargaining");
        // Rows 10 to 14 of grouped(4): "[news]" and its four titles.
        waitForRows(search, grouped(4).subList(10, 15));

        // The history outlives the screen, and "clear" empties it.
        app.back();
        CMSearchListFragment again = openSearch(app.waitForTop(CMMainUI.class));
        // Newest first: the last search, then the key that found nothing.
        assertEquals(Arrays.asList("bargaining", "no such thing"), history(again).subList(0, 2));
        again.mTextHistoryClear.performClick();
        app.idle(200);
        assertEquals(View.GONE, again.mLayoutHistory.getVisibility());
        app.back();
        // The cleared history stays empty when the screen is opened again.
        assertTrue(history(openSearch(app.waitForTop(CMMainUI.class))).isEmpty());
    }

    @Test
    public void historyKeepsTheLastFiveKeysAndASearchWithoutTheServerSaysSo() throws Exception {
        app = AppDriver.launch();
        CMSearchListFragment search = openSearch(StartJobsTest.signIn(app));
        // Seven keys with fire repeated; each search is allowed to finish before the next.
        for (String key : new String[] { "fire", "clean", "safety", "writing", "fire", "team", "code" }) {
            type(search, key);
            app.waitFor(() -> !search.mSearchList.IsRunning());
        }
        search.topSearchEdit.setText("");
        app.idle(200);
        // Newest first, five kept, repeats moved to the front: code, team, fire, writing, safety;
        // clean falls out and fire appears once.
        assertEquals(Arrays.asList("code", "team", "fire", "writing", "safety"), history(search));
        assertEquals(5, search.mSearchList.GetKeyCount());

        // A successful search first, so the list has rows that the failed search must clear.
        type(search, "bargaining");
        assertTrue(app.waitFor(() -> rows(search).size() > 0));
        AppDriver.server().stop();
        try {
            type(search, "fire");
            // Without the server the search toasts and shows the network-empty view with no rows.
            assertTrue(app.toastIs(R.string.netdisconnect));
            app.waitForText(search.getString(R.string.justempty_network));
            assertTrue(rows(search).isEmpty());
        } finally {
            AppDriver.restartServer();
        }
    }

    // ---- Contacts ----

    private CMContactsFragment openContacts(CMMainUI main) throws Exception {
        app.openApp(main, "Contacts");
        return fragmentOf(app.waitForTop(DetailActivity.class), CMContactsFragment.class);
    }

    /** Types into the contacts box; each change quick-searches. */
    private void typeContact(CMContactsFragment contacts, String key, String shown) throws Exception {
        ((EditText) contacts.getView().findViewById(R.id.edit)).setText(key);
        app.waitForText(shown);
    }

    /** Long-presses the row and picks the context menu's entry. */
    private void longPressMenu(View row, int entry) throws Exception {
        assertTrue(row.performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue("no context menu", menu != null && menu.isShowing());
        ListView list = AppDriver.findType(menu.getWindow().getDecorView(), ListView.class);
        // Entry 0 calls and entry 1 texts.
        list.performItemClick(list.getChildAt(entry), entry, entry);
    }

    @Test
    public void contactsQuickSearchLongPressAndRecentContacts() throws Exception {
        app = AppDriver.launch();
        CMContactsFragment contacts = openContacts(StartJobsTest.signIn(app));
        View screen = contacts.getView();
        ((EditText) screen.findViewById(R.id.edit)).setText("   ");
        screen.findViewById(R.id.Btnsearch).performClick();
        assertEquals(contacts.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());

        // Quick search by a part of the name; long-press: call or text, the landline first.
        typeContact(contacts, "chen", "Chen Jing");
        app.waitForText("13900001300");
        // Quick search by a name part leaves other colleagues out.
        assertNull(AppDriver.find(screen, "Zhao Lei"));
        longPressMenu(rowWith(screen, "Chen Jing"), 0);
        // With a landline on record, calling and texting use it rather than the mobile.
        assertStarted(Intent.ACTION_DIAL, "tel:010-61301300");
        longPressMenu(rowWith(screen, "Chen Jing"), 1);
        assertStarted(Intent.ACTION_SENDTO, "sms:010-61301300");

        // The Search button; a colleague without a number gets a toast.
        ((EditText) screen.findViewById(R.id.edit)).setText("zhao");
        screen.findViewById(R.id.Btnsearch).performClick();
        app.waitForText("Zhao Lei");
        longPressMenu(rowWith(screen, "Zhao Lei"), 0);
        assertEquals(contacts.getString(R.string.nophonenumber), ShadowToast.getTextOfLatestToast());
        // No number: only a toast, and nothing is started.
        assertNull(started());

        // Found by a part of a number; a tap opens the profile; calling from there makes the
        // colleague a recent contact.
        typeContact(contacts, "6130", "Chen Jing");
        rowWith(screen, "Chen Jing").performClick();
        Activity profile = app.waitForTop(DetailActivity.class);
        fragmentOf(profile, CMPersonInfoFragment.class);
        app.waitForText(contacts.getString(R.string.personinfo_dep) + "Human resources");
        rowWith(profile.findViewById(R.id.list), "13900001300").findViewById(R.id.phone).performClick();
        assertStarted(Intent.ACTION_DIAL, "tel:13900001300");
        app.back();
        ((EditText) screen.findViewById(R.id.edit)).setText("");
        app.waitForText("Chen Jing");
        RecyclerView list = screen.findViewById(R.id.listSearch).findViewById(R.id.recyclerView);
        // After a call from the profile, an empty box lists recent contacts, with Chen Jing at the
        // top.
        assertEquals("Chen Jing", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    // ---- A colleague's profile ----

    private Activity openProfile(CMContactsFragment contacts, String key, String name) throws Exception {
        typeContact(contacts, key, name);
        rowWith(contacts.getView(), name).performClick();
        Activity profile = app.waitForTop(DetailActivity.class);
        fragmentOf(profile, CMPersonInfoFragment.class);
        app.waitForText(name);
        return profile;
    }

    /** The button of the profile row whose content is text. */
    private static View button(Activity profile, String text, int id) {
        // Locates the row by the text it shows, then its button by id.
        return rowWith(profile.findViewById(R.id.list), text).findViewById(id);
    }

    @Test
    public void profileCallsTextsAndOpensTheChat() throws Exception {
        app = AppDriver.launch();
        CMContactsFragment contacts = openContacts(StartJobsTest.signIn(app));

        // Without numbers: the rows say so and offer no call.
        Activity none = openProfile(contacts, "zhao", "Zhao Lei");
        app.waitForText("zhao.lei@demo.example");
        View mobileRow = rowWith(none.findViewById(R.id.list), none.getString(R.string.mobilenum));
        assertEquals(none.getString(R.string.justempty), ((TextView) mobileRow.findViewById(R.id.textDetail)).getText().toString());
        // With no number the row shows the empty text and no call button.
        assertFalse(mobileRow.findViewById(R.id.phone).isShown());
        app.back();

        Activity profile = openProfile(contacts, "chen", "Chen Jing");
        app.waitForText("chen.jing@demo.example");
        button(profile, "13900001300", R.id.sms).performClick();
        assertStarted(Intent.ACTION_SENDTO, "sms:13900001300");
        button(profile, "010-61301300", R.id.phone).performClick();
        assertStarted(Intent.ACTION_DIAL, "tel:010-61301300");
        // The landline row offers a call but no text.
        assertFalse(button(profile, "010-61301300", R.id.sms).isShown());
        button(profile, "61300", R.id.phone).performClick();
        // The short extension is dialled as shown.
        assertStarted(Intent.ACTION_DIAL, "tel:61300");

        // "Send message" opens the chat with this colleague.
        ((RecyclerView) profile.findViewById(R.id.list)).scrollToPosition(5);
        app.idle(200);
        rowWith(profile.findViewById(R.id.list), profile.getString(R.string.send_msg)).findViewById(R.id.save).performClick();
        assertTrue(app.waitFor(() -> app.top() != profile && app.top() instanceof DetailActivity));
        CMChatFragment chat = fragmentOf(app.top(), CMChatFragment.class);
        // The chat is opened with the colleague's chat address as its to argument.
        assertEquals("chen@localhost", chat.getArguments().getString("to"));
    }
}
