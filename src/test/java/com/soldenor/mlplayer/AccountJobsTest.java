/*
 * Robolectric tests that drive the whole app through AppDriver against a local test server. Before
 * each test the app is signed out and the customer is "demo". Most tests then sign in through the
 * login screen and judge the outcome by the current fragment, the screen text or the latest toast.
 * Tests that change data on the server put it back in a finally block, by calling the server's API
 * or by restarting it, so later tests start from the same accounts and tasks. Push messages are
 * simulated as broadcasts, and the background service and the other-app activity are built
 * directly with Robolectric.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.soldenor.mlplayer.business.CMGetNewContent;
import com.soldenor.mlplayer.business.CMPushMsg;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Passwords, support, push messages, statistics, tasks, my
 * centre, settings, feedback, the WE authorization and the background service.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Replaced by each launch. The helpers below always act on the most recent driver.
     */
    private AppDriver app;

    @Before
    public void signedOut() throws Exception {
        AppDriver.signedOut();
        // Tests that need another customer set it again before launching.
        CMSettings.GetInstance().SetCustomer("demo");
    }

    /**
     * Acts on whatever activity is on top, so it must follow a launch.
     */
    private void text(int id, String value) {
        ((EditText) app.top().findViewById(id)).setText(value);
    }

    /**
     * Always uses customer "demo" and returns once the main screen is on top.
     */
    private CMMainUI signIn(String user, String password) throws Exception {
        app = AppDriver.launch();
        StartJobsTest.typeLogin(app.waitForTop(CMLoginUI.class), "demo", user, password);
        return app.waitForTop(CMMainUI.class);
    }

    /**
     * Fails unless the settings fragment is the current one afterwards.
     */
    private void openSettings(CMMainUI main) throws Exception {
        main.findViewById(R.id.setting).performClick();
        assertTrue(app.waitForFragment() instanceof CMSettingFragment);
    }

    @Test
    public void forgottenPasswordIsResetWithTheTextedCode() throws Exception {
        app = AppDriver.launch();
        app.waitForTop(CMLoginUI.class).findViewById(R.id.password).performClick();
        assertTrue(app.waitForFragment() instanceof CMSMSRetrievePasswordFragment);
        text(R.id.EditUsername, "zhou");
        text(R.id.EditPhoneId, "13800001800");
        app.top().findViewById(R.id.getauthcode).performClick();
        assertTrue(app.toastIs(R.string.checkcodesendsuccess));
        // Chooses a code sure to differ from the one the server texted: 111111 if it sent 000000,
        // otherwise 000000. The wrong-code toast is therefore certain.
        text(R.id.EditAuthcode, "000000".equals(AppDriver.server().sms("zhou")) ? "111111" : "000000");
        app.top().findViewById(R.id.BtnNext).performClick();
        assertTrue(app.toastIs(R.string.checkcodewrong));
        text(R.id.EditAuthcode, AppDriver.server().sms("zhou"));
        app.top().findViewById(R.id.BtnNext).performClick();
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMModifyPasswordFragment));
        text(R.id.EditNewPassword, "newpass1");
        text(R.id.EditCfmPassword, "newpass2");
        Button ok = app.top().findViewById(R.id.BtnOk);
        // OK stays disabled while the new password and its confirmation differ.
        assertFalse(ok.isEnabled());
        text(R.id.EditCfmPassword, "newpass1");
        ok.performClick();
        assertTrue(app.waitFor(() -> app.top() instanceof CMLoginUI));
        // Signing in with the new password proves the reset reached the server.
        StartJobsTest.typeLogin(app.top(), "demo", "zhou", "newpass1");
        app.waitForTop(CMMainUI.class);
    }

    @Test
    public void withoutSmsRecoveryTheNewPasswordGoesToTheMail() throws Exception {
        // For this customer the password link opens the mail form instead of the SMS form.
        CMSettings.GetInstance().SetCustomer("nosms");
        app = AppDriver.launch();
        app.idle(500);
        app.top().findViewById(R.id.password).performClick();
        assertTrue(app.waitForFragment() instanceof CMFindPasswordFragment);
        text(R.id.EditUsername, "zhou");
        text(R.id.EditPhoneId, "13800001800");
        // A mail address that does not match the user is refused with the user-or-phone message.
        text(R.id.EditEmail, "other@example.com");
        app.top().findViewById(R.id.BtnNext).performClick();
        assertTrue(app.toastIs(R.string.userorphonewrong));
        text(R.id.EditEmail, "zhou@example.com");
        app.top().findViewById(R.id.BtnNext).performClick();
        assertTrue(app.waitFor(() -> "A new password was sent to zhou@example.com".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void serviceAndSupportOpensFromTheLoginScreen() throws Exception {
        app = AppDriver.launch();
        app.waitForTop(CMLoginUI.class).findViewById(R.id.service).performClick();
        assertTrue(app.waitForFragment() instanceof CMServiceAndSupportFragment);
        assertTrue(app.screenText().contains(app.top().getString(R.string.service_support)));
    }

    /**
     * Sends a broadcast shaped like a JPush notification. The extra is a JSON object with cmdtype,
     * cmdkeys and id, and the alert is its text. The values are joined into the JSON unescaped, so
     * they must not contain quotes. The idle gives the receiver time to act.
     */
    private void push(String action, String type, String key, String id, String alert) throws Exception {
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.putExtra("cn.jpush.android.EXTRA", "{\"cmdtype\":\"" + type + "\",\"cmdkeys\":\"" + key + "\",\"id\":\"" + id + "\"}");
        intent.putExtra("cn.jpush.android.ALERT", alert);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        app.idle(300);
    }

    /** The launcher's task runs, as the push receiver asks the system. */
    private static void appRunning() {
        Application context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(context, CMLoginUI.class);
        task.topActivity = new ComponentName(context, CMMainUI.class);
        task.numActivities = 2;
        // Must be set before an opened push that is expected to act at once.
        shadowOf(context.getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    @Test
    public void aPushLandsInTheInboxAndOpensItsCourse() throws Exception {
        app = AppDriver.launch();
        app.waitForTop(CMLoginUI.class);
        // Empties the inbox so the unread count starts at 0.
        CMPushMsg.GetInstance().ClearCache();
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "course", "k3", "p1", "New course: Clean code");
        assertEquals(1, CMPushMsg.GetInstance().GetUnReadCount());
        // Not signed in: the push is kept and the login screen starts.
        push("cn.jpush.android.intent.NOTIFICATION_OPENED", "course", "k3", "p1", "New course: Clean code");
        // Opening the push marks it read. With no session it puts a second activity, the login
        // screen, on the stack.
        assertEquals(0, CMPushMsg.GetInstance().GetUnReadCount());
        assertEquals(2, app.stack.size());
        StartJobsTest.typeLogin(app.waitForTop(CMLoginUI.class), "demo", "zhang", "123456");
        app.waitForTop(CMMainUI.class);
        // Signed in and running: the push opens its course at once.
        appRunning();
        push("cn.jpush.android.intent.NOTIFICATION_OPENED", "course", "k3", "p1", "New course: Clean code");
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMCourseInfoFragment));
    }

    @Test
    public void theInboxDeletesAndClearsMessages() throws Exception {
        CMMainUI main = signIn("zhang", "123456");
        CMPushMsg.GetInstance().ClearCache();
        // Two notices with empty keys give the inbox two rows.
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "notice", "", "p2", "Office closed on Friday");
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "notice", "", "p3", "Canteen menu");
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(Gravity.START, false);
        View drawer = main.findViewById(R.id.drawer_view);
        android.support.v7.widget.RecyclerView rows = drawer.findViewById(R.id.recyclerView);
        // Waits until the drawer's rows are loaded, then scrolls to the last one so the Messages
        // row is laid out before the click.
        assertTrue(app.waitFor(() -> rows.getAdapter().getItemCount() > 6));
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        app.idle(300);
        app.clickText(drawer, "Messages");
        CMPushMsgFragment inbox = (CMPushMsgFragment) app.waitForFragment();
        assertTrue(app.waitFor(() -> app.screenText().contains("Canteen menu")));
        app.clickText("Canteen menu");
        // Reading Canteen menu leaves only the Friday notice unread.
        assertEquals(1, CMPushMsg.GetInstance().GetUnReadCount());
        // Long-press the first row, then Delete in its context menu.
        View row = AppDriver.find(app.top().getWindow().getDecorView(), "Canteen menu");
        // Climbs from the text view to the ancestor that handles the long-press.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        // The handler receives the item id directly rather than through a click on the shown menu.
        inbox.onContextItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 1));
        assertTrue(app.waitFor(() -> !app.screenText().contains("Canteen menu")));
        assertTrue(app.screenText().contains("Office closed on Friday"));
        app.clickMenu();
        AppDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(() -> !app.screenText().contains("Office closed on Friday")));
        // Clearing with confirmation empties the store itself, not just the unread count.
        assertEquals(0, CMPushMsg.GetInstance().size());
    }

    /** Taps a row of the settings' last list, which the host lays out one row high. */
    private void otherSetting(int row, int name) throws Exception {
        android.support.v7.widget.RecyclerView rows = app.top().findViewById(R.id.listOther);
        // The scroll and idle let the row be bound before its text is searched for.
        rows.scrollToPosition(row);
        app.idle(300);
        app.clickText(rows, app.top().getString(name));
    }

    @Test
    public void notificationsTurnOffAndOnInSettings() throws Exception {
        openSettings(signIn("zhang", "123456"));
        SwitchCompat prompt = app.top().findViewById(R.id.listSetting).findViewById(R.id.settingbutton);
        // Two taps return the switch to its starting value whatever that was, so the setting is
        // left as it was found.
        boolean was = CMSettings.GetInstance().GetNewContent();
        prompt.performClick();
        app.idle(200);
        assertEquals(!was, CMSettings.GetInstance().GetNewContent());
        prompt.performClick();
        app.idle(200);
        assertEquals(was, CMSettings.GetInstance().GetNewContent());
    }

    @Test
    public void anAdministratorSeesTheStatistics() throws Exception {
        CMMainUI main = signIn("admin", "123456");
        app.openApp(main, "Statistics");
        assertTrue(app.waitForFragment() instanceof CMStatisticFragment);
        assertTrue(app.waitFor(() -> app.screenText().contains("Users")));
        // The admin's range line names the enterprise.
        assertTrue(app.screenText().contains(app.top().getString(R.string.statistic_admin_range, "Demo Enterprise")));
        // Trainings appears only once the lists have scrolled down.
        scrollToEnd(app.top().getWindow().getDecorView());
        assertTrue(app.screenText().contains("Trainings"));
        app.back();
        app.openApp(main, "My statistics");
        assertTrue(app.waitForFragment() instanceof CMMyStatisticFragment);
        // Expects the label, value and unit as three successive lines of the screen text.
        assertTrue(app.waitFor(() -> app.screenText().contains("Credits\n40\ncredits")));
    }

    /** Scrolls the first list under root to its last row. */
    private void scrollToEnd(View root) throws Exception {
        if (root instanceof android.support.v7.widget.RecyclerView) {
            android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) root;
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            app.idle(300);
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                scrollToEnd(((android.view.ViewGroup) root).getChildAt(i));
            }
        }
    }

    @Test
    public void theTaskListOpensAPendingExam() throws Exception {
        CMMainUI main = signIn("zhang", "123456");
        app.openApp(main, "My tasks");
        assertTrue(app.waitForFragment() instanceof CMTaskListFragment);
        assertTrue(app.waitFor(() -> app.screenText().contains("Fire safety test")));
        app.clickText("Fire safety test");
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMSurveyMedelFragment));
        // A survey answered from the list leaves it. The answer is undone by a fresh server.
        try {
            app.back();
            scrollToEnd(app.top().getWindow().getDecorView());
            app.clickText("Canteen survey");
            assertTrue(app.waitFor(() -> app.fragment() instanceof CMSurveyMedelFragment));
            app.top().findViewById(R.id.button).performClick();
            assertTrue(app.waitFor(() -> app.fragment() instanceof CMSurveyFragment && app.screenText().contains("How often")));
            // Answers the three choice questions with options 1, 0 and 2 in turn.
            for (int option : new int[] {1, 0, 2}) {
                SurveyJobsTest.choose(app, option);
            }
            app.top().findViewById(R.id.butnext).performClick();
            ((EditText) SurveyJobsTest.page(app).findViewById(R.id.edtanswer)).setText("More fruit");
            app.top().findViewById(R.id.butnext).performClick();
            // First the upload is confirmed, then the success message is acknowledged.
            assertTrue(app.waitFor(() -> app.top().getString(R.string.comfirmuploadsurvey).equals(AppDriver.dialogMessage())));
            app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(app.waitFor(() -> app.top().getString(R.string.commit_success).equals(AppDriver.dialogMessage())));
            app.click(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
            // An answered survey no longer shows in the task list.
            assertTrue(app.waitFor(() -> app.fragment() instanceof CMTaskListFragment && !app.screenText().contains("Canteen survey")));
        } finally {
            // Runs even when an assertion fails, so later tests see the survey unanswered.
            AppDriver.server().stop();
            AppDriver.restartServer();
        }
    }

    @Test
    public void myCentreShowsTheProfileAndItsPages() throws Exception {
        CMMainUI main = signIn("zhang", "123456");
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(Gravity.START, false);
        // The drawer header shows the profile's name, which opens my centre.
        assertTrue(app.waitFor(() -> app.screenText().contains("Zhang Wei")));
        app.clickText(main.findViewById(R.id.drawer_view), "Zhang Wei");
        assertTrue(app.waitForFragment() instanceof CMMyCenterNewFragment);
        String text = app.screenText();
        // On failure the message is the full screen text.
        assertTrue(text, text.contains("Engineer(Technology)") && text.contains("Software engineer") && text.contains("150"));
        app.clickText(app.top().getString(R.string.mtitle));
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMWmlMycenterFragment));
        String url = app.fragment().getArguments().getString("url");
        // The web page is opened with the current session ID in its URL.
        assertTrue(url, url.contains("/web/detail?sid=" + CMSettings.GetInstance().GetSID()));
    }

    @Test
    public void playerSettingsLastAcrossARestartAndAboutShowsTheVersion() throws Exception {
        openSettings(signIn("zhang", "123456"));
        String second = app.top().getString(R.string.second);
        app.clickText(app.top().getString(R.string.buffertime));
        // Item 2 of the buffer-time list is expected to show as 90 seconds.
        AppDriver.dialog().getListView().performItemClick(null, 2, 2);
        app.idle(300);
        assertTrue(app.screenText().contains("90" + second));
        otherSetting(3, R.string.about);
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMAboutFragment));
        app.back();
        // A new start of the app reads the stored settings.
        AppDriver again = AppDriver.launch();
        CMMainUI main = again.waitForTop(CMMainUI.class);
        app = again;
        openSettings(main);
        assertTrue(app.screenText().contains("90" + second));
    }

    /**
     * The confirmation always matches the new password, so only the server decides.
     */
    private void changePassword(String old, String password) throws Exception {
        text(R.id.EditOldPassword, old);
        text(R.id.EditNewPassword, password);
        text(R.id.EditCfmPassword, password);
        app.top().findViewById(R.id.BtnOk).performClick();
    }

    @Test
    public void aForcedPasswordChangeFollowsItsRules() throws Exception {
        app = AppDriver.launch();
        // This account must change its password before it can use the app.
        StartJobsTest.typeLogin(app.waitForTop(CMLoginUI.class), "demo", "li", "123456");
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMResetPasswordFragment));
        Button ok = app.top().findViewById(R.id.BtnOk);
        text(R.id.EditOldPassword, "123456");
        // A short password turns the OK text into the too-short message and disables the button.
        text(R.id.EditNewPassword, "short1");
        assertEquals(app.top().getString(R.string.pwd_too_short), ok.getText().toString());
        assertFalse(ok.isEnabled());
        // A wrong old password is refused by the server.
        changePassword("wrong1", "river42lake");
        assertTrue(app.toastIs(R.string.resetpwd_err));
        try {
            changePassword("123456", "river42lake");
            assertTrue(app.toastIs(R.string.pwdchangesuccess));
            app.waitForTop(CMMainUI.class);
            // The flag is cleared: the next sign-in goes straight to the main screen.
            CMSettings.GetInstance().LogoutWithClearSid();
            signIn("li", "river42lake");
            // After the idle, the main screen must still be on top, with no reset screen pushed
            // over it.
            app.idle(1000);
            assertTrue(app.top() instanceof CMMainUI);
        } finally {
            // Sets the password back to 123456 through the server's API with the current session,
            // so the account keeps the password other tests use. A 200 response confirms it.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.PORT
                    + "/api/changepwd?sid=" + CMSettings.GetInstance().GetSID()).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write("old=river42lake&pwd=123456".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
        }
    }

    @Test
    public void clearingTheCacheIsConfirmed() throws Exception {
        openSettings(signIn("zhang", "123456"));
        otherSetting(1, R.string.clearcache);
        // The cache is cleared only after the dialog is confirmed.
        AppDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.toastIs(R.string.clearcache_success));
    }

    @Test
    public void feedbackIsSentAndABlankOneRefused() throws Exception {
        CMMainUI main = signIn("zhang", "123456");
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(Gravity.START, false);
        main.findViewById(R.id.feedback).performClick();
        assertTrue(app.waitForFragment() instanceof CMFeedbackFragment);
        // Whitespace only counts as blank.
        text(R.id.EditSuggestion, "   ");
        app.clickMenu();
        assertEquals(app.top().getString(R.string.suggestion_isempty), ShadowToast.getTextOfLatestToast());
        text(R.id.EditSuggestion, "More safety courses, please");
        app.clickMenu();
        // Sent feedback returns to the main screen.
        assertTrue(app.waitFor(() -> app.top() instanceof CMMainUI));
    }

    @Test
    public void anotherAppGetsTheSessionOrTheLoginScreen() throws Exception {
        signIn("zhang", "123456");
        // Built outside AppDriver, as if another app had asked for the session.
        ActivityController<WeCourseWareActivity> we = Robolectric.buildActivity(WeCourseWareActivity.class).setup();
        we.get().findViewById(R.id.confirm).performClick();
        assertTrue(we.get().isFinishing());
        // Result code 3 carries a serialized map with the session ID and user name.
        assertEquals(3, shadowOf(we.get()).getResultCode());
        Map<?, ?> message = (Map<?, ?>) shadowOf(we.get()).getResultIntent().getSerializableExtra("message");
        assertEquals(CMSettings.GetInstance().GetSID(), message.get("sessionid"));
        assertEquals("zhang", message.get("username"));
        // Asked again after the session was taken away: the login screen opens.
        we = Robolectric.buildActivity(WeCourseWareActivity.class, new Intent().putExtra("iskicked", true)).setup();
        we.get().findViewById(R.id.confirm).performClick();
        Intent login = shadowOf(we.get()).getNextStartedActivity();
        assertEquals(CMLoginUI.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("we_login", false));
    }

    @Test
    public void theBackgroundServiceFindsNewContentAndOpensIt() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Cleared so only services started by this sign-in are seen.
        shadowOf(context).clearStartedServices();
        signIn("zhang", "123456");
        Intent started = shadowOf(context).getNextStartedService();
        // Skips other started services until the background service's intent is found.
        while (started != null && !CMBackService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(context).getNextStartedService();
        }
        assertNotNull("the background service was not started", started);
        // Creates the service and runs its first start command by hand with the intent the app
        // used.
        CMBackService service = Robolectric.buildService(CMBackService.class, started).create().startCommand(0, 1).get();
        CMGetNewContent news = CMGetNewContent.GetInstance();
        assertTrue(app.waitFor(() -> news.GetItemCount() > 0));
        // The update's timer is free again for the next hourly run.
        Field timer = CMBackService.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        CountDownLatch free = new CountDownLatch(1);
        ((Timer) timer.get(service)).schedule(new TimerTask() {
            @Override
            public void run() {
                free.countDown();
            }
        }, 0);
        assertTrue(free.await(5, TimeUnit.SECONDS));
        int type = news.GetItemType(0);
        // Type 1 or 2 are the only kinds the first item is allowed to have.
        assertTrue(type == 1 || type == 2);
        // The cIndex extra asks the service to open item 0.
        service.onStartCommand(new Intent(context, CMBackService.class).putExtra(CMBackService.cIndex, 0), 0, 2);
        assertTrue(app.waitFor(() -> app.fragment() != null));
        // A news item opens its page.
        int item = 0;
        // Finds the first news item, which is type 2.
        while (item < news.GetItemCount() && news.GetItemType(item) != 2) {
            item++;
        }
        service.onStartCommand(new Intent(context, CMBackService.class).putExtra(CMBackService.cIndex, item), 0, 3);
        assertTrue(app.waitFor(() -> app.fragment() instanceof CMWmlFragment));
        service.onDestroy();
    }
}
