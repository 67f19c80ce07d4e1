/*
 * Robolectric tests that drive the app from its login form to the main screen and back out again.
 * Each test launches its own AppDriver after the @Before step has left the app signed out.
 * typeLogin fills the three login fields and clicks the login button, and signIn adds waits for
 * the login and main activities; both are static so the other test classes reuse them to sign in.
 * Assertions read the displayed text, toasts and dialogs. Some tests also work on the server
 * reached through AppDriver's static server() and PORT, either stopping it or posting to its login
 * endpoint directly.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.soldenor.mlplayer.business.CMAdvert;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Start, sign in, load, the main screen and its drawer, log out, exit, kick-out. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Set in each test by AppDriver.launch(). A later launch in the same test is kept in its own
     * local, so this field still refers to the first run.
     */
    private AppDriver app;

    /**
     * Runs before every test, so each test starts signed out. That is why
     * storedSessionSignsInWithoutTheForm can show that a session made in one launch carries over
     * to the next.
     */
    @Before
    public void firstStart() throws Exception {
        AppDriver.signedOut();
    }

    /**
     * Writes eid, user and password into the login fields and clicks login, so every call is one
     * full submit attempt. Empty strings pass through unchanged, which is how the refusal test
     * triggers the empty-field toasts.
     */
    static void typeLogin(Activity login, String eid, String user, String password) {
        ((EditText) login.findViewById(R.id.EditEid)).setText(eid);
        ((EditText) login.findViewById(R.id.EditUsername)).setText(user);
        ((EditText) login.findViewById(R.id.EditPassword)).setText(password);
        // The click comes last so that the validation sees all three values.
        login.findViewById(R.id.BtnLogin).performClick();
    }

    /** Launches the app, signs in as zhang and waits for the main screen. */
    static CMMainUI signIn(AppDriver app) throws Exception {
        // Typing starts only once the login activity is on top, so the field lookups never run
        // against another screen.
        typeLogin(app.waitForTop(CMLoginUI.class), "demo", "zhang", "123456");
        // Returns the main activity so that callers can reach its tab group R.id.menu and open its
        // drawer.
        return app.waitForTop(CMMainUI.class);
    }

    @Test
    public void logInReachesTheMainScreenWithTheServersTabs() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = signIn(app);
        RadioGroup tabs = main.findViewById(R.id.menu);
        // Read once, after signIn has waited for CMMainUI, and put into every failure message so
        // that a missing tab shows what was on screen.
        String text = app.screenText();
        for (String tab : new String[] {"Home", "Courses", "News", "Apps", "Training"}) {
            assertTrue(tab + " missing in\n" + text, text.contains(tab));
        }
        // Five named labels plus a child count of exactly 5 means the group has no tabs beyond
        // these.
        assertEquals(5, tabs.getChildCount());
    }

    @Test
    public void eachMainTabShowsItsServerData() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = signIn(app);
        RadioGroup tabs = main.findViewById(R.id.menu);
        // Entry i is the text expected after clicking tab i, so the order must follow the children
        // of R.id.menu. For example, child 3 (Apps) must show Surveys.
        String[] expected = {"Messages", "Management", "Company", "Surveys", "New hire onboarding"};
        for (int i = 0; i < expected.length; i++) {
            tabs.getChildAt(i).performClick();
            String text = expected[i];
            // The tab content arrives after the click, so the text is polled rather than read at
            // once. The value is copied into text so the lambda captures an effectively final
            // local.
            assertTrue(text + " missing in\n" + app.screenText(), app.waitFor(() -> app.screenText().contains(text)));
        }
    }

    @Test
    public void loginRefusesEmptyFieldsAWrongPasswordAndADisabledUser() throws Exception {
        app = AppDriver.launch();
        CMLoginUI login = app.waitForTop(CMLoginUI.class);
        typeLogin(login, "", "zhang", "123456");
        // The empty-field refusals are read from the latest toast right after the click, with no
        // wait. The wrong-password and disabled-user refusals below are awaited through toastIs
        // instead.
        assertEquals(login.getString(R.string.eidempty), ShadowToast.getTextOfLatestToast());
        typeLogin(login, "demo", "zhang", "");
        assertEquals(login.getString(R.string.userorpassempty), ShadowToast.getTextOfLatestToast());
        typeLogin(login, "demo", "zhang", "wrong");
        assertTrue(app.toastIs(R.string.userorpasserror));
        // Same eid and password as zhang, but the user wang is expected to be reported as
        // disabled.
        typeLogin(login, "demo", "wang", "123456");
        assertTrue(app.toastIs(R.string.userdisabled));
        // After four refused attempts the login form must still be on top.
        assertTrue(app.top() instanceof CMLoginUI);
    }

    @Test
    public void loginWithoutTheServerSaysTheNetworkIsDown() throws Exception {
        app = AppDriver.launch();
        CMLoginUI login = app.waitForTop(CMLoginUI.class);
        // With the server stopped, the login attempt can only end in the netdisconnect toast. The
        // finally block brings the server back so later tests can reach it.
        AppDriver.server().stop();
        try {
            typeLogin(login, "demo", "zhang", "123456");
            assertTrue(app.toastIs(R.string.netdisconnect));
        } finally {
            // Runs even when the assertion above fails.
            AppDriver.restartServer();
        }
    }

    @Test
    public void loadingScreenShowsTheAdvertBeforeTheMainScreen() throws Exception {
        app = AppDriver.launch();
        typeLogin(app.waitForTop(CMLoginUI.class), "demo", "zhang", "123456");
        // Between the login form and the main screen a DetailActivity holding a CMLoadingFragment
        // is expected.
        DetailActivity loading = app.waitForTop(DetailActivity.class);
        assertTrue(AppDriver.fragmentOf(loading) instanceof CMLoadingFragment);
        // The advert list fills while the loading screen is up, so its size is polled rather than
        // read once.
        assertTrue(app.waitFor(() -> CMAdvert.GetInstance().size() > 0));
        // The first advert's image path must end in the served file /files/advert.png.
        assertTrue(CMAdvert.GetInstance().get(0).GetImage().endsWith("/files/advert.png"));
        app.waitForTop(CMMainUI.class);
    }

    @Test
    public void storedSessionSignsInWithoutTheForm() throws Exception {
        app = AppDriver.launch();
        // This first run signs in, which leaves a stored session for the second launch.
        signIn(app);
        AppDriver again = AppDriver.launch();
        // again.stack.get(0).get() is the first activity of the second launch. Its mainLayout is
        // expected to be GONE, so CMMainUI is reached without the form being shown.
        assertEquals(View.GONE, again.stack.get(0).get().findViewById(R.id.mainLayout).getVisibility());
        again.waitForTop(CMMainUI.class);
    }

    @Test
    public void drawerShowsMyInfo() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = signIn(app);
        // The name is polled because the drawer's content appears after it opens. Once the name is
        // there, the job title is checked without another wait.
        app.openDrawer(main);
        assertTrue(app.waitFor(() -> app.screenText().contains("Zhang Wei")));
        assertTrue(app.screenText().contains("Software engineer"));
    }

    @Test
    public void logOutReturnsToTheLoginFormWithThePasswordEmpty() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = signIn(app);
        // Settings opens in a DetailActivity that holds the logout button.
        main.findViewById(R.id.setting).performClick();
        Activity settings = app.waitForTop(DetailActivity.class);
        settings.findViewById(R.id.butLogout).performClick();
        // Logout asks for confirmation, and the positive button confirms it.
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        CMLoginUI login = app.waitForTop(CMLoginUI.class);
        // The user name is kept in the form, while the password must be empty.
        assertEquals("zhang", ((EditText) login.findViewById(R.id.EditUsername)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.EditPassword)).getText().toString());
        // No automatic sign-in any more.
        AppDriver again = AppDriver.launch();
        // Gives the new launch a second to run. If the login form is still on top afterwards, no
        // stored session was used.
        again.idle(1000);
        assertTrue(again.top() instanceof CMLoginUI);
    }

    @Test
    public void backTwiceOnTheMainScreenExits() throws Exception {
        app = AppDriver.launch();
        signIn(app);
        // The first back press only warns with the backpressagain toast and leaves CMMainUI on
        // top.
        app.back();
        assertTrue(app.top() instanceof CMMainUI);
        assertEquals(app.top().getString(R.string.backpressagain), ShadowToast.getTextOfLatestToast());
        app.back();
        // After the second back press the driver's activity stack is expected to empty, which is
        // how exiting shows here.
        assertTrue(app.waitFor(() -> app.stack.isEmpty()));
    }

    @Test
    public void aNewerLoginOfTheSameUserKicksThisOneOut() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = signIn(app);
        // Posts a second login for zhang straight to the test server over HTTP while the app's own
        // session is still open.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.PORT + "/api/login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("eid=demo&user=zhang&pwd=123456".getBytes(StandardCharsets.UTF_8));
        }
        // The server must accept this newer login before the app is checked.
        assertEquals(200, c.getResponseCode());
        // Opening the drawer is the step after which the kickout message is awaited as a dialog.
        app.openDrawer(main);
        assertEquals(main.getString(R.string.kickout), app.waitForDialogMessage());
        // Confirming the kickout dialog must lead back to the login form.
        app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        app.waitForTop(CMLoginUI.class);
    }
}
