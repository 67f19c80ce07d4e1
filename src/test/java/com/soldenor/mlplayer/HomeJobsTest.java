/*
 * Robolectric UI tests that sign a user in and then drive the home, course, news, store,
 * learning-record, idle-dialog and shake screens as a user would, by finding shown text, scrolling
 * lists and tapping. The view helpers walk the top activity's decor view, and `seek` and `tap`
 * build on them through `AppDriver`'s waiting. Web pages are checked by reading the URL the
 * shadowed WebView was asked to load and fetching that URL over HTTP. Every test calls `signIn`
 * first, which sets `app` for all the helpers. Tests that stop the server or change its URL put it
 * back in a `finally` block.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMReportData;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Home page, catalogue, news, position courses, learning record, shake, pages, learning time. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Set by `signIn`, so every helper that reads it needs `signIn` to have run first in the same
     * test.
     */
    private AppDriver app;

    @Before
    public void signedOut() throws Exception {
        // Runs before every test, so `signIn` can expect the login screen after launch.
        AppDriver.signedOut();
    }

    /**
     * Launches the app, fills the login screen with the given user and the fixed other values, and
     * waits until the main screen is on top.
     */
    private CMMainUI signIn(String user) throws Exception {
        app = AppDriver.launch();
        StartJobsTest.typeLogin(app.waitForTop(CMLoginUI.class), "demo", user, "123456");
        return app.waitForTop(CMMainUI.class);
    }

    /**
     * The children a user sees: a pager shows only its current page (the host draws no frames, so
     * a pager never scrolls to the page it selected; where it lays that page out tells it).
     */
    private static List<View> seen(View v) {
        List<View> list = new ArrayList<>();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // Non-pager groups keep all children. A pager keeps only the child laid out at
                // current item × (width + margin). For example, with width 1080, margin 0 and item
                // 2, only the child whose left is 2160 is kept.
                if (!(v instanceof ViewPager) || c.getLeft() == ((ViewPager) v).getCurrentItem() * (v.getWidth() + ((ViewPager) v).getPageMargin())) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /** The shown view with that text on the screen. */
    private static View find(View v, String text) {
        // A hidden view hides its whole subtree, so text on a hidden tab or page never counts as
        // seen.
        if (!v.isShown()) {
            return null;
        }
        // The whole text must match exactly; a view whose text only contains it does not match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // Depth-first in child order; the first match found is returned.
        for (View c : seen(v)) {
            View r = find(c, text);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private static void scrollLists(View v) {
        // Scrolls by half the list's height (an 800 px list moves 400 px), so rows further down
        // get bound. The recursion below also reaches lists nested inside it.
        if (v instanceof RecyclerView && v.isShown()) {
            ((RecyclerView) v).smoothScrollBy(0, v.getHeight() / 2);
        }
        for (View c : seen(v)) {
            scrollLists(c);
        }
    }

    /** Waits for the text on the top activity, scrolling its lists down, as a user looks for it. */
    private View seek(String text) throws Exception {
        // One-element array, since the lambda cannot assign a local variable.
        View[] found = new View[1];
        // `waitFor` re-runs the check, and each miss scrolls once more, so long lists are walked
        // down bit by bit. On timeout the message carries the screen's text.
        assertTrue(text + " missing in\n" + app.screenText(), app.waitFor(() -> {
            found[0] = find(app.top().getWindow().getDecorView(), text);
            if (found[0] == null) {
                scrollLists(app.top().getWindow().getDecorView());
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** Taps the text (the nearest clickable view holding it, or its row in a grid or list). */
    private void tap(String text) throws Exception {
        View v = seek(text);
        // Climbs to the nearest ancestor with a click listener, stopping at a row of an
        // AdapterView or at the root, whose parent is not a View.
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        // AdapterView rows are clicked through the list's item click, with the row's position and
        // id, rather than through a listener of their own.
        if (!v.hasOnClickListeners() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        // Lets the work started by the click run before the next step.
        app.idle(300);
    }

    /**
     * No waiting or scrolling, unlike `seek`, so it fits checks that a text is absent right now.
     */
    private boolean shows(String text) {
        return find(app.top().getWindow().getDecorView(), text) != null;
    }

    private static String get(String url) throws Exception {
        // Reads the whole body and decodes it as UTF-8; the stream is closed by
        // try-with-resources.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page the top screen's web view was asked to show, once it asked. */
    private String loadedPage() throws Exception {
        // Waits until the top screen is a DetailActivity whose web view has been asked to load
        // some URL.
        assertTrue(app.waitFor(() -> app.top() instanceof DetailActivity && webView() != null && shadowOf(webView()).getLastLoadedUrl() != null));
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The web view tells the page that it has finished loading. */
    private void pageLoaded() {
        WebView web = webView();
        // The shadow only records URLs, so the client's finish callback is fired by hand for the
        // page's code to react.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    private WebView webView() {
        // Null when the top screen has no view with this id.
        return app.top().findViewById(R.id.webview);
    }

    @Test
    public void homeShowsItsSectionsAndABannerOpensItsArticle() throws Exception {
        CMMainUI main = signIn("zhang");
        seek("Learn a language");
        seek("French basics");
        View list = main.findViewById(R.id.homeRecyclerView);
        // Earlier seeks scrolled the list down, so it goes back to the top to lay out the banner
        // header.
        AppDriver.recycler(list).scrollToPosition(0);
        app.idle(300);
        ViewPager banner = AppDriver.findType(list, ViewPager.class);
        ItemAdapter.MyAdapter pages = (ItemAdapter.MyAdapter) banner.getAdapter();
        int news = -1;
        // Looks for the banner page with ID w1000; the last match wins, and the index stays -1 if
        // there is none.
        for (int i = 0; i < pages.mHeadItem.GetItemCount(); i++) {
            if (pages.mHeadItem.GetItem(i).GetID().equals("w1000")) {
                news = i;
            }
        }
        banner.setCurrentItem(news, false);
        app.idle(300);
        // Clicks the image of that page, which should open its article in a DetailActivity.
        pages.simpleDraweeViews[news].performClick();
        String url = loadedPage();
        // The article URL must carry both the news path and a `sid` parameter.
        assertTrue(url, url.contains("/web/news/w1000") && url.contains("sid="));
        assertTrue(get(url).contains("The library now stays open until ten in the evening."));
    }

    @Test
    public void homeGridOpensPositionCoursesAndAFailedRefreshSaysTheNetworkIsDown() throws Exception {
        signIn("zhang");
        tap("Position courses");
        seek("English: Emails");
        // Position courses show "English: Emails" but not "English: Greetings".
        assertFalse(shows("English: Greetings"));
        app.back();
        app.waitForTop(CMMainUI.class);
        // With the server stopped, a home refresh must show the network-down toast. It is
        // restarted in `finally` so later tests can reach it.
        AppDriver.server().stop();
        try {
            AppDriver.mainFragment((CMMainUI) app.top(), CMHomePageFragment.class).recyclerView.refreshData();
            assertTrue(app.toastIs(R.string.netdisconnect));
        } finally {
            AppDriver.restartServer();
        }
    }

    @Test
    public void courseTabOrdersItsCoursesAndACategoryLoadsMoreAndShowsEmptySubCategories() throws Exception {
        CMMainUI main = signIn("zhang");
        app.tab(main, 1);
        // The hot-courses tab must show "English: Greetings" before a category is opened.
        tap(main.getString(R.string.tab_course_hot));
        seek("English: Greetings");
        tap("Languages");
        DetailActivity languages = app.waitForTop(DetailActivity.class);
        // The category first shows "English: Negotiation" without "English: Greetings". Seeking
        // the later ones scrolls the list, which must load more.
        seek("English: Negotiation");
        assertFalse(shows("English: Greetings"));
        seek("English: Greetings");
        seek("French basics");
        tap("Spanish");
        // An empty sub-category shows the "no result" text.
        seek(languages.getString(R.string.contacts_search_fail));
        tap("English");
        seek("English: Negotiation");
        assertFalse(shows("French basics"));
    }

    /** Opens a course of the Languages category on its course page (CMCourseInfoFragment). */
    private DetailActivity openCourse(CMMainUI main, String course) throws Exception {
        app.tab(main, 1);
        tap("Languages");
        Activity languages = app.waitForTop(DetailActivity.class);
        tap(course);
        // The category screen is also a DetailActivity, so waiting for a new top first keeps
        // `waitForTop` from returning the category screen itself.
        assertTrue(app.waitFor(() -> app.top() != languages));
        return app.waitForTop(DetailActivity.class);
    }

    @Test
    public void aTagOfACourseListsTheCoursesThatCarryIt() throws Exception {
        CMMainUI main = signIn("zhang");
        openCourse(main, "Teaching French");
        tap("French");
        seek("French basics");
        assertFalse(shows("English: Greetings"));
    }

    @Test
    public void aStudiedCoursewareIsMarkedLearned() throws Exception {
        CMMainUI main = signIn("zhang");
        DetailActivity course = openCourse(main, "Teaching French");
        ((ViewPager) course.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        app.idle(300);
        seek("Teaching: first lesson");
        assertFalse(shows(main.getString(R.string.courese_learned)));
        tap("Teaching: first lesson");
        assertTrue(loadedPage().contains("/web/courseware/cw1000"));
        pageLoaded();
        // Lets a bit over a second of reading pass before leaving the page.
        app.idle(1200);
        app.back();
        // Back returns to the same course page, which must now mark the courseware as learned.
        assertTrue(app.waitFor(() -> app.top() == course));
        seek(main.getString(R.string.courese_learned));
    }

    @Test
    public void newsChannelsListTheirArticlesAndAnArticleOpensItsPage() throws Exception {
        CMMainUI main = signIn("zhang");
        app.tab(main, 2);
        tap("My classes");
        seek("New hire onboarding");
        tap("Campus");
        tap("Language club starts");
        String url = loadedPage();
        assertTrue(get(url).contains("Every Tuesday at noon in room 3."));
        // A link in the page to another article opens that one.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "ulp://gotonews?id=w1000");
        assertTrue(app.waitFor(() -> {
            try {
                // `loadedPage` asserts, so its failure is caught to keep polling until the new
                // page is asked for.
                return loadedPage().contains("/web/news/w1000");
            } catch (Exception | AssertionError e) {
                return false;
            }
        }));
        // A page that fails to load offers to retry.
        WebView web = webView();
        // Reports a load error on the page; tapping the retry text must load the same article
        // again.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "down", url);
        tap(main.getString(R.string.web_interd));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/web/news/w1000"));
        // A link to a courseware the user may not see says so and closes that page.
        Activity article = app.top();
        // cw1107 is a courseware this user may not open. A new screen opens with a dialog whose
        // message is `nopowercourseware`, and its positive button must close that screen.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "ulp://gotocourseware?id=cw1107");
        assertTrue(app.waitFor(() -> app.top() != article && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.nopowercourseware), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        Activity locked = app.top();
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(() -> app.top() != locked));
    }

    @Test
    public void theCreditStorePageShowsTheUsersPoints() throws Exception {
        CMMainUI main = signIn("zhang");
        app.tab(main, 3);
        tap("Credit store");
        String page = get(loadedPage());
        // User zhang has 150 points, so an 800-point item is shown as not affordable.
        assertTrue(page, page.contains("Your points: 150") && page.contains("Headphones - 800 points (not enough points)"));
    }

    @Test
    public void anArticleThatIsGoneSaysTheSearchFailed() throws Exception {
        CMMainUI main = signIn("zhang");
        // Pushes a news page for w9999 directly, without navigating to it. Loading it must end in
        // the `searchfail` toast.
        main.PushFragmentToDetails(CMWmlFragment.newInstance("w9999", null, null, CMWmlFragment.TYPE_NEWS));
        assertTrue(app.toastIs(R.string.searchfail));
    }

    /** Opens a single-courseware course of the Languages category, as a page, and reads it for a second. */
    private void study(CMMainUI main, String course) throws Exception {
        app.tab(main, 1);
        tap("Languages");
        app.waitForTop(DetailActivity.class);
        tap(course);
        // Tapping a single-courseware course goes straight to a courseware page, whichever one it
        // is.
        assertTrue(loadedPage().contains("/web/courseware/"));
        pageLoaded();
        // Lets a bit over a second of study time pass on the loaded page.
        app.idle(1200);
    }

    private void learningRecord(CMMainUI main) throws Exception {
        // Waits for any running report to finish, so the record includes the study just done.
        assertTrue(app.waitFor(() -> !CMReportData.GetInstance().IsRunning()));
        app.openDrawer(main);
        tap("Learning records");
        app.waitForTop(DetailActivity.class);
    }

    @Test
    public void learningRecordShowsTheCourseStudiedToday() throws Exception {
        CMMainUI main = signIn("zhang");
        study(main, "English: Weather");
        // Two backs leave the courseware page and then the category screen.
        app.back();
        app.back();
        app.waitForTop(CMMainUI.class);
        learningRecord(main);
        seek("English: Weather");
        // The studied course is listed under the "today" label, and tapping it opens its
        // courseware k1003.
        seek(main.getString(R.string.today));
        Activity record = app.top();
        tap("English: Weather");
        assertTrue(app.waitFor(() -> app.top() != record));
        assertTrue(loadedPage().contains("/web/courseware/k1003"));
    }

    @Test
    public void learningRecordIsEmptyBeforeAnyStudy() throws Exception {
        CMMainUI main = signIn("admin");
        learningRecord(main);
        // User admin has studied nothing, so the record shows the "no result" text.
        seek(main.getString(R.string.contacts_search_fail));
    }

    @Test
    public void learningTimeIsKeptWhileTheServerIsDownAndSentWithTheNextReport() throws Exception {
        CMMainUI main = signIn("zhang");
        study(main, "English: Travel");
        // The server can't be reached while the page closes.
        String server = CMSettings.GetInstance().GetServerUrl();
        // Port 1 on loopback is unreachable, so the report sent as the page closes fails. The URL
        // is restored in `finally`.
        CMSettings.GetInstance().SetServerUrl("http://127.0.0.1:1");
        try {
            app.back();
            assertTrue(app.waitFor(() -> !CMReportData.GetInstance().IsRunning()));
        } finally {
            CMSettings.GetInstance().SetServerUrl(server);
        }
        app.back();
        // After a second study with the server reachable, both courses must show in the record.
        // This means the time kept from the failed report was sent later.
        study(main, "English: Food");
        app.back();
        app.back();
        learningRecord(main);
        seek("English: Travel");
        seek("English: Food");
    }

    @Test
    public void theIdleDialogClosesTheCoursePageWhenNobodyAnswers() throws Exception {
        CMMainUI main = signIn("zhang");
        study(main, "English: Shopping");
        Activity page = app.top();
        // Jumps 29 minutes ahead, then steps one second at a time, at most 120 seconds, until an
        // AlertDialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        for (int i = 0; i < 120 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dialog says 30 minutes were spent, and its positive button counts down from 20.
        assertEquals(main.getString(R.string.courseware_learned_30, 30), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(main.getString(R.string.coursewate_yes, 20), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // 21 seconds is just past the 20-second countdown, so with no answer the page must close
        // along with the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(app.waitFor(() -> app.top() != page));
        assertFalse(dialog.isShowing());
    }

    private void shake(SensorManager sensors, Sensor accelerometer) {
        // Sends readings of 0, then 40, then 0 on all three axes, 100 ms apart: a jump and a drop
        // that should count as a shake.
        for (float v : new float[] {0, 40, 0}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {v, v, v}).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void shakingFindsCoursesAndShakingAgainFindsOthers() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before sign-in so the shake screen finds it when it opens.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CMMainUI main = signIn("zhang");
        app.tab(main, 3);
        tap("Shake");
        Activity shakeScreen = app.waitForTop(DetailActivity.class);
        shake(sensors, accelerometer);
        // A shake replaces the shake screen with a results screen, whose fragment is read once
        // things settle.
        assertTrue(app.waitFor(() -> app.top() != shakeScreen));
        app.idle(500);
        CMShakeCourseFragment found = (CMShakeCourseFragment) app.fragment();
        assertTrue(app.waitFor(() -> !shaken(found).isEmpty()));
        String first = shaken(found);
        shake(sensors, accelerometer);
        assertTrue(app.waitFor(() -> !shaken(found).isEmpty() && !shaken(found).equals(first)));
        // No title from the first draw may appear, ending a line, in the second draw.
        for (String title : first.split("\n")) {
            assertFalse(title + " drawn twice", shaken(found).contains(title + "\n"));
        }
        // Without the server the shake's request fails; then the app is offline and ignores shakes.
        String server = CMSettings.GetInstance().GetServerUrl();
        CMSettings.GetInstance().SetServerUrl("http://127.0.0.1:1");
        try {
            // With the server unreachable, the shake's request fails with the network-down toast.
            // The shake view then stays gone, even for a second shake.
            shake(sensors, accelerometer);
            assertTrue(app.toastIs(R.string.netdisconnect));
            View vibrater = app.top().findViewById(R.id.vibrater);
            assertEquals(View.GONE, vibrater.getVisibility());
            shake(sensors, accelerometer);
            assertEquals(View.GONE, vibrater.getVisibility());
        } finally {
            CMSettings.GetInstance().SetServerUrl(server);
        }
    }

    /** The titles of the course rows a screen shows, one a line. */
    private static String shaken(CMShakeCourseFragment f) {
        StringBuilder sb = new StringBuilder();
        titles(f.getView().findViewById(R.id.list), sb);
        return sb.toString();
    }

    private static void titles(View v, StringBuilder sb) {
        // Stops at a shown title view and skips hidden ones. Unlike `seen`, it applies no pager
        // filtering.
        if (v.getId() == R.id.title && v instanceof TextView && v.isShown()) {
            sb.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                titles(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
