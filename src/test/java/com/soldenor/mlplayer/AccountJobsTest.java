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
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.soldenor.mlplayer.business.CMPushMsg;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Jobs 4, 5, 48-54, 73-76, 78 and 79: passwords, support, push messages, statistics, tasks, my
 * centre, settings, feedback, the WE authorization and the background service.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private AppDriver app;

    @Before
    public void signedOut() throws Exception {
        AppDriver.server();
        CMSettings.GetInstance().LogoutWithClearSid();
        CMSettings.GetInstance().SetCustomer("demo");
    }

    private Fragment fragment() throws Exception {
        DetailActivity detail = app.waitForTop(DetailActivity.class);
        return detail.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void text(int id, String value) {
        ((EditText) app.top().findViewById(id)).setText(value);
    }

    /** Taps the toolbar's first menu item (the screens' menus hold one item without an id). */
    private void menu() throws Exception {
        Toolbar toolbar = app.top().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        app.idle(300);
    }

    private AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    private boolean toast(int id) throws Exception {
        return app.waitFor(() -> app.top().getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    private CMMainUI signIn(String user, String password) throws Exception {
        app = AppDriver.launch();
        StartJobsTest.typeLogin(app.waitForTop(CMLoginUI.class), "demo", user, password);
        return app.waitForTop(CMMainUI.class);
    }

    private void openApp(CMMainUI main, String row) throws Exception {
        RadioGroup tabs = main.findViewById(R.id.menu);
        tabs.getChildAt(3).performClick();
        assertTrue(app.waitFor(() -> app.screenText().contains(row)));
        app.clickText(row);
    }

    private void openSettings(CMMainUI main) throws Exception {
        main.findViewById(R.id.setting).performClick();
        assertTrue(fragment() instanceof CMSettingFragment);
    }

    @Test
    public void forgottenPasswordIsResetWithTheTextedCode() throws Exception {
        app = AppDriver.launch();
        app.waitForTop(CMLoginUI.class).findViewById(R.id.password).performClick();
        assertTrue(fragment() instanceof CMSMSRetrievePasswordFragment);
        text(R.id.EditUsername, "zhao");
        text(R.id.EditPhoneId, "13800001800");
        app.top().findViewById(R.id.getauthcode).performClick();
        assertTrue(toast(R.string.checkcodesendsuccess));
        text(R.id.EditAuthcode, "000000".equals(AppDriver.server().sms("zhao")) ? "111111" : "000000");
        app.top().findViewById(R.id.BtnNext).performClick();
        assertTrue(toast(R.string.checkcodewrong));
        text(R.id.EditAuthcode, AppDriver.server().sms("zhao"));
        app.top().findViewById(R.id.BtnNext).performClick();
        assertTrue(app.waitFor(() -> fragmentOrNull() instanceof CMModifyPasswordFragment));
        text(R.id.EditNewPassword, "newpass1");
        text(R.id.EditCfmPassword, "newpass2");
        Button ok = app.top().findViewById(R.id.BtnOk);
        assertFalse(ok.isEnabled());
        text(R.id.EditCfmPassword, "newpass1");
        ok.performClick();
        assertTrue(app.waitFor(() -> app.top() instanceof CMLoginUI));
        StartJobsTest.typeLogin(app.top(), "demo", "zhao", "newpass1");
        app.waitForTop(CMMainUI.class);
    }

    @Test
    public void withoutSmsRecoveryTheNewPasswordGoesToTheMail() throws Exception {
        CMSettings.GetInstance().SetCustomer("nosms");
        app = AppDriver.launch();
        app.idle(500);
        app.top().findViewById(R.id.password).performClick();
        assertTrue(fragment() instanceof CMFindPasswordFragment);
        text(R.id.EditUsername, "zhao");
        text(R.id.EditPhoneId, "13800001800");
        text(R.id.EditEmail, "other@example.com");
        app.top().findViewById(R.id.BtnNext).performClick();
        assertTrue(toast(R.string.userorphonewrong));
        text(R.id.EditEmail, "zhao@example.com");
        app.top().findViewById(R.id.BtnNext).performClick();
        assertTrue(app.waitFor(() -> "A new password was sent to zhao@example.com".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void serviceAndSupportOpensFromTheLoginScreen() throws Exception {
        app = AppDriver.launch();
        app.waitForTop(CMLoginUI.class).findViewById(R.id.service).performClick();
        assertTrue(fragment() instanceof CMServiceAndSupportFragment);
        assertTrue(app.screenText().contains(app.top().getString(R.string.service_support)));
    }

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
        shadowOf(context.getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    @Test
    public void aPushLandsInTheInboxAndOpensItsCourse() throws Exception {
        app = AppDriver.launch();
        app.waitForTop(CMLoginUI.class);
        CMPushMsg.GetInstance().ClearCache();
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "course", "k3", "p1", "New course: Clean code");
        assertEquals(1, CMPushMsg.GetInstance().GetUnReadCount());
        // Not signed in: the push is kept and the login screen starts.
        push("cn.jpush.android.intent.NOTIFICATION_OPENED", "course", "k3", "p1", "New course: Clean code");
        assertEquals(0, CMPushMsg.GetInstance().GetUnReadCount());
        assertEquals(2, app.stack.size());
        StartJobsTest.typeLogin(app.waitForTop(CMLoginUI.class), "demo", "zhang", "123456");
        app.waitForTop(CMMainUI.class);
        // Signed in and running: the push opens its course at once.
        appRunning();
        push("cn.jpush.android.intent.NOTIFICATION_OPENED", "course", "k3", "p1", "New course: Clean code");
        assertTrue(app.waitFor(() -> fragmentOrNull() instanceof CMCourseInfoFragment));
    }

    private Fragment fragmentOrNull() {
        return app.top() instanceof DetailActivity
                ? ((DetailActivity) app.top()).getSupportFragmentManager().findFragmentById(android.R.id.content) : null;
    }

    @Test
    public void theInboxDeletesAndClearsMessages() throws Exception {
        CMMainUI main = signIn("zhang", "123456");
        CMPushMsg.GetInstance().ClearCache();
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "notice", "", "p2", "Office closed on Friday");
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "notice", "", "p3", "Canteen menu");
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(Gravity.START, false);
        View drawer = main.findViewById(R.id.drawer_view);
        android.support.v7.widget.RecyclerView rows = drawer.findViewById(R.id.recyclerView);
        assertTrue(app.waitFor(() -> rows.getAdapter().getItemCount() > 6));
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        app.idle(300);
        app.clickText(drawer, "Messages");
        CMPushMsgFragment inbox = (CMPushMsgFragment) fragment();
        assertTrue(app.waitFor(() -> app.screenText().contains("Canteen menu")));
        app.clickText("Canteen menu");
        assertEquals(1, CMPushMsg.GetInstance().GetUnReadCount());
        // Long-press the first row, then Delete in its context menu.
        View row = AppDriver.find(app.top().getWindow().getDecorView(), "Canteen menu");
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        inbox.onContextItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 1));
        assertTrue(app.waitFor(() -> !app.screenText().contains("Canteen menu")));
        assertTrue(app.screenText().contains("Office closed on Friday"));
        menu();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(() -> !app.screenText().contains("Office closed on Friday")));
        assertEquals(0, CMPushMsg.GetInstance().size());
    }
}
