/*
 * Robolectric tests for the training features. Each test signs in as zhang or admin and then moves
 * through the screens by the text they show. The helpers search the shown view tree of the top
 * activity. views collects shown views of a type, texts joins their text, tap climbs from a
 * matching label to a clickable ancestor, and row finds the RecyclerView child that shows the
 * given texts. see and row poll through app.waitFor and call reveal on each miss, so items further
 * down a list get scrolled into view. Dialogs are answered through Robolectric's latest dialog,
 * and the QR test feeds a generated frame to the scanner's camera shadow.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.zxing.CaptureActivity;
import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Trainings, the class space, leave, applications, audits, sign-in, QR scan, sign form. */
@RunWith(RobolectricTestRunner.class)
public class TrainingJobsTest {
    /**
     * Set by signIn, which each test calls first with the user it needs.
     */
    private AppDriver app;

    @Before
    public void signedOut() throws Exception {
        // Gets the test server through AppDriver.server() before the stored session and its sid
        // are cleared. Because of this, each test's launch shows the login form.
        AppDriver.server();
        CMSettings.GetInstance().LogoutWithClearSid();
    }

    /**
     * Every user signs in with eid demo and password 123456. Waiting for CMMainUI means a refused
     * login fails the test here.
     */
    private void signIn(String user) throws Exception {
        app = AppDriver.launch();
        StartJobsTest.typeLogin(app.waitForTop(CMLoginUI.class), "demo", user, "123456");
        app.waitForTop(CMMainUI.class);
    }

    private void see(String text) throws Exception {
        // The condition is retried on each poll. While the text is missing, reveal scrolls every
        // list and returns false, so the next poll sees another part of the lists.
        assertTrue(text + " missing in\n" + app.screenText(), app.waitFor(() -> app.screenText().contains(text) || reveal()));
    }

    /** Scrolls each list on by half its height, or back to its top at its end; always false. */
    private boolean reveal() {
        for (RecyclerView list : views(root(), RecyclerView.class, new ArrayList<>())) {
            // canScrollVertically(1) tells whether more content lies below. At the end, a list
            // goes back to position 0, so later polls also reach rows above where it started.
            if (list.canScrollVertically(1)) {
                list.scrollBy(0, list.getHeight() / 2);
            } else {
                list.scrollToPosition(0);
            }
        }
        // Returning false lets reveal sit as the last term of a waitFor condition without ever
        // ending the wait itself.
        return false;
    }

    private void toast(int text) throws Exception {
        // The text is resolved before waiting, so the failure message and the lambda compare the
        // same string.
        String s = app.top().getString(text);
        assertTrue(s + " not shown, last toast: " + ShadowToast.getTextOfLatestToast(),
                app.waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast())));
    }

    private static <T extends View> List<T> views(View v, Class<T> type, List<T> into) {
        // Only shown views are collected. The walk still descends into hidden groups, but their
        // children fail isShown as well, so nothing below a hidden view is added.
        if (v.isShown() && type.isInstance(v)) {
            into.add(type.cast(v));
        }
        // Depth-first with each parent before its children, so get(0) gives the first match in
        // tree order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), type, into);
            }
        }
        return into;
    }

    private View root() {
        // Every search starts from the decor view of whatever activity is on top at the time of
        // the call.
        return app.top().getWindow().getDecorView();
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Each shown TextView adds one line, including buttons and edit texts, since they extend
        // TextView.
        for (TextView t : views(v, TextView.class, new ArrayList<>())) {
            sb.append(t.getText()).append('\n');
        }
        return sb.toString();
    }

    /** Taps what shows the text, as a finger would: the tab, button or row around it. */
    private void tap(String text) throws Exception {
        // see waits for the text first, scrolling lists if needed.
        see(text);
        View v = null;
        for (TextView t : views(root(), TextView.class, new ArrayList<>())) {
            // The first exact match in tree order wins. A label that only contains the text does
            // not match.
            if (v == null && t.getText().toString().equals(text)) {
                v = t;
            }
        }
        assertNotNull(text + " is no label of its own in\n" + app.screenText(), v);
        // Climbs until it reaches a CompoundButton, such as a tab's radio button, or a view with a
        // click listener. If the label itself qualifies, it is used as is.
        while (!(v instanceof CompoundButton) && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Gives the app 300 ms to react before the next step.
        app.idle(300);
    }

    /** The list row that shows all these texts. */
    private View row(String... shown) throws Exception {
        return row(null, shown);
    }

    /** The row within scope (else the screen) that shows all these texts. */
    private View row(View scope, String... shown) throws Exception {
        // A one-element array, so the lambda can hand the found row back out.
        View[] found = new View[1];
        // Each poll checks every child of every shown RecyclerView. Only children currently laid
        // out are seen, so a row off screen is found after reveal scrolls it in.
        assertTrue(String.join(", ", shown) + " in no row of\n" + app.screenText(), app.waitFor(() -> {
            for (RecyclerView list : views(scope != null ? scope : root(), RecyclerView.class, new ArrayList<>())) {
                for (int i = 0; i < list.getChildCount(); i++) {
                    String s = texts(list.getChildAt(i));
                    boolean all = true;
                    for (String t : shown) {
                        // all stays true only if every given text occurs in the row's joined text.
                        // With no texts given, the first child of the first list matches.
                        all &= s.contains(t);
                    }
                    if (all) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
            }
            // No match on this poll: reveal scrolls and returns false, so the wait goes on.
            return reveal();
        }));
        return found[0];
    }

    /** The page the screen's pager shows. */
    private View page() {
        // Uses the first shown ViewPager in tree order. If no pager is shown, get(0) throws.
        ViewPager pager = views(root(), ViewPager.class, new ArrayList<>()).get(0);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** The screen's toolbar menu entry (each of these screens has one). */
    private void menu() throws Exception {
        // The first shown toolbar with at least one entry is used, and its entry 0 is performed as
        // if it had been selected.
        for (Toolbar bar : views(root(), Toolbar.class, new ArrayList<>())) {
            if (bar.getMenu().size() > 0) {
                ((MenuBuilder) bar.getMenu()).performItemAction(bar.getMenu().getItem(0), 0);
                app.idle(300);
                return;
            }
        }
        // Reached only when no shown toolbar has an entry.
        throw new AssertionError("no menu on " + app.top());
    }

    private void openTraining(String title) throws Exception {
        // Training is the main screen tab. The row with the title then opens the class space in a
        // DetailActivity.
        tap("Training");
        tap(title);
        app.waitForTop(DetailActivity.class);
        // Courses is awaited as the sign that the class space has loaded.
        see("Courses");
    }

    @Test
    public void myTrainingsShowTheirPlaceTeacherAndState() throws Exception {
        signIn("zhang");
        tap("Training");
        // The state labels come from string resources, so the rows are checked against these
        // values rather than literal text.
        String ongoing = app.top().getString(R.string.train_being), ended = app.top().getString(R.string.train_end);
        String row = texts(row("Service excellence"));
        // A single row must show the place, the teacher and the ongoing state together.
        assertTrue(row, row.contains("Room 301") && row.contains("Administrator") && row.contains(ongoing));
        assertTrue(texts(row("Last year's kickoff")).contains(ended));
    }

    @Test
    public void classSpaceShowsTheServersTabsAndTheInfoWithItsMembers() throws Exception {
        signIn("zhang");
        openTraining("Service excellence");
        for (String tab : new String[] {"News", "Chat", "Exams", "Surveys", "Sign-in", "Q&A"}) {
            see(tab);
        }
        see("Fire safety");
        tap("Sign-in");
        // Scoped to the pager's current page, so the session is looked for in the Sign-in tab's
        // own list.
        row(page(), "Closing ceremony");
        // The class space's menu entry leads to the training info with its code, member count and
        // description.
        menu();
        see("TR-1701");
        see("3 members");
        see("Listening, promises and follow-up");
        // The member layout opens the member list, where Li Na is expected.
        app.top().findViewById(R.id.layout_member).performClick();
        see("Li Na");
    }

    @Test
    public void leaveNeedsAReasonAndThenShowsItsProgress() throws Exception {
        signIn("zhang");
        openTraining("Service excellence");
        // The leave button is reached from the training info opened through the menu.
        menu();
        tap(app.top().getString(R.string.train_vacate_btn_normal));
        // OK with no reason is refused with the train_vacate_edit_empty1 toast, and the reason is
        // typed afterwards.
        app.top().findViewById(R.id.BtnOk).performClick();
        toast(R.string.train_vacate_edit_empty1);
        ((EditText) app.top().findViewById(R.id.EditSuggestion)).setText("Doctor's appointment");
        app.top().findViewById(R.id.BtnOk).performClick();
        toast(R.string.commit_success);
        // After the commit, the leave button offers the progress view, whose rows show the audit
        // steps.
        tap(app.top().getString(R.string.train_vacate_btn_process));
        see(app.top().getString(R.string.train_audit_title_vacate));
        String step = texts(row("Administrator"));
        // The Administrator step must show audit state 0.
        assertTrue(step, step.contains(app.top().getString(R.string.train_audit_state_0)));
    }

    @Test
    public void applyFollowTheProgressFindItInTheHistoryAndCancel() throws Exception {
        signIn("zhang");
        tap("Apps");
        tap("Enrolment");
        // Leadership camp is full: its detail shows train_apply_outnum, and the apply button is
        // disabled.
        row("Leadership camp").performClick();
        app.idle(300);
        see(app.top().getString(R.string.train_apply_outnum));
        assertFalse(app.top().findViewById(R.id.btn_apply).isEnabled());
        app.back();
        row("Customer service basics").performClick();
        app.idle(300);
        app.top().findViewById(R.id.btn_apply).performClick();
        see(app.top().getString(R.string.train_applied_auditing1));
        // btnReview shows the audit steps, with Administrator listed as the auditor.
        app.top().findViewById(R.id.btnReview).performClick();
        app.idle(300);
        assertTrue(texts(row("Administrator")).contains(app.top().getString(R.string.train_audit_person1)));
        app.back();
        app.back();
        // Two back presses return to the enrolment list, whose menu entry opens the application
        // history.
        menu();
        // The history row must show both the title and the auditing state.
        row("Customer service basics", app.top().getString(R.string.train_applied_auditing)).performClick();
        app.idle(300);
        // On the application detail, the menu entry asks to cancel, and the positive button
        // confirms.
        menu();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.train_cancel_applied_success);
        // train_applied_num filled with 1 is the count expected after the cancel.
        see(app.top().getString(R.string.train_applied_num, 1));
    }

    @Test
    public void anApprovedApplicationLeadsIntoTheTraining() throws Exception {
        signIn("zhang");
        tap("Apps");
        tap("Enrolment");
        row("Safety walk").performClick();
        app.idle(300);
        app.top().findViewById(R.id.btn_apply).performClick();
        // Safety walk is approved straight away, and pressing the same button again leads into the
        // training's class space.
        see(app.top().getString(R.string.train_applied_success1));
        app.top().findViewById(R.id.btn_apply).performClick();
        see("Courses");
        see("Fire safety");
    }

    @Test
    public void applyingIsRefusedBeforeTheOpeningAndForACancelledTraining() throws Exception {
        signIn("zhang");
        tap("Apps");
        tap("Enrolment");
        row("Next year's summit").performClick();
        app.idle(300);
        app.top().findViewById(R.id.btn_apply).performClick();
        // Next year's summit is not open yet. Each refusal leaves the detail open, so back returns
        // to the list for the cancelled training.
        toast(R.string.train_apply_nostart);
        app.back();
        row("Called-off workshop").performClick();
        app.idle(300);
        app.top().findViewById(R.id.btn_apply).performClick();
        toast(R.string.train_apply_cancel);
    }

    private EditText dialogEdit() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The first shown EditText in the latest dialog, which is the reason field of the reject
        // dialog.
        return views(d.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
    }

    @Test
    public void managerAgreesToAnApplicationAndRejectsALeaveWithAReason() throws Exception {
        signIn("admin");
        tap("Apps");
        tap("Audits");
        // Signed in as admin, Li Na's application is agreed from the row's own btnAgree.
        row("Customer service basics", "Li Na").findViewById(R.id.btnAgree).performClick();
        toast(R.string.commit_success);
        // The row is looked up again on every poll. It passes once its buttons are hidden and a
        // state image shows. row asserts inside, so its checked exception is rethrown as an
        // AssertionError.
        assertTrue(app.waitFor(() -> {
            View r = null;
            try {
                r = row("Customer service basics", "Li Na");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !r.findViewById(R.id.layoutBtn).isShown() && r.findViewById(R.id.imageState).isShown();
        }));
        // Switches to the leave audits.
        tap(app.top().getString(R.string.train_audit_vacate));
        row("Family matters").findViewById(R.id.btnReject).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.train_vacate_edit_empty);
        row("Family matters").findViewById(R.id.btnReject).performClick();
        dialogEdit().setText("Busy week at the counter");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.commit_success);
        // The rejected row must then show the reason that was given.
        row("Family matters", "Busy week at the counter");
    }

    @Test
    public void signInFromTheListMovesTheSessionToSigned() throws Exception {
        signIn("zhang");
        tap("Apps");
        tap("Sign-in");
        row("Service day 1").performClick();
        app.idle(300);
        // A successful sign-in shows the sign-in time label and disables btn_singin.
        app.top().findViewById(R.id.btn_singin).performClick();
        toast(R.string.train_signin_success);
        // The resource is trimmed because see checks containment, and the label may show it with
        // other text around it.
        see(app.top().getString(R.string.train_signin_time).trim());
        assertFalse(app.top().findViewById(R.id.btn_singin).isEnabled());
        app.back();
        // The current page is captured once, so the wait watches the same list for the session to
        // leave it.
        View toSign = page();
        assertTrue(app.waitFor(() -> !texts(toSign).contains("Service day 1")));
        // Switching to the signed tab must show the session there.
        tap(app.top().getString(R.string.train_signin));
        row(page(), "Service day 1");
    }

    @Test
    public void signingInBeforeTheSessionStartsIsRefused() throws Exception {
        signIn("zhang");
        tap("Apps");
        tap("Sign-in");
        row("Closing ceremony").performClick();
        app.idle(300);
        app.top().findViewById(R.id.btn_singin).performClick();
        toast(R.string.train_signin_nostart);
        // A refused sign-in leaves the button enabled for a later try.
        assertTrue(app.top().findViewById(R.id.btn_singin).isEnabled());
    }

    /** An NV21 preview frame showing the QR code of text, luminance only, centred. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // NV21 is a luminance plane of width*height bytes followed by a chroma plane half that
        // size, hence width*height*3/2. Only luminance is written, and the chroma bytes stay 0.
        // Example: for 640x480, side is 480, the frame is 460800 bytes, and the code covers x from
        // 80 to 559.
        int side = Math.min(width, height);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Shifts the code to the right by half the spare width, for example (640 - 480) /
                // 2 = 80.
                int mx = x - (width - side) / 2;
                // Pixels outside the side-by-side square stay light. Dark modules get luminance 0
                // and everything else 255.
                boolean dark = mx >= 0 && mx < side && y < side && m.get(mx, y);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    private void scan(String text) throws Exception {
        // The sign-in list's menu entry opens the CaptureActivity.
        menu();
        CaptureActivity scanner = app.waitForTop(CaptureActivity.class);
        SurfaceView preview = scanner.findViewById(R.id.preview);
        // Each registered callback is told the surface exists, so the scanner carries on as if its
        // preview surface had been created.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(preview.getHolder());
        }
        // The camera is read from the scanner's mCamera field. Its preview size sets the frame
        // dimensions, so the bytes match the size the preview reports.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Delivers the generated frame through the camera's preview callback.
        shadowOf(camera).invokePreviewCallback(qrFrame(text, size.width, size.height));
    }

    @Test
    public void scanningASessionsQrCodeSignsInOnceOnly() throws Exception {
        // Registers a back-facing camera at index 0 with the shadow before the app starts, so the
        // scanner has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        signIn("zhang");
        tap("Apps");
        tap("Sign-in");
        // The code si1702 is expected to sign into Service day 2.
        scan("si1702");
        toast(R.string.train_signin_success);
        see("Service day 2");
        see(app.top().getString(R.string.train_signin_time).trim());
        // Scanning the same code again must give train_signin_repet.
        scan("si1702");
        toast(R.string.train_signin_repet);
        see("Service day 2");
    }

    @Test
    public void headTeacherSeesTheSignFormAndReminds() throws Exception {
        signIn("admin");
        tap("Apps");
        tap("Sign-in");
        // Switches to the signed tab to reach Service day 3.
        tap(app.top().getString(R.string.train_signin));
        row("Service day 3").performClick();
        app.idle(300);
        app.top().findViewById(R.id.btnViewSign).performClick();
        // The progress text filled with 1 and 3 is the expected signed count out of the members.
        see(app.top().getString(R.string.train_signin_form_progress_desc, 1, 3));
        see("Zhang Wei");
        see("Li Na");
        tap(app.top().getString(R.string.train_sign_form_push));
        toast(R.string.train_sign_form_push_success);
        // After a push, the button waits 30 seconds (push1 filled with 30) and is disabled.
        see(app.top().getString(R.string.train_sign_form_push1, 30));
        assertFalse(app.top().findViewById(R.id.btnPush).isEnabled());
        // btnNext shows the other list, with Administrator and without Zhang Wei.
        app.top().findViewById(R.id.btnNext).performClick();
        app.idle(300);
        see("Administrator");
        assertFalse(app.screenText().contains("Zhang Wei"));
        app.back();
        app.back();
        app.top().findViewById(R.id.btnViewSign).performClick();
        see("Li Na");
        // Reopening the form keeps the push button disabled.
        assertFalse(app.top().findViewById(R.id.btnPush).isEnabled());
        // Past the server's limit of reminders the form is loaded again, and shows once.
        for (int i = 0; i < 3; i++) {
            // Advancing the main looper by 31 seconds passes the 30-second wait before each push.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            tap(app.top().getString(R.string.train_sign_form_push));
        }
        toast(R.string.train_sign_form_push_full);
        // After the reload, contentLayout must hold exactly one child, not a second copy of the
        // form.
        assertEquals(1, ((ViewGroup) app.top().findViewById(R.id.contentLayout)).getChildCount());
    }
}
