package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.phone.DetailLandActivity;
import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17, 18, 20, 21 and 27-32: course detail, coursewares and players, likes, stars, favourites, comments. */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {
    private AppDriver app;

    @Before
    public void signedOut() throws Exception {
        AppDriver.server();
        CMSettings.GetInstance().LogoutWithClearSid();
        // The host decodes no media: every source "plays" for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The shown view under root whose text is the given one, else null. */
    private static TextView findText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private TextView waitForText(String text) throws Exception {
        assertTrue(text + " missing in\n" + app.screenText(),
                app.waitFor(() -> findText(app.top().getWindow().getDecorView(), text) != null));
        return findText(app.top().getWindow().getDecorView(), text);
    }

    /** Taps the list row (or the view itself) that shows the text. */
    private void tap(String text) throws Exception {
        View v = waitForText(text);
        while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        (v.getParent() instanceof RecyclerView ? v : waitForText(text)).performClick();
        app.idle(300);
    }

    /** Signs in as zhang, opens the Courses tab and taps the course with the given title. */
    private DetailActivity openCourse(String title) throws Exception {
        app = AppDriver.launch();
        CMMainUI main = StartJobsTest.signIn(app);
        RadioGroup tabs = main.findViewById(R.id.menu);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if ("Courses".equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
                tabs.getChildAt(i).performClick();
            }
        }
        tap(title);
        return app.waitForTop(DetailActivity.class);
    }

    private Fragment fragmentOf(DetailActivity a) {
        return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void showPage(DetailActivity course, int page) throws Exception {
        ((ViewPager) course.findViewById(R.id.viewPager)).setCurrentItem(page, false);
        app.idle(300);
    }

    private AlertDialog latestDialog() throws Exception {
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogMessage() throws Exception {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void clickDialogButton(int which) throws Exception {
        latestDialog().getButton(which).performClick();
        app.idle(300);
    }

    private boolean toastIs(int id) throws Exception {
        String text = app.top().getString(id);
        return app.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void courseDetailShowsHeaderIntroCoursewaresAndMenu() throws Exception {
        DetailActivity course = openCourse("Product tour");
        assertTrue(fragmentOf(course) instanceof CMCourseInfoFragment);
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

    @Test
    public void aCourseTheUserMayNotSeeSaysSoAndCloses() throws Exception {
        openCourse("Board strategy");
        assertEquals(app.top().getString(R.string.nopowercourse), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitForTop(CMMainUI.class);
    }

    /** The page of the course detail of the given class. */
    private <T extends Fragment> T page(DetailActivity course, Class<T> cls) {
        for (Fragment f : fragmentOf(course).getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The first list under root. */
    private static RecyclerView recycler(View root) {
        if (root instanceof RecyclerView) {
            return (RecyclerView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            RecyclerView r = recycler(((ViewGroup) root).getChildAt(i));
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** Taps courseware i (0-based) of the Coursewares tab, scrolled into view. */
    private void tapWare(DetailActivity course, int i, String title) throws Exception {
        showPage(course, 1);
        recycler(page(course, CMCourseInfoWareFragment.class).getView()).scrollToPosition(i);
        app.idle(300);
        tap(title);
    }

    /** Waits for a new screen above the course whose content is of the given fragment class. */
    private <T extends Activity> T waitForScreen(Activity below, Class<T> cls, Class<? extends Fragment> content) throws Exception {
        assertTrue("expected " + cls.getSimpleName() + " over the course, got " + app.top(), app.waitFor(() -> app.top() != below
                && cls.isInstance(app.top()) && (content == null || content.isInstance(fragmentOf((DetailActivity) app.top())))));
        app.idle(300);
        return cls.cast(app.top());
    }

    private void backTo(Activity a) throws Exception {
        app.back();
        assertTrue(app.waitFor(() -> app.top() == a));
    }

    @Test
    public void eachCoursewareTypeOpensItsPlayerOrPage() throws Exception {
        DetailActivity course = openCourse("Product tour");
        tapWare(course, 0, "Tour: welcome page");
        waitForScreen(course, DetailActivity.class, CMWmlFragment.class);
        backTo(course);
        tapWare(course, 1, "Tour: podcast");
        assertEquals(course.getString(R.string.play_without_wifi), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(course, DetailActivity.class, CMWareAudioFragment.class).findViewById(R.id.btnPlay).performClick();
        backTo(course);
        tapWare(course, 2, "Tour: video");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(course, CMVideoUI.class, null);
        backTo(course);
        tapWare(course, 3, "Tour: animation");
        assertTrue(toastIs(R.string.notflash));
        tapWare(course, 4, "Tour: archive");
        assertTrue(toastIs(R.string.nottype));
        tapWare(course, 5, "Tour: wide slides");
        waitForScreen(course, DetailLandActivity.class, CMWmlFragment.class);
    }

    @Test
    public void favouriteAndUnfavouriteACourse() throws Exception {
        DetailActivity course = openCourse("Product tour");
        waitForText("42 views");
        Toolbar bar = course.findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.menu_fav, 0);
        assertTrue(toastIs(R.string.favoritesuccess));
        bar.getMenu().performIdentifierAction(R.id.menu_fav, 0);
        assertTrue(toastIs(R.string.unfavoritesuccess));
    }

    @Test
    public void favouritesListOpensACourseAndRemovesIt() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = StartJobsTest.signIn(app);
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(Gravity.START, false);
        app.idle(300);
        tap("Favourites");
        DetailActivity list = waitForScreen(main, DetailActivity.class, CMFavoriteFragment.class);
        waitForText("2025-12-05 10:00");
        tap("Time management");
        waitForScreen(list, DetailActivity.class, CMCourseInfoFragment.class);
        waitForText("Plan your week in ten minutes");
        backTo(list);
        View row = waitForText("Time management");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        fragmentOf(list).onContextItemSelected(new RoboMenuItem(2));  // "Remove favorite"
        assertTrue(app.waitFor(() -> findText(list.getWindow().getDecorView(), "Time management") == null));
    }

    @Test
    public void aCourseIsLikedOnceAndASecondLikeIsRefused() throws Exception {
        DetailActivity course = openCourse("Product tour");
        waitForText("42 views");
        Button like = course.findViewById(R.id.pvbutton);
        assertTrue(app.waitFor(like::isEnabled));
        int before = Integer.parseInt(like.getText().toString());
        like.performClick();
        assertTrue(app.waitFor(() -> like.getText().toString().equals(String.valueOf(before + 1))));
        assertFalse(like.isEnabled());
        like.performClick();  // a second like reaching the server, as from a second tap
        assertTrue(toastIs(R.string.duplicaterating));
        assertEquals(String.valueOf(before + 1), like.getText().toString());
    }

    @Test
    public void starRatingAsksFirstAndThenShowsTheNewAverage() throws Exception {
        DetailActivity course = openCourse("Product tour");
        showPage(course, 2);
        waitForText("4.0");
        RatingBar stars = page(course, CMCourseCommentFragment.class).getView().findViewById(R.id.ratMyStar);
        stars.setRating(3);
        assertEquals(String.format(course.getString(R.string.commit_star), 3), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0f, stars.getRating(), 0f);
        assertFalse(stars.isIndicator());
        stars.setRating(5);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastIs(R.string.commit_star_success));
        waitForText("4.3");
        waitForText("3");
        assertTrue(stars.isIndicator());
    }
}
