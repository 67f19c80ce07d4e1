/*
 * Robolectric tests that drive the app from a signed-out start through AppDriver and check the Q&A
 * screens, the avatar change and photo picking against the stub server. Before each test a copy of
 * the stub photo is placed in the app's external cache folder, and Gallery, registered under the
 * media store's authority, reports that copy as the gallery's only image. The helpers find a view
 * by its text, wait for it to appear, and click it or its nearest clickable ancestor. Tests reach
 * their screens through StartJobsTest.signIn, and those that stop the stub server restart it in a
 * finally block.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMQACategory;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.phone.TransitionActivity;
import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

/** Questions and answers, my avatar, picking and previewing photos. */
@RunWith(RobolectricTestRunner.class)
public class QaJobsTest {
    /**
     * Question texts the tests look for on screen; OLDEST is not on the list's first page and only
     * shows once scrolling has loaded more.
     */
    static final String LOGGING = "Which logging library should new services use?";
    static final String BIKE = "Where can I park my bike at the new office?";
    static final String CANTEEN = "When does the canteen open?";
    static final String CHECKLIST = "Which code review checklist do teams use?";
    static final String OLDEST = "How do I book a meeting room for a whole day?";
    /**
     * Relative to the working directory; it is the gallery's image, the crop and camera output,
     * and the bytes the uploaded avatar must equal.
     */
    static final File PHOTO = new File("stubs/server/files/head.png");

    /**
     * Set by launch() at the start of each test.
     */
    private AppDriver app;

    /** The device's gallery: one image, the file the test puts there. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; signedOut sets it before
         * registering the provider, and every query returns it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored: each query yields the same single row,
            // id 7 pointing at path, which is what the picker lists.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {7, path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The gallery is never written: inserts give no uri and deletes and updates touch no
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void signedOut() throws Exception {
        AppDriver.signedOut();
        // REPLACE_EXISTING lets the copy succeed when the file is already there from an earlier
        // test.
        File pictures = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "DCIM");
        pictures.mkdirs();
        File photo = new File(pictures, "bike.png");
        Files.copy(PHOTO.toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Gallery.path = photo.getPath();
        // Registered after path is set, so the first query already sees the copied photo.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    private void launch() throws Exception {
        app = AppDriver.launch();
        // Granted on the launched application's shadow, so the picker in pickPhoto and the camera
        // test can read the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    // ---- finding and tapping what the user sees ----

    /** The view showing text, alone or after a question's reward ("img 10  text"). */
    private static View text(View root, String text) {
        // Matches an exact text or one ending in two spaces plus the text; for example "img 10
        // When does the canteen open?" matches CANTEEN. The null checks in tap and row show that
        // no match gives null.
        return AppDriver.find(root, v -> v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || ((TextView) v).getText().toString().endsWith("  " + text)));
    }

    private View root() {
        // Evaluated on every call, so it follows the activity that is currently on top.
        return app.top().getWindow().getDecorView();
    }

    private boolean shows(String text) {
        // A substring test against the whole screen's text, so partial matches count.
        return app.screenText().contains(text);
    }

    /** Taps the view showing text (in root), or the nearest clickable view around it. */
    private void tap(View root, String text) throws Exception {
        // Waits first because lists fill in asynchronously; the message names the missing text.
        assertTrue(text + " not shown", app.waitFor(() -> text(root, text) != null));
        View v = text(root, text);
        // Climbs until a clickable view or the window's top; if none is clickable, the top-most
        // view gets the click.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Lets the click's handlers and any started screen run before the caller checks the
        // result.
        app.idle(300);
    }

    private void tap(String text) throws Exception {
        // The wait and the tap each read root() again, so a screen change in between is followed.
        assertTrue(text + " not shown in\n" + app.screenText(), app.waitFor(() -> text(root(), text) != null));
        tap(root(), text);
    }

    // ---- reaching the screens ----

    private CMMainUI appsTab() throws Exception {
        CMMainUI main = StartJobsTest.signIn(app);
        // Tab 3 is the tab that holds the Q&A and My Q&A entries the tests tap.
        app.tab(main, 3);
        return main;
    }

    /** Apps → Q&A: the questions of every category. */
    private Activity openQa() throws Exception {
        appsTab();
        tap("Q&A");
        Activity qa = app.waitForTop(DetailActivity.class);
        // The first question of the list marks its first page as loaded.
        app.waitForText(LOGGING);
        return qa;
    }

    /** ⋮ → Ask a question. */
    private Activity openAsk() throws Exception {
        Activity list = app.top();
        // Menu item 0 opens the overflow popup that holds the ask entry.
        app.clickMenuItem(0);
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(pop, list.getString(R.string.qaask));
        // The ask screen is also a DetailActivity, so waitForTop alone would return the list;
        // waiting for a different top first avoids that.
        assertTrue(app.waitFor(() -> app.top() != list));
        return app.waitForTop(DetailActivity.class);
    }

    /** From the screen's photo button: the gallery, the first image checked, Done. */
    private void pickPhoto(View button) throws Exception {
        Activity before = app.top();
        button.performClick();
        // The picker is recognised by its title, not its class.
        assertTrue(app.waitFor(() -> app.top() != before && text(root(), before.getString(R.string.picker_photo_title)) != null));
        assertTrue("no photo in the gallery", app.waitFor(() -> AppDriver.find(root(), v -> v instanceof CheckBox) != null));
        // The gallery has one image, so the first check box is that photo; menu item 0 is Done.
        AppDriver.find(root(), v -> v instanceof CheckBox).performClick();
        app.idle(200);
        app.clickMenuItem(0);
        assertTrue(app.waitFor(() -> app.top() == before));
    }

    private RecyclerView list(View root) {
        // Takes the first RecyclerView that has items, so empty lists elsewhere in the window are
        // skipped; yields null when none qualifies.
        return (RecyclerView) AppDriver.find(root, v -> v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null
                && ((RecyclerView) v).getAdapter().getItemCount() > 0);
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole response body; try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    // ---- tests ----

    /** The Q&A list by category, and its next page. */
    @Test
    public void qaListShowsACategorysQuestionsAndLoadsTheNextPage() throws Exception {
        launch();
        Activity qa = openQa();
        assertFalse(shows(OLDEST));
        RecyclerView rv = list(root());
        // At most six scrolls to the last row, each followed by 800 ms for the next page; the
        // assert below fails if the question still has not appeared.
        for (int i = 0; i < 6 && !shows(OLDEST); i++) {
            rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
            app.idle(800);
        }
        assertTrue(app.screenText(), shows(OLDEST));
        // The title opens the category panel.
        tap(qa.getString(R.string.allseletor));
        tap("Office life");
        // Filtered: a question from the category appears and one from another category is gone.
        assertTrue(app.waitFor(() -> shows(BIKE) && !shows(LOGGING)));
        // The title now shows the chosen category.
        assertTrue(text(root(), "Office life") != null);
    }

    /** In a training's Q&A tab: its own questions; asking there needs no category. */
    @Test
    public void trainingQaTabListsItsQuestionsAndAsksWithoutACategory() throws Exception {
        launch();
        StartJobsTest.signIn(app);
        tap("Training");
        tap("New hire onboarding");
        Activity space = app.waitForTop(DetailActivity.class);
        tap("Q&A");
        app.waitForText("Which tools do I install on the first day?");
        // The tab lists only the training's questions, not the general list.
        assertFalse(shows(LOGGING));
        AppDriver.find(root(), v -> v.getId() == R.id.btnMenu).performClick();
        app.idle(500);
        AppDriver.find(root(), v -> v.getId() == R.id.btnAsk).performClick();
        // The ask screen is also a DetailActivity, so the wait checks for a different top.
        assertTrue(app.waitFor(() -> app.top() != space));
        Activity ask = app.top();
        // Inside a training the category chooser is hidden.
        assertEquals(View.GONE, ask.findViewById(R.id.cateChoise).getVisibility());
        ((EditText) ask.findViewById(R.id.edit)).setText("Is there parking at the venue?");
        // Menu item 0 submits.
        app.clickMenuItem(0);
        assertTrue(app.toastIs(R.string.commit_success));
        assertTrue(app.waitFor(() -> app.top() == space));
        app.waitForText("Is there parking at the venue?");
    }

    /** My questions, my answers and the questions I follow, one tab each. */
    @Test
    public void myQaTabsShowMyQuestionsAnswersAndFollowed() throws Exception {
        launch();
        appsTab();
        tap("My Q&A");
        Activity my = app.waitForTop(DetailActivity.class);
        ViewPager pager = (ViewPager) AppDriver.find(root(), v -> v instanceof ViewPager);
        // One row per tab: its title, a question it must show and a question it must not show; for
        // example the asked tab shows BIKE but not CANTEEN.
        String[][] tabs = {{my.getString(R.string.myqa_ask), BIKE, CANTEEN}, {my.getString(R.string.myqa_answer), CANTEEN, BIKE},
                {my.getString(R.string.myqa_attention), CHECKLIST, BIKE}};
        for (int i = 0; i < tabs.length; i++) {
            String[] tab = tabs[i];
            tap(root(), tab[0]);
            // A copy of i that the lambda can capture.
            int page = i;
            assertTrue(tab[0], app.waitFor(() -> {
                // Searches only this page's fragment view, because the ViewPager keeps
                // neighbouring pages attached and their text would match a root search.
                View v = ((CMQAListFragment.ViewPagerAdapter) pager.getAdapter()).getItem(page).getView();
                return pager.getCurrentItem() == page && v != null && text(v, tab[1]) != null && text(v, tab[2]) == null;
            }));
        }
    }

    /** Asking with a category, a reward and a photo; the refusals before that. */
    @Test
    public void askQuestionWithRewardAndPhotoAfterTheRefusals() throws Exception {
        launch();
        openQa();
        // A fresh start that cannot reach the server has no categories to offer.
        Field single = CMQACategory.class.getDeclaredField("gCMQACategory");
        single.setAccessible(true);
        single.set(null, null);
        AppDriver.server().stop();
        Activity ask;
        try {
            ask = openAsk();
            app.idle(500);
            ((EditText) ask.findViewById(R.id.edit)).setText("Is there a bike shower?");
            app.clickMenuItem(0);
            // Submitting without a category is refused with the choose-a-category toast.
            assertTrue(app.toastIs(R.string.qachoicecatenotice));
        } finally {
            // Restarted even when an assertion fails, so later tests still have a server.
            AppDriver.restartServer();
        }
        // The restarted server knows no session: sign in again.
        CMSettings.GetInstance().LogoutWithClearSid();
        launch();
        Activity qa = openQa();
        ask = openAsk();
        // A copy that the lambda can capture, since ask is reassigned later.
        Activity asking = ask;
        // The ask screen preselects a category once categories load.
        assertTrue(app.waitFor(() -> "Office life".equals(((TextView) asking.findViewById(R.id.cateChoise)).getText().toString())));
        EditText edit = ask.findViewById(R.id.edit);
        // Whitespace-only text counts as empty.
        edit.setText("   ");
        app.clickMenuItem(0);
        assertTrue(app.toastIs(R.string.content_isempty));
        String question = "Which linter config do new repositories get?";
        edit.setText(question);
        ask.findViewById(R.id.cateChoise).performClick();
        app.idle(300);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Engineering tools");
        assertEquals("Engineering tools", ((TextView) ask.findViewById(R.id.cateChoise)).getText().toString());
        ask.findViewById(R.id.reward).performClick();
        app.idle(300);
        Dialog reward = ShadowDialog.getLatestDialog();
        // The reward dialog shows the 150 points available.
        assertTrue(((TextView) reward.findViewById(R.id.math)).getText().toString().contains("150"));
        GridView grid = reward.findViewById(R.id.qagridview);
        // Position 5 is the 100-point reward; the chosen amount appears on the reward button.
        grid.performItemClick(null, 5, 5);  // 100 points
        assertEquals("100", ((TextView) ask.findViewById(R.id.reward)).getText().toString());
        pickPhoto(ask.findViewById(R.id.takepicture));
        // The delete button appears once a photo is attached.
        assertEquals(View.VISIBLE, ask.findViewById(R.id.btnDelete).getVisibility());
        app.clickMenuItem(0);
        assertTrue(app.toastIs(R.string.commit_success));
        assertTrue(app.waitFor(() -> app.top() == qa));
        app.waitForText(question);
        // It went up with its photo, which the server keeps and the question shows.
        tap(question);
        Activity detail = app.waitForTop(DetailActivity.class);
        assertTrue(app.waitFor(() -> detail.findViewById(R.id.detail_qaimage) != null
                && detail.findViewById(R.id.detail_qaimage).getVisibility() == View.VISIBLE));
        app.back();
        assertTrue(app.waitFor(() -> app.top() == qa));
        // Filed under the category chosen.
        tap(qa.getString(R.string.allseletor));
        tap("Engineering tools");
        assertTrue(app.waitFor(() -> shows(question) && !shows(BIKE)));
        // The reward was taken from the points: 50 left, too few for 100.
        assertTrue(app.waitFor(() -> CMMyInfo.GetInstance().GetIntegral() == 50));
        ask = openAsk();
        ask.findViewById(R.id.reward).performClick();
        app.idle(300);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.qagridview)).performItemClick(null, 5, 5);
        // 100 is now more than the 50 left, so the choice is refused.
        assertTrue(app.toastIs(R.string.wanttoomore));
    }

    /** The list row holding text, or null. */
    private View row(String text) {
        // AppDriver.row receives null when the text is not shown.
        return AppDriver.row(text(root(), text));
    }

    private String likesOf(String answer) {
        View row = row(answer);
        // The like count shown in the row's pv view, or null when the answer is not shown.
        return row == null ? null : ((TextView) row.findViewById(R.id.pv)).getText().toString();
    }

    /** On someone else's question: follow, like an answer twice, answer it. */
    @Test
    public void questionDetailFollowsLikesAndAnswers() throws Exception {
        launch();
        openQa();
        tap(LOGGING);
        Activity detail = app.waitForTop(DetailActivity.class);
        app.waitForText("Ask in the engineering channel.");
        // The question already has a best answer, marked by its label.
        assertTrue(shows(detail.getString(R.string.qarightansw)));
        assertTrue(shows("The one the platform team documents."));
        // Its photo opens full screen.
        detail.findViewById(R.id.detail_qaimage).performClick();
        assertTrue(app.waitFor(() -> app.top() != detail));
        ViewPager photos = (ViewPager) AppDriver.find(root(), v -> v instanceof ViewPager);
        // The full-screen pager holds the question's single photo.
        assertEquals(1, photos.getAdapter().getCount());
        app.back();
        assertTrue(app.waitFor(() -> app.top() == detail));
        // Follow.
        tap(detail.getString(R.string.qa_attention_unchecked));
        app.waitForText(detail.getString(R.string.qa_attention_checked));
        // Like the other answer, then again.
        String other = "Ask in the engineering channel.";
        assertEquals("0", likesOf(other));
        row(other).findViewById(R.id.pv).performClick();
        // After one like the count reads 1 and the like button is disabled.
        assertTrue(app.waitFor(() -> "1".equals(likesOf(other)) && !row(other).findViewById(R.id.pv).isEnabled()));
        row(other).findViewById(R.id.pv).performClick();
        // A second like is refused with the duplicate toast.
        assertTrue(app.toastIs(R.string.commentlikdupli));
        // Answer: blank first.
        tap("Answer");
        tap(detail.getString(R.string.dialog_commit));
        assertTrue(app.toastIs(R.string.content_isempty));
        ((EditText) root().findViewById(R.id.edit)).setText("JSON lines to stdout.");
        tap(detail.getString(R.string.dialog_commit));
        assertTrue(app.toastIs(R.string.commit_success));
        // Scrolls to the end on every poll, since the new answer may sit below the rows currently
        // bound.
        assertTrue(app.waitFor(() -> {
            RecyclerView answers = list(root());
            answers.scrollToPosition(answers.getAdapter().getItemCount() - 1);
            return shows("JSON lines to stdout.");
        }));
    }

    /** From a push of type qa: the question is fetched by its id, then its answers. */
    @Test
    public void pushedQuestionOpensByItsId() throws Exception {
        launch();
        CMMainUI main = StartJobsTest.signIn(app);
        Bundle push = new Bundle();
        // A push of type qa with its key; TransitionActivity receives it under the bundle extra.
        push.putString("cmdtype", "qa");
        push.putString("cmdkeys", "qa1602");
        main.startActivity(new Intent(main, TransitionActivity.class).putExtra("bundle", push));
        app.idle(300);
        // The question's text appears first, then its answer once the answers load.
        app.waitForText(CANTEEN);
        assertTrue(app.top() instanceof DetailActivity);
        app.waitForText("At half past eleven.");
    }

    /** The asker picks the best answer; then no answer offers it any more. */
    @Test
    public void askerSetsTheBestAnswer() throws Exception {
        launch();
        openQa();
        tap(BIKE);
        Activity detail = app.waitForTop(DetailActivity.class);
        String best = detail.getString(R.string.qasetbest);
        app.waitForText("In the yard behind building B.");
        row("In the yard behind building B.").findViewById(R.id.qadebest).performClick();
        // Once a best answer is set, the label shows and no set-best button is left on screen.
        assertTrue(app.waitFor(() -> shows(detail.getString(R.string.qarightansw)) && !shows(best)));
        RecyclerView answers = list(root());
        // The other answers further down must not offer it either.
        answers.scrollToPosition(answers.getAdapter().getItemCount() - 1);
        app.idle(300);
        assertTrue(app.screenText(), shows(detail.getString(R.string.qaother)) && !shows(best));
        answers.scrollToPosition(0);
        app.idle(300);
        View bestRow = row("In the yard behind building B.");
        // The chosen answer's row now carries the best-answer label.
        assertEquals(detail.getString(R.string.qarightansw), ((TextView) bestRow.findViewById(R.id.qadetailtext)).getText().toString());
    }

    /** My centre → avatar → a gallery photo, cropped → uploaded, shown in the drawer. */
    @Test
    public void changeMyAvatarThroughPickAndCrop() throws Exception {
        launch();
        CMMainUI main = StartJobsTest.signIn(app);
        app.openDrawer(main);
        tap("Zhang Wei");
        Activity centre = app.waitForTop(DetailActivity.class);
        // The avatar button starts the same photo picker as a question's photo button.
        pickPhoto(centre.findViewById(R.id.headimage));
        // The system's crop screen: it writes the 220×220 crop where it is asked to.
        ShadowActivity.IntentForResult crop = shadowOf(centre).getNextStartedActivityForResult();
        assertNotNull("no crop", crop);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(220, crop.intent.getIntExtra("outputX", 0));
        Uri out = crop.intent.getParcelableExtra("output");
        Files.copy(PHOTO.toPath(), new File(out.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(centre).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertTrue(app.toastIs(R.string.uploadheadsuccess));
        // The stored avatar url changes to the server's upload folder once the upload finishes.
        assertTrue(app.waitFor(() -> CMMyInfo.GetInstance().GetHeadimage().contains("/files/up/")));
        String url = CMMyInfo.GetInstance().GetHeadimage();
        // The bytes served at the new url equal the photo exactly.
        assertArrayEquals(Files.readAllBytes(PHOTO.toPath()), fetch(url));
        app.back();
        app.waitForTop(CMMainUI.class);
        app.openDrawer(main);
        SimpleDraweeView head = (SimpleDraweeView) AppDriver.find(root(), v -> v.getId() == R.id.headimage);
        // The drawer's avatar loads from the new url, checked through its controller's
        // description.
        assertTrue(app.waitFor(() -> String.valueOf(head.getController()).contains(url)));
    }

    /** A photo taken with the camera, previewed with Delete: cancel keeps it, confirm removes it. */
    @Test
    public void cameraPhotoPreviewDeletesAfterConfirmation() throws Exception {
        launch();
        openQa();
        Activity ask = openAsk();
        View photo = ask.findViewById(R.id.takepicture);
        photo.performClick();
        // The picker is ready once its list has items.
        assertTrue(app.waitFor(() -> app.top() != ask && list(root()) != null));
        Activity picker = app.top();
        // The first cell is the camera; the camera app writes the photo where it is asked to.
        list(root()).getChildAt(0).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertNotNull("no camera", camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // (Robolectric cannot open the provider's files for writing: the app's pictures folder it shares.)
        Files.copy(PHOTO.toPath(), new File(picker.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()).toPath());
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(app.waitFor(() -> app.top() == ask));
        // The camera photo is attached as a picked one would be.
        assertEquals(View.VISIBLE, ask.findViewById(R.id.btnDelete).getVisibility());
        // Clicking the attached photo opens its preview with Delete.
        photo.performClick();
        assertTrue(app.waitFor(() -> app.top() != ask));
        app.clickMenuItem(0);
        // Menu item 0 asks for confirmation; cancelling keeps the preview open.
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.top() != ask);
        app.clickMenuItem(0);
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.waitFor(() -> app.top() == ask));
        // Confirming removes the photo and returns to the ask screen without its delete button.
        assertEquals(View.GONE, ask.findViewById(R.id.btnDelete).getVisibility());
    }
}
