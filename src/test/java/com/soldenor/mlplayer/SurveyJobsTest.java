/*
 * Robolectric tests for surveys: the list reached from the Apps tab, its completed tab and results
 * page, and answering a survey up to commit. Each test resets to signed out and signs in through
 * StartJobsTest.signIn before it runs. The static helpers pager, page and choose act on the
 * survey's ViewPager and on the option list of its current page. startSurvey opens a survey's
 * intro fragment and presses its start button. The tests then check which fragment the top
 * activity shows and what text is on screen.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The survey list with its results pages, and taking a survey. */
@RunWith(RobolectricTestRunner.class)
public class SurveyJobsTest {
    /**
     * Replaced by a new launch partway through aSurveyIsAnsweredAndCommitted, together with main.
     */
    private AppDriver app;
    /**
     * The main screen of the sign-in made before each test. The survey row helpers search its
     * views.
     */
    private CMMainUI main;

    @Before
    public void signIn() throws Exception {
        AppDriver.signedOut();
        app = AppDriver.launch();
        main = StartJobsTest.signIn(app);
    }

    /** The App tab's Surveys row, with its count of surveys to answer. */
    private TextView surveysRow() throws Exception {
        ((RadioGroup) main.findViewById(R.id.menu)).getChildAt(3).performClick();
        // The label is awaited before the view search, since the tab's rows may not exist yet.
        assertTrue(app.waitFor(() -> app.screenText().contains("Surveys")));
        // find gives the view that shows "Surveys". The loop then climbs to the nearest ancestor
        // that contains an R.id.value child, which is the row holding the count.
        View row = AppDriver.find(main.getWindow().getDecorView(), "Surveys");
        while (row.findViewById(R.id.value) == null) {
            row = (View) row.getParent();
        }
        // This view shows the number of surveys still to answer, and the commit test parses it as
        // an int.
        return row.findViewById(R.id.value);
    }

    private void openSurveys() throws Exception {
        // Going through surveysRow first makes sure the Apps tab is selected and its rows are
        // loaded before the label is clicked.
        app.clickText(surveysRow().getRootView(), "Surveys");
        // The survey list opens as a CMSurveyReportFragment.
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMSurveyReportFragment));
    }

    static ViewPager pager(AppDriver app) {
        return app.top().findViewById(R.id.contentViewPagerExercise);
    }

    /** The view of the survey's current page. */
    static View page(AppDriver app) {
        // Takes the current index from the pager, gets that fragment from the FragmentPagerAdapter
        // and returns its view. This relies on the page fragment having already created its view.
        return ((android.support.v4.app.FragmentPagerAdapter) pager(app).getAdapter()).getItem(pager(app).getCurrentItem()).getView();
    }

    static void choose(AppDriver app, int option) throws Exception {
        ListView options = page(app).findViewById(R.id.list);
        // Acts like a tap on the row at position option. The row is taken with getChildAt, so it
        // must be one of the list's current children.
        options.performItemClick(options.getChildAt(option), option, options.getItemIdAtPosition(option));
        // Gives the pager time to react before the caller checks the current item.
        app.idle(300);
    }

    private void startSurvey(String title) throws Exception {
        assertTrue(app.waitFor(() -> app.screenText().contains(title)));
        app.clickText(title);
        // A survey first shows a CMSurveyMedelFragment with its title, and R.id.button on it
        // starts the survey.
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMSurveyMedelFragment && app.screenText().contains(title)));
        app.top().findViewById(R.id.button).performClick();
        // The start can lead to questions or to a dialog, so callers wait for whichever they
        // expect.
        app.idle(500);
    }

    @Test
    public void theListHasItsTwoTabsAndADoneSurveysResults() throws Exception {
        openSurveys();
        // The default tab lists surveys still to answer: Canteen survey is there, and the
        // completed Office move survey is not.
        assertTrue(app.waitFor(() -> app.screenText().contains("Canteen survey")));
        assertTrue(!app.screenText().contains("Office move survey"));
        app.clickText(app.top().getString(R.string.examlist_completed));
        assertTrue(app.waitFor(() -> app.screenText().contains("Office move survey")));
        app.clickText("Office move survey");
        // A completed survey opens its results as a CMWmlMycenterFragment that is given a url
        // argument.
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMWmlMycenterFragment));
        String url = app.fragment().getArguments().getString("url");
        assertTrue(url, url.contains("/web/survey/s1502"));
        // The url is fetched directly so the server's results page can be checked: 3 answers, Yes
        // 2 and No 1.
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("3 answers") && page.contains("Yes: 2") && page.contains("No: 1"));
        }
    }

    @Test
    public void aSurveyIsAnsweredAndCommitted() throws Exception {
        // Read before answering so that the relaunch below can expect one fewer.
        int before = Integer.parseInt(surveysRow().getText().toString());
        openSurveys();
        startSurvey("Canteen survey");
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMSurveyFragment && app.screenText().contains("How often")));
        app.top().findViewById(R.id.butnext).performClick();
        // Next with no answer on the first page is refused with the survey_noempty toast.
        assertEquals(app.top().getString(R.string.survey_noempty), ShadowToast.getTextOfLatestToast());
        // A single choice moves on by itself.
        choose(app, 1);
        // Choosing option 1 on this single-choice page moves the pager from 0 to 1 without Next.
        assertEquals(1, pager(app).getCurrentItem());
        // Page 1 takes two choices and stays put until Next moves it on to page 2.
        choose(app, 0);
        choose(app, 2);
        app.top().findViewById(R.id.butnext).performClick();
        assertEquals(2, pager(app).getCurrentItem());
        ((EditText) page(app).findViewById(R.id.edtanswer)).setText("More fruit");
        app.top().findViewById(R.id.butnext).performClick();
        // On the last page, Next asks to confirm the upload instead of moving on.
        assertEquals(app.top().getString(R.string.comfirmuploadsurvey), AppDriver.dialogMessage());
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.waitFor(() -> app.top().getString(R.string.commit_success).equals(AppDriver.dialogMessage())));
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        // After the success dialog the list comes back, and the answered survey must leave the
        // pending tab and appear under completed.
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMSurveyReportFragment));
        assertTrue(app.waitFor(() -> !app.screenText().contains("Canteen survey")));
        app.clickText(app.top().getString(R.string.examlist_completed));
        assertTrue(app.waitFor(() -> app.screenText().contains("Canteen survey")));
        app.back();
        // The tapped row's badge hides; the next start counts one survey less.
        assertEquals(View.GONE, surveysRow().getVisibility());
        // The new launch signs in from the stored session, so the main screen is awaited directly.
        app = AppDriver.launch();
        main = app.waitForTop(CMMainUI.class);
        // surveysRow asserts inside, so a failure while the tab is still loading is caught and
        // counted as not yet. The wait retries until the count equals before - 1; for example, 2
        // becomes 1.
        assertTrue(app.waitFor(() -> {
            try {
                return surveysRow().getText().toString().equals(String.valueOf(before - 1));
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void aSurveyNotStartedOrEndedCannotBeTaken() throws Exception {
        openSurveys();
        // A survey that has not started yet gives the exam_not_start dialog instead of questions.
        startSurvey("Next year's plans");
        assertTrue(app.waitFor(() -> app.top().getString(R.string.exam_not_start).equals(AppDriver.dialogMessage())));
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Dismissing the dialog and going back returns to the list, where the ended survey must
        // give exam_end.
        app.back();
        startSurvey("Last year's survey");
        assertTrue(app.waitFor(() -> app.top().getString(R.string.exam_end).equals(AppDriver.dialogMessage())));
    }
}
