/*
 * Robolectric tests that drive the app as a user would: they launch it through AppDriver, sign in
 * with StartJobsTest.signIn, open a course, news item or favourites list, then tap rows, menus,
 * popups and dialog buttons. They check toasts, dialog messages and view state. The helpers share
 * the field app, so each test must set it through AppDriver.launch, directly or by openCourse,
 * before any helper runs. waitForText is the common search step: tap, rowOf and the page waits all
 * build on it. Tests that stop the stub server restart it in a finally block, so later tests can
 * still reach it.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.phone.DetailLandActivity;
import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Course detail, coursewares and players, likes, stars, favourites, comments. */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {
    /**
     * Null until a test launches the app; every helper that touches it (idle, top, waitFor,
     * toastIs) would throw NullPointerException if called earlier.
     */
    private AppDriver app;

    /**
     * Runs before every test and before any launch, so each test starts signed out, with the media
     * shadow reporting a 60000 ms duration and no preparation delay.
     */
    @Before
    public void signedOut() throws Exception {
        AppDriver.signedOut();
        // The host decodes no media: every source "plays" for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Waits for the text on the top screen, scrolling its lists through, as a user looks for it. */
    private TextView waitForText(String text) throws Exception {
        // The 15 s deadline is wall-clock time, so the number of rounds depends on how long each
        // idle takes; step counts the rounds so that each miss scrolls every list one row further.
        long end = System.currentTimeMillis() + 15000;
        for (int step = 0; System.currentTimeMillis() < end; step++) {
            app.idle(50);
            // The top screen is fetched again on every round because it can change while the test
            // waits, for example when a new activity opens.
            TextView t = (TextView) AppDriver.find(app.top().getWindow().getDecorView(), text);
            if (t != null) {
                return t;
            }
            // Scrolling happens only after a miss; with a 3-row list, steps 0, 1, 2, 3, 4 bring
            // rows 0, 1, 2, 0, 1 into view, cycling until the deadline.
            scroll(app.top().getWindow().getDecorView(), step);
        }
        // The message carries the whole screen text so that a failing search shows what was there
        // instead.
        throw new AssertionError(text + " missing in\n" + app.screenText());
    }

    /** Brings row step (modulo the row count) of every shown list into view. */
    private static void scroll(View v, int step) {
        // Hidden lists, such as the pager's other pages, are skipped, and so are lists with no
        // adapter or zero rows, where the modulo would divide by zero.
        if (v instanceof RecyclerView && v.isShown() && ((RecyclerView) v).getAdapter() != null
                && ((RecyclerView) v).getAdapter().getItemCount() > 0) {
            ((RecyclerView) v).scrollToPosition(step % ((RecyclerView) v).getAdapter().getItemCount());
        }
        // Recursion reaches lists nested at any depth; for a view that is not a ViewGroup, the
        // loop condition is false at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            scroll(((ViewGroup) v).getChildAt(i), step);
        }
    }

    /** Taps the list row (or the view itself) that shows the text. */
    private void tap(String text) throws Exception {
        // row starts at the text view itself and climbs toward the enclosing list row.
        View v = waitForText(text), row = v;
        // The climb stops under a RecyclerView or when the parent is no longer a View, at the top
        // of the window; in the second case the text view itself is clicked rather than the whole
        // window.
        while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        (row.getParent() instanceof RecyclerView ? row : v).performClick();
        // The pause lets the click's work, such as opening a screen or showing a dialog, run
        // before the caller checks anything.
        app.idle(300);
    }

    /** Signs in as zhang, opens the Courses tab and taps the course with the given title. */
    private DetailActivity openCourse(String title) throws Exception {
        // Assigns app, which every later helper in the test relies on.
        app = AppDriver.launch();
        CMMainUI main = StartJobsTest.signIn(app);
        tab(main, "Courses");
        tap(title);
        // Returns the course screen only once it is on top; the signed-in screen below it stays
        // CMMainUI.
        return app.waitForTop(DetailActivity.class);
    }

    /**
     * setCurrentItem with false jumps without animation; in these tests page 1 holds the
     * coursewares and page 2 the comments.
     */
    private void showPage(DetailActivity course, int page) throws Exception {
        ((ViewPager) course.findViewById(R.id.viewPager)).setCurrentItem(page, false);
        app.idle(300);
    }

    @Test
    public void courseDetailShowsHeaderIntroCoursewaresAndMenu() throws Exception {
        DetailActivity course = openCourse("Product tour");
        assertTrue(AppDriver.fragmentOf(course) instanceof CMCourseInfoFragment);
        waitForText("42 views");
        waitForText("Credits: 4");
        for (String tab : new String[] {"Introduction", "Coursewares", "Comments"}) {
            waitForText(tab);
        }
        waitForText("What we make and how it is used");
        waitForText("Onboarding");
        showPage(course, 1);
        waitForText("1");
        waitForText("Tour: podcast");
        Toolbar bar = course.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(R.id.menu_fav).isVisible());
        assertTrue(bar.getMenu().findItem(R.id.menu_download).isVisible());
    }

    /**
     * The signed-in user may not open this course: the dialog shows nopowercourse, and its
     * positive button leads back to the main screen.
     */
    @Test
    public void aCourseTheUserMayNotSeeSaysSoAndCloses() throws Exception {
        openCourse("Board strategy");
        assertEquals(app.top().getString(R.string.nopowercourse), app.waitForDialogMessage());
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitForTop(CMMainUI.class);
    }

    /** The page of the course detail of the given class. */
    private <T extends Fragment> T page(DetailActivity course, Class<T> cls) {
        // Searches the child fragments of the course screen's content fragment and returns the
        // first of the class; it fails with an AssertionError when none is attached.
        for (Fragment f : AppDriver.fragmentOf(course).getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** Taps courseware i (0-based) of the Coursewares tab, scrolled into view. */
    private void tapWare(DetailActivity course, int i, String title) throws Exception {
        // The page is shown first so that its list is the one scrolled; index i only scrolls row i
        // into view, and the title then picks the row to tap.
        showPage(course, 1);
        AppDriver.recycler(page(course, CMCourseInfoWareFragment.class).getView()).scrollToPosition(i);
        app.idle(300);
        tap(title);
    }

    /** Waits for a new screen above the course whose content is of the given fragment class. */
    private <T extends Activity> T waitForScreen(Activity below, Class<T> cls, Class<? extends Fragment> content) throws Exception {
        // The top screen must differ from below, since a courseware opens another DetailActivity
        // above the course; content null skips the fragment check, as for CMVideoUI, and the
        // message names whatever screen came up instead.
        assertTrue("expected " + cls.getSimpleName() + " over the course, got " + app.top(), app.waitFor(() -> app.top() != below
                && cls.isInstance(app.top()) && (content == null || content.isInstance(AppDriver.fragmentOf((DetailActivity) app.top())))));
        app.idle(300);
        return cls.cast(app.top());
    }

    /**
     * Waits for that same activity instance to be on top again, not just any screen of its class.
     */
    private void backTo(Activity a) throws Exception {
        app.back();
        assertTrue(app.waitFor(() -> app.top() == a));
    }

    /**
     * Index 5 is tapped last because it opens DetailLandActivity and the test ends there without
     * going back.
     */
    @Test
    public void eachCoursewareTypeOpensItsPlayerOrPage() throws Exception {
        DetailActivity course = openCourse("Product tour");
        tapWare(course, 0, "Tour: welcome page");
        waitForScreen(course, DetailActivity.class, CMWmlFragment.class);
        backTo(course);
        tapWare(course, 1, "Tour: podcast");
        // Audio and video ask for confirmation before playing; the positive button goes on to the
        // player.
        assertEquals(course.getString(R.string.play_without_wifi), app.waitForDialogMessage());
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(course, DetailActivity.class, CMWareAudioFragment.class).findViewById(R.id.btnPlay).performClick();
        backTo(course);
        tapWare(course, 2, "Tour: video");
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(course, CMVideoUI.class, null);
        backTo(course);
        tapWare(course, 3, "Tour: animation");
        // Animation and archive wares open no screen, only a toast, so no backTo follows them.
        assertTrue(app.toastIs(R.string.notflash));
        tapWare(course, 4, "Tour: archive");
        assertTrue(app.toastIs(R.string.nottype));
        // Index 5 is skipped here and tapped at the end of the test.
        tapWare(course, 6, "Tour: quiz card");
        waitForScreen(course, DetailActivity.class, CMWmlFragment.class);
        backTo(course);
        tapWare(course, 7, "Tour: jingle");
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(course, CMVideoUI.class, null);
        backTo(course);
        tapWare(course, 5, "Tour: wide slides");
        waitForScreen(course, DetailLandActivity.class, CMWmlFragment.class);
    }

    /**
     * The same menu item toggles: the first tap favourites the course, the second removes it.
     */
    @Test
    public void favouriteAndUnfavouriteACourse() throws Exception {
        DetailActivity course = openCourse("Product tour");
        // Waits for the header first, so the course has loaded before the menu acts on it.
        waitForText("42 views");
        Toolbar bar = course.findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.menu_fav, 0);
        assertTrue(app.toastIs(R.string.favoritesuccess));
        bar.getMenu().performIdentifierAction(R.id.menu_fav, 0);
        assertTrue(app.toastIs(R.string.unfavoritesuccess));
    }

    @Test
    public void favouritesListOpensACourseAndRemovesIt() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = StartJobsTest.signIn(app);
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(Gravity.START, false);
        app.idle(300);
        tap("Favourites");
        DetailActivity list = waitForScreen(main, DetailActivity.class, CMFavoriteFragment.class);
        // The favourites list shows each entry's time.
        waitForText("2025-12-05 10:00");
        tap("Time management");
        waitForScreen(list, DetailActivity.class, CMCourseInfoFragment.class);
        waitForText("Plan your week in ten minutes");
        backTo(list);
        // The row is long-clicked before the context item is selected, as a user would do it.
        rowOf("Time management").performLongClick();
        AppDriver.fragmentOf(list).onContextItemSelected(new RoboMenuItem(2));  // "Remove favorite"
        // Removal is confirmed only when the row's text has left the list.
        assertTrue(app.waitFor(() -> AppDriver.find(list.getWindow().getDecorView(), "Time management") == null));
    }

    @Test
    public void aCourseIsLikedOnceAndASecondLikeIsRefused() throws Exception {
        DetailActivity course = openCourse("Product tour");
        waitForText("42 views");
        Button like = course.findViewById(R.id.pvbutton);
        assertTrue(app.waitFor(like::isEnabled));
        // The button's text is the like count, so the count after one like must be before + 1.
        int before = Integer.parseInt(like.getText().toString());
        like.performClick();
        assertTrue(app.waitFor(() -> like.getText().toString().equals(String.valueOf(before + 1))));
        // After the first like the button is disabled, so the second click below tests the
        // server's refusal, not the button.
        assertFalse(like.isEnabled());
        like.performClick();  // a second like reaching the server, as from a second tap
        assertTrue(app.toastIs(R.string.duplicaterating));
        // The refused like leaves the count at before + 1.
        assertEquals(String.valueOf(before + 1), like.getText().toString());
    }

    @Test
    public void aLikeWithoutTheServerSaysTheNetworkIsDownAndUnlocksTheButton() throws Exception {
        DetailActivity course = openCourse("Time management");
        waitForText("15 views");
        Button like = course.findViewById(R.id.pvbutton);
        assertTrue(app.waitFor(like::isEnabled));
        String before = like.getText().toString();
        // With the server stopped, the like must fail, leave the count unchanged and enable the
        // button again for a retry.
        AppDriver.server().stop();
        try {
            like.performClick();
            assertTrue(app.toastIs(R.string.netdisconnect));
            assertTrue(like.isEnabled());
            assertEquals(before, like.getText().toString());
        } finally {
            // Restarts in finally, so later tests reach the server even when an assertion above
            // fails.
            AppDriver.restartServer();
        }
    }

    @Test
    public void starRatingAsksFirstAndThenShowsTheNewAverage() throws Exception {
        DetailActivity course = openCourse("Product tour");
        showPage(course, 2);
        // The average is shown before the user rates.
        waitForText("4.0");
        RatingBar stars = page(course, CMCourseCommentFragment.class).getView().findViewById(R.id.ratMyStar);
        stars.setRating(3);
        // Setting a rating asks first, with commit_star formatted with the chosen 3 stars.
        assertEquals(String.format(course.getString(R.string.commit_star), 3), app.waitForDialogMessage());
        app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling resets the bar to 0 and leaves it editable.
        assertEquals(0f, stars.getRating(), 0f);
        assertFalse(stars.isIndicator());
        stars.setRating(5);
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.toastIs(R.string.commit_star_success));
        // After the 5-star rating is accepted, the average and the count are updated and the bar
        // becomes display-only.
        waitForText("4.3");
        waitForText("3");
        assertTrue(stars.isIndicator());
    }

    /** The list row that holds the view. */
    private static View rowAt(View v) {
        // The view must sit inside a RecyclerView row; outside a list the climb reaches a parent
        // that is not a View, and the cast throws.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private View rowOf(String text) throws Exception {
        return rowAt(waitForText(text));
    }

    /** The like count of the comment row that shows the text, "" while it is not shown. */
    private String likesOf(String text) {
        // Returns "" rather than throwing, so waitFor predicates can poll it before the row
        // appears.
        View t = AppDriver.find(app.top().getWindow().getDecorView(), text);
        return t == null ? "" : ((TextView) rowAt(t).findViewById(R.id.pv)).getText().toString();
    }

    /** Types the text into the screen's input bar and sends it. */
    private void send(View screen, String text) throws Exception {
        ((EditText) screen.findViewById(R.id.edit)).setText(text);
        // The send button is clicked after the text is set; the short idle lets the request and
        // its toast start.
        screen.findViewById(R.id.replaycomit).performClick();
        app.idle(200);
    }

    /** Taps the entry with the text in the popup menu shown last. */
    private void tapInPopup(String text) throws Exception {
        // The popup from the last menu click; the wait covers its being shown and filled.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(app.waitFor(() -> popup.isShowing() && AppDriver.find(popup.getContentView(), text) != null));
        // The entry must sit in a RecyclerView row, since rowAt climbs to it.
        rowAt(AppDriver.find(popup.getContentView(), text)).performClick();
        app.idle(300);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared there; setAccessible allows reading it when it is private.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void courseCommentsArePostedAndLikedOnceAndBlankOrLongOnesRefused() throws Exception {
        DetailActivity course = openCourse("Product tour");
        showPage(course, 2);
        View comments = page(course, CMCourseCommentFragment.class).getView();
        waitForText("Clear and short, thanks");
        waitForText("Administrator: Glad it helps");
        waitForText("Li Na: The video was best");
        // A text of only spaces is refused as empty.
        send(comments, "   ");
        assertTrue(app.toastIs(R.string.content_isempty));
        // new char[501] holds 501 '\0' characters; replacing them gives 501 'a's, one over the
        // limit of 500 named in content_over.
        send(comments, new String(new char[501]).replace('\0', 'a'));
        assertEquals(course.getString(R.string.content_over, 500), ShadowToast.getTextOfLatestToast());
        send(comments, "Very useful tour");
        // A post that goes through shows getrepalynull, and the comment then appears in the list.
        assertTrue(app.toastIs(R.string.getrepalynull));
        waitForText("Very useful tour");
        rowOf("Start with the podcast").findViewById(R.id.pv).performClick();
        // The like count of that comment goes from nothing to "1".
        assertTrue(app.waitFor(() -> "1".equals(likesOf("Start with the podcast"))));
        // The row is looked up again after the update, not reused from before the like.
        Button like = rowOf("Start with the podcast").findViewById(R.id.pv);
        assertFalse(like.isEnabled());
        like.performClick();  // a second like reaching the server
        assertTrue(app.toastIs(R.string.commentlikdupli));
    }

    @Test
    public void coursewareCommentsTheirRepliesAndAReply() throws Exception {
        DetailActivity course = openCourse("Product tour");
        tapWare(course, 1, "Tour: podcast");
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        DetailActivity audio = waitForScreen(course, DetailActivity.class, CMWareAudioFragment.class);
        app.clickMenu();
        tapInPopup(audio.getString(R.string.coursecomment));
        // The courseware comment input is in a popup, so the text is sent into the latest popup's
        // content.
        send(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Quick one");
        assertTrue(app.toastIs(R.string.getrepalynull));
        // The "2Comments" entry opens the comment list for the courseware.
        tap("2Comments");
        DetailActivity comments = waitForScreen(audio, DetailActivity.class, CMCommentFragment.class);
        waitForText("Quick one");
        waitForText("Nice voices");
        waitForText("Administrator: They are our trainers");
        send(AppDriver.fragmentOf(comments).getView(), "Lovely podcast");
        assertTrue(app.toastIs(R.string.getrepalynull));
        waitForText("Lovely podcast");
        // The replies link of a comment opens its reply list as a further screen.
        rowOf("Nice voices").findViewById(R.id.replies).performClick();
        DetailActivity replies = waitForScreen(comments, DetailActivity.class, CMCommentRepalyListFragment.class);
        waitForText("They are our trainers");
        // The reply count goes from "1 replies" to "2 replies" once "Agreed" is sent.
        waitForText("1 replies");
        send(AppDriver.fragmentOf(replies).getView(), "Agreed");
        assertTrue(app.toastIs(R.string.commentrepalysucess));
        waitForText("Agreed");
        waitForText("2 replies");
    }

    @Test
    public void audioPlaysTheServersFileThroughTheProxyAndIsLikedOnce() throws Exception {
        DetailActivity course = openCourse("Product tour");
        tapWare(course, 1, "Tour: podcast");
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        DetailActivity audio = waitForScreen(course, DetailActivity.class, CMWareAudioFragment.class);
        Fragment player = AppDriver.fragmentOf(audio);
        audio.findViewById(R.id.btnPlay).performClick();
        // The private player field is read by reflection to check its shadow state.
        MediaPlayer media = (MediaPlayer) field(player, "mediaPlayer");
        assertTrue(app.waitFor(() -> shadowOf(media).isReallyPlaying()));
        String proxied = CMMPlayer.getProxy(audio).getProxyUrl((String) field(player, "mUrl"));
        // The proxied URL is local but on a port other than the stub server's, so playback goes
        // through the app's proxy.
        assertTrue(proxied, proxied.startsWith("http://127.0.0.1:") && !proxied.contains(":" + AppDriver.PORT));
        // The player was given the proxied URL, not the server URL.
        assertEquals(DataSource.toDataSource(proxied), shadowOf(media).getDataSource());
        try (InputStream in = new URL(proxied).openStream()) {
            // Reading the proxy returns exactly the bytes of the server's stub file, so the proxy
            // relays the file unchanged.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/silence.mp3")), in.readAllBytes());
        }
        app.clickMenu();
        tapInPopup(audio.getString(R.string.like));
        assertTrue(app.toastIs(R.string.ratingsuccess));
        // The second like through the same menu is refused as a duplicate.
        app.clickMenu();
        tapInPopup(audio.getString(R.string.like));
        assertTrue(app.toastIs(R.string.duplicaterating));
    }

    @Test
    public void videoPlaysFromTheServerAndIsLikedOnce() throws Exception {
        DetailActivity course = openCourse("Product tour");
        tapWare(course, 2, "Tour: video");
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        CMVideoUI video = waitForScreen(course, CMVideoUI.class, null);
        VideoView view = (VideoView) ((ViewGroup) video.findViewById(R.id.videoctrl)).getChildAt(0);
        String path = shadowOf(view).getVideoPath();
        // Unlike audio, video is played from the stub server's own port, with a sid query
        // parameter.
        assertTrue(path, path.startsWith("http://127.0.0.1:" + AppDriver.PORT + "/files/silence.mp4?sid="));
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        // The controller's right button opens the popup with the like entry.
        View right = ((View) field(video, "mController")).findViewById(R.id.right);
        right.performClick();
        tapInPopup(video.getString(R.string.like));
        assertTrue(app.toastIs(R.string.ratingsuccess));
        right.performClick();
        // After the first like, the entry shows like_have instead of like.
        tapInPopup(video.getString(R.string.like_have));
        assertTrue(app.toastIs(R.string.duplicaterating));
        // Watching on after the first idle reminder, the second counts an hour.
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        // Each idleFor advances the main looper by 30 minutes, and the two together reach the 60
        // minutes reported in courseware_learned_30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(video.getString(R.string.courseware_learned_30, 60), AppDriver.dialogMessage());
    }

    /** Taps the main screen's bottom tab with the title. */
    private void tab(CMMainUI main, String title) {
        // Clicks every tab whose text equals the title; each child must be a TextView, and a title
        // with no match clicks nothing, so the next wait fails.
        RadioGroup tabs = main.findViewById(R.id.menu);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (title.equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
                tabs.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void newsCommentsAreReadAndPosted() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = StartJobsTest.signIn(app);
        tab(main, "News");
        // A news item opens as a web page; its "1Comments" entry opens the comment list, where a
        // new comment appears after posting.
        tap("Product tour online");
        DetailActivity news = waitForScreen(main, DetailActivity.class, CMWmlFragment.class);
        tap("1Comments");
        DetailActivity comments = waitForScreen(news, DetailActivity.class, CMCommentFragment.class);
        waitForText("Tell your teams");
        send(AppDriver.fragmentOf(comments).getView(), "Will do");
        assertTrue(app.toastIs(R.string.getrepalynull));
        waitForText("Will do");
    }
}
