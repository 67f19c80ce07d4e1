/*
 * Robolectric tests for the exam centre: listing, taking, committing, timing out, reviewing and
 * practising, all driven against the stub server through AppDriver. Screens are reached by
 * clicking visible text; shown and waitFor find the fragment in the top activity's content
 * container, page finds a ViewPager's current child fragment, and text and collect flatten visible
 * TextViews into one string the assertions search. shows scrolls a RecyclerView one row per poll,
 * so waits on long lists eventually see every row. Several tests depend on server state changing
 * within the test (commits, scores, pending counts), and one stops the shared server and restarts
 * it in a finally block.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The exam centre, taking, committing and reviewing exams, exercises, wrong questions. */
@RunWith(RobolectricTestRunner.class)
public class ExamJobsTest {
    /**
     * Set through apps(); the helpers read it, so they may only run after a launch.
     */
    private AppDriver app;

    @Before
    public void signedOut() throws Exception {
        // Runs before each test, so every test launches from the same signed-out start.
        AppDriver.signedOut();
    }

    // ---- driving the screens

    /** Signs in as zhang (unless the session is kept) and shows the Apps tab. */
    private CMMainUI apps() throws Exception {
        app = AppDriver.launch();
        // A session id kept from an earlier launch in the same test skips signing in; apps() is
        // called twice in the commit test for this reason.
        CMMainUI main = CMSettings.GetInstance().GetSID().isEmpty() ? StartJobsTest.signIn(app) : app.waitForTop(CMMainUI.class);
        clickText(main.getWindow().getDecorView(), "Apps");
        // Waits until the Apps tab has shown its Exams entry.
        app.waitForText("Exams");
        return main;
    }

    /** Signs in as zhang and opens the exam centre from the Apps tab. */
    private void openExamCentre() throws Exception {
        clickText(apps().getWindow().getDecorView(), "Exams");
        // The exam centre opens in a DetailActivity.
        app.waitForTop(com.soldenor.mlplayer.phone.DetailActivity.class);
    }

    /** The pending count on the Apps row "Exams", 0 when no badge shows. */
    private int examBadge(Activity main) {
        // Climbs from the "Exams" text to the first ancestor holding R.id.value, which is the row
        // carrying the badge.
        View row = AppDriver.find(main.getWindow().getDecorView(), "Exams");
        while (row.findViewById(R.id.value) == null) {
            row = (View) row.getParent();
        }
        TextView value = row.findViewById(R.id.value);
        // A hidden badge counts as 0; a shown one is parsed, e.g. "3" gives 3.
        return value.isShown() ? Integer.parseInt(value.getText().toString()) : 0;
    }

    private Fragment shown() {
        // The fragment placed in the top activity's content container, or null when none is there.
        return ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Waits until the top screen shows a fragment of the class. */
    private <T extends Fragment> T waitFor(Class<T> cls) throws Exception {
        // Polls until the fragment is of that class, then idles 300 ms so its views settle before
        // the cast.
        assertTrue("no " + cls.getSimpleName() + " on top", app.waitFor(() -> cls.isInstance(shown())));
        app.idle(300);
        return cls.cast(shown());
    }

    /** The view of the pager's current page in the host fragment. */
    private static View page(Fragment host, int pagerId) {
        ViewPager pager = host.getView().findViewById(pagerId);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; f is null
        // until the page is created, and text() treats that as empty.
        Fragment f = host.getChildFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + pager.getCurrentItem());
        return f == null ? null : f.getView();
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE hides its whole subtree; ancestors are covered because the
        // recursion starts at the root.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // Buttons and EditTexts are TextViews too, so their labels and contents appear in the
            // text, one per line.
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Clicks the text's nearest clickable view, as a finger on the text would. */
    private void clickText(View root, String text) throws Exception {
        // Fails with all visible text when the target is missing, which shows what the screen held
        // instead.
        View v = AppDriver.find(root, text);
        assertNotNull(text + " not shown in\n" + text(root), v);
        // Climbs to the first clickable ancestor, because rows usually take the click rather than
        // their labels.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.idle(300);
    }

    /**
     * Whether the view shows the text; if not, its list scrolls on a row (lists lay out only the
     * rows that fit on the screen), back to the top after the last.
     */
    private static boolean shows(View v, String text) {
        if (text(v).contains(text)) {
            return true;
        }
        // Only the first RecyclerView found under v is scrolled.
        RecyclerView list = v == null ? null : (RecyclerView) AppDriver.find(v, r -> r instanceof RecyclerView);
        if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
            int last = ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
            // One row past the last visible, wrapping to the top after the end; e.g. with 10 items
            // and row 4 last visible it goes to 5, with row 9 it goes to 0. The caller's polling
            // repeats until the text appears.
            list.scrollToPosition(last + 1 < list.getAdapter().getItemCount() ? last + 1 : 0);
        }
        return false;
    }

    /** The exam centre's tab i (all, completed, to do, exercises); returns the page once it shows text. */
    private View tab(Fragment centre, int i, String expected) throws Exception {
        // The tabs are the children of the radio group's first child, in the order all, completed,
        // to do, exercises.
        ViewGroup strip = (ViewGroup) ((ViewGroup) centre.getView().findViewById(R.id.radiogroup)).getChildAt(0);
        strip.getChildAt(i).performClick();
        // Waits on the pager's current page, scrolling its list, until the expected title shows.
        assertTrue(expected + " missing", app.waitFor(() -> shows(page(centre, R.id.contentViewPagerExam), expected)));
        return page(centre, R.id.contentViewPagerExam);
    }

    /** Opens the exam or exercise of that title from the centre's tab i. */
    private CMSurveyMedelFragment openFromTab(int i, String title) throws Exception {
        Fragment centre = waitFor(CMExamCenterFragment.class);
        clickText(tab(centre, i, title), title);
        CMSurveyMedelFragment detail = waitFor(CMSurveyMedelFragment.class);
        // Waits until the detail has loaded the chosen item's title.
        assertTrue(app.waitFor(() -> text(detail.getView()).contains(title)));
        return detail;
    }

    /** Opens the item and presses its button (start, view answers): the question screen. */
    private CMExamExerciseFragment startFromTab(int i, String title) throws Exception {
        View button = openFromTab(i, title).getView().findViewById(R.id.button);
        // The button is pressed only once it shows, after the detail has loaded.
        assertTrue(app.waitFor(button::isShown));
        button.performClick();
        return waitFor(CMExamExerciseFragment.class);
    }

    /** Waits for the dialog with that message and presses its button. */
    private void answer(String message, int button) throws Exception {
        assertTrue("no dialog " + message, app.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d == null ? null : d.findViewById(android.R.id.message);
            // The latest dialog must be showing and carry exactly this message, so an older dialog
            // with other text is not taken.
            return d != null && d.isShowing() && m != null && m.getText().toString().equals(message);
        }));
        app.click(AppDriver.dialog(), button);
    }

    private String s(int id) {
        return app.top().getString(id);
    }

    /** The question page shown in the exam or exercise screen, once it shows the question. */
    private View question(CMExamExerciseFragment f, String q) throws Exception {
        // Polls until the pager's current question page contains q, which also covers the page
        // change after a next tap.
        assertTrue(q + " not shown", app.waitFor(() -> text(page(f, R.id.contentViewPagerExercise)).contains(q)));
        return page(f, R.id.contentViewPagerExercise);
    }

    private void choose(View page, int option) throws Exception {
        ListView list = page.findViewById(R.id.list);
        // Option indexes are the list's laid-out children from 0, so 1 is the second option.
        list.performItemClick(list.getChildAt(option), option, option);
        app.idle(300);
    }

    private static String field(View root, int layout, int child) {
        // Reads the child-th TextView of a layout; the answer sheet's counts sit at child 0.
        return ((TextView) ((ViewGroup) root.findViewById(layout)).getChildAt(child)).getText().toString();
    }

    // ---- tests

    @Test
    public void examCentreListsCompletedAndToDoExamsAndTheExercises() throws Exception {
        openExamCentre();
        Fragment centre = waitFor(CMExamCenterFragment.class);
        // Tab 1 (completed) shows the earlier score.
        assertTrue(text(tab(centre, 1, "Data protection exam")).contains("Score 50.0"));
        View todo = tab(centre, 2, "Next year's planning exam");
        // Tab 2 (to do) does not list the completed exam, and shows duration and deadline.
        assertFalse(text(todo).contains("Data protection exam"));
        assertTrue(text(todo).contains("Duration 10 min · Deadline 2099-12-31 23:59"));
        tab(centre, 3, "Traffic rules practice");
        // A training's class space lists its own exams and exercises.
        app.back();
        clickText(app.top().getWindow().getDecorView(), "Training");
        // The training list may need scrolling, which shows does on each poll.
        assertTrue(app.waitFor(() -> shows(app.top().getWindow().getDecorView(), "Service excellence")));
        clickText(app.top().getWindow().getDecorView(), "Service excellence");
        app.waitForText("Exercises");
        clickText(app.top().getWindow().getDecorView(), "Exams");
        app.waitForText("Data protection exam");
        app.waitForText("Service excellence quiz");
        clickText(app.top().getWindow().getDecorView(), "Exercises");
        app.waitForText("Office tools practice");
        // The class space lists only its own exercises, not the centre's other practice.
        assertFalse(app.screenText().contains("Traffic rules practice"));
    }

    @Test
    public void takingAnExamCommitsItsAnswersAndMovesItToCompleted() throws Exception {
        // The pending count is read before the exam is taken.
        int pending = examBadge(apps());
        clickText(app.top().getWindow().getDecorView(), "Exams");
        CMSurveyMedelFragment detail = openFromTab(2, "Workplace safety exam");
        assertTrue(text(detail.getView()).contains("Four questions on safety at work"));
        detail.getView().findViewById(R.id.button).performClick();
        CMExamExerciseFragment exam = waitFor(CMExamExerciseFragment.class);
        choose(question(exam, "Which number calls the fire brigade?"), 1);
        View q2 = question(exam, "Which belong in a first-aid kit?");
        // The second question takes several answers: options 0 and 2 are both chosen.
        choose(q2, 0);
        choose(q2, 2);
        // Next moves the pager to the following question.
        exam.getView().findViewById(R.id.butnext).performClick();
        choose(question(exam, "Lifts may be used during a fire."), 1);
        ((EditText) question(exam, "Exits must be kept").findViewById(R.id.edtanswer)).setText("clear");
        // The menu opens the answer sheet, which counts four answered and four right.
        app.clickMenu();
        CMAnswerSheetFragment sheet = waitFor(CMAnswerSheetFragment.class);
        assertEquals("4", field(sheet.getView(), R.id.layoutAnswerNum, 0));
        assertEquals("4", field(sheet.getView(), R.id.layoutRightNum, 0));
        // From the answer sheet the menu commits, after the comfirmcommitexam question and then
        // the success notice.
        app.clickMenu();
        answer(s(R.string.comfirmcommitexam), DialogInterface.BUTTON_POSITIVE);
        answer(s(R.string.commitexamsuccess), DialogInterface.BUTTON_POSITIVE);
        CMSurveyMedelFragment after = waitFor(CMSurveyMedelFragment.class);
        boolean scored = app.waitFor(() -> text(after.getView()).contains("Score 100.0"));
        assertTrue(text(after.getView()) + app.screenText(), scored);
        app.back();
        // The committed exam now shows under the completed tab.
        tab(waitFor(CMExamCenterFragment.class), 1, "Workplace safety exam");
        // The next start counts one exam less to do.
        assertEquals(pending - 1, examBadge(apps()));
    }

    @Test
    public void anExamWhoseTimeRunsOutAsksForTheCommit() throws Exception {
        openExamCentre();
        // Started from the to-do tab.
        CMExamExerciseFragment exam = startFromTab(2, "Timed drill exam");
        choose(question(exam, "Drills end when the time is up."), 0);
        // Advances the main looper's clock by a minute and runs its due tasks, so the countdown
        // ends without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Running out of time asks for the commit with overcommitexam; accepting it scores the
        // answer already chosen.
        answer(s(R.string.overcommitexam), DialogInterface.BUTTON_POSITIVE);
        CMSurveyMedelFragment after = waitFor(CMSurveyMedelFragment.class);
        assertTrue(app.waitFor(() -> text(after.getView()).contains("Score 100.0")));
    }

    @Test
    public void examsNotStartedEndedOrClosedForViewingSaySo() throws Exception {
        openExamCentre();
        // titles[i] pairs with messages[i]: a not-yet-started exam gives exam_not_start, an ended
        // one exam_end.
        String[] titles = {"Next year's planning exam", "Old compliance exam"};
        int[] messages = {R.string.exam_not_start, R.string.exam_end};
        for (int i = 0; i < titles.length; i++) {
            openFromTab(2, titles[i]).getView().findViewById(R.id.button).performClick();
            answer(s(messages[i]), DialogInterface.BUTTON_POSITIVE);
            // Each refusal returns to the exam centre.
            waitFor(CMExamCenterFragment.class);
        }
        // The refused exam keeps its full time: it still offers a start, not a continue.
        TextView start = openFromTab(2, titles[0]).getView().findViewById(R.id.button);
        // startsWith is used because the label may carry more than the startexam text.
        assertTrue(start.getText().toString(), start.getText().toString().startsWith(s(R.string.startexam)));
        app.back();
        // A completed exam that allows no viewing refuses with exam_disable_view.
        openFromTab(1, "Quarterly quality exam").getView().findViewById(R.id.button).performClick();
        answer(s(R.string.exam_disable_view), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aCommitThatFailsIsKeptAndCommittedAgainFromTheToDoTab() throws Exception {
        openExamCentre();
        CMExamExerciseFragment exam = startFromTab(2, "Customer care exam");
        ((EditText) question(exam, "Describe how you greet a customer.").findViewById(R.id.edtanswer)).setText("Smile");
        exam.getView().findViewById(R.id.butnext).performClick();
        choose(question(exam, "A customer complains."), 1);
        // Leaving asks first; the answers wait for the next start.
        app.back();
        answer(s(R.string.exam_exit_msg), DialogInterface.BUTTON_POSITIVE);
        CMSurveyMedelFragment again = waitFor(CMSurveyMedelFragment.class);
        // The kept answers turn the button into continueexam.
        assertTrue(app.waitFor(() -> text(again.getView()).contains(s(R.string.continueexam))));
        again.getView().findViewById(R.id.button).performClick();
        CMExamExerciseFragment resumed = waitFor(CMExamExerciseFragment.class);
        // The resumed exam restores the choice made before leaving.
        assertEquals(1, ((ListView) question(resumed, "A customer complains.").findViewById(R.id.list)).getCheckedItemPosition());
        app.clickMenu();
        waitFor(CMAnswerSheetFragment.class);
        // The server is stopped just before the commit so that it fails.
        AppDriver.server().stop();
        try {
            app.clickMenu();
            answer(s(R.string.comfirmcommitexam), DialogInterface.BUTTON_POSITIVE);
            // Declining on exam_commit_fail keeps the answers for a later commit.
            answer(s(R.string.exam_commit_fail), DialogInterface.BUTTON_NEGATIVE);
        } finally {
            // Restarted even when an assertion failed, so later tests still have a server.
            AppDriver.restartServer();
        }
        // The restarted server knows no session: the user signs in again later.
        CMSettings.GetInstance().LogoutWithClearSid();
        // Signs in again, since the session id was cleared above.
        openExamCentre();
        Fragment centre = waitFor(CMExamCenterFragment.class);
        tab(centre, 0, "Data protection exam");
        tab(centre, 2, "Next year's planning exam");
        // Opening the to-do tab brings exam_commit_fail2, formatted with the exam's title;
        // accepting commits the kept answers.
        answer(app.top().getString(R.string.exam_commit_fail2, "Customer care exam"), DialogInterface.BUTTON_POSITIVE);
        answer(s(R.string.commitexamsuccess), DialogInterface.BUTTON_POSITIVE);
        // Failed with attempts left: a fresh attempt, without the last answers.
        CMExamExerciseFragment retake = startFromTab(1, "Customer care exam");
        EditText first = question(retake, "Describe how you greet a customer.").findViewById(R.id.edtanswer);
        assertEquals("", first.getText().toString());
    }

    @Test
    public void aCompletedExamShowsItsAnswersAndRanking() throws Exception {
        openExamCentre();
        openFromTab(1, "Data protection exam");
        app.clickMenu();
        CMWmlFragment ranking = waitFor(CMWmlFragment.class);
        // The ranking page gets its address through the sUrl argument; it is fetched directly to
        // check its HTML.
        String url = ranking.getArguments().getString("sUrl");
        assertTrue(url, url.contains("/web/examrank?id=e1402"));
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The higher score must be listed before the lower one.
        assertTrue(html, html.indexOf("Li Na 100") >= 0 && html.indexOf("Li Na 100") < html.indexOf("Zhang Wei 50"));
        app.back();
        // Back on the detail, its button opens the answers of the completed exam.
        waitFor(CMSurveyMedelFragment.class).getView().findViewById(R.id.button).performClick();
        CMExamExerciseFragment view = waitFor(CMExamExerciseFragment.class);
        String q1 = text(question(view, "Where do passwords belong?"));
        // Each question shows its right answer and whether the user's answer was right or wrong.
        assertTrue(q1, q1.contains(s(R.string.rightanswer) + "A") && q1.contains(s(R.string.exam_right)));
        view.getView().findViewById(R.id.butnext).performClick();
        View q2 = question(view, "Customer data may be mailed home.");
        assertTrue(text(q2).contains(s(R.string.rightanswer) + "B") && text(q2).contains(s(R.string.exam_wrong)));
        // The user's own wrong choice stays checked at option 0, while the right answer is B.
        assertEquals(0, ((ListView) q2.findViewById(R.id.list)).getCheckedItemPosition());
    }

    @Test
    public void anExerciseMarksAWrongAnswerAndItsAnswerSheetCounts() throws Exception {
        openExamCentre();
        CMSurveyMedelFragment detail = openFromTab(3, "Traffic rules practice");
        // No question of the exercise has been answered yet.
        assertTrue(text(detail.getView()).contains("Done 0 / 4"));
        detail.getView().findViewById(R.id.button).performClick();
        CMExamExerciseFragment ex = waitFor(CMExamExerciseFragment.class);
        View q1 = question(ex, "A red light means");
        choose(q1, 2);
        // A right answer is marked at once and shows its explanation.
        assertTrue(text(q1).contains(s(R.string.exam_right)) && text(q1).contains("Red always means stop"));
        ex.getView().findViewById(R.id.butnext).performClick();
        View q2 = question(ex, "Pedestrians on a crossing have right of way.");
        choose(q2, 1);
        // A wrong answer shows the right answer, A, and the wrong mark.
        assertTrue(text(q2).contains(s(R.string.rightanswer) + "A") && text(q2).contains(s(R.string.exam_wrong)));
        app.clickMenu();
        CMAnswerSheetFragment sheet = waitFor(CMAnswerSheetFragment.class);
        assertEquals("2", field(sheet.getView(), R.id.layoutAnswerNum, 0));
        assertEquals("1", field(sheet.getView(), R.id.layoutRightNum, 0));
        // The answer sheet counts 2 answered and 1 right, giving 1 / 2 = 50.0%.
        assertEquals("50.0%", field(sheet.getView(), R.id.layoutRightPct, 0));
        app.clickMenu();
        // The menu on the sheet offers a restart, confirmed with restartexercisetitle.
        answer(s(R.string.restartexercisetitle), DialogInterface.BUTTON_POSITIVE);
        waitFor(CMExamExerciseFragment.class);
        app.back();
        CMSurveyMedelFragment back = waitFor(CMSurveyMedelFragment.class);
        // After the restart nothing counts as done again.
        assertTrue(app.waitFor(() -> text(back.getView()).contains("Done 0 / 4")));
        // The restart does not clear the wrong answer from the wrong-question count.
        assertEquals("1", ((TextView) back.getView().findViewById(R.id.wrongtext)).getText().toString());
    }

    @Test
    public void aCorrectedWrongQuestionLeavesTheBook() throws Exception {
        openExamCentre();
        CMExamExerciseFragment ex = startFromTab(3, "Office tools practice");
        // Option 1 is the wrong answer, so the question joins the wrong questions.
        choose(question(ex, "Which key copies?"), 1);
        app.back();
        CMSurveyMedelFragment back = waitFor(CMSurveyMedelFragment.class);
        TextView badge = back.getView().findViewById(R.id.wrongtext);
        assertTrue(app.waitFor(() -> badge.isShown() && badge.getText().toString().equals("1")));
        // One of two questions is done, and the wrong-question badge reads 1.
        assertTrue(text(back.getView()).contains("Done 1 / 2"));
        // From the detail, the menu opens practice on the wrong questions.
        app.clickMenu();
        CMExamExerciseFragment wrong = waitFor(CMExamExerciseFragment.class);
        View q = question(wrong, "Which key copies?");
        // Option 0 is the right answer.
        choose(q, 0);
        assertTrue(text(q).contains(s(R.string.exam_right)));
        app.back();
        waitFor(CMSurveyMedelFragment.class);
        // Once the question is answered right, it leaves the book and the badge hides.
        assertTrue(app.waitFor(() -> !badge.isShown()));
    }
}
