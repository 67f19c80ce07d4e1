package com.soldenor.mlplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.downloader.CMDownloadService;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.zyhy.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * Runs the app as the system would: starts the launcher activity, follows every activity it
 * starts, finishes and returns results, and idles the main looper while native callbacks arrive.
 */
final class AppDriver {
    static final int PORT = 18080;
    private static StubServer server;

    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Activities of other apps that the app started (the package installer...), oldest first. */
    final List<Intent> external = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private long clock = System.currentTimeMillis();

    static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(PORT, new File("stubs/server/data.xml"));
        }
        return server;
    }

    static synchronized void restartServer() throws Exception {
        server = null;
        server();
    }

    static AppDriver launch() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Binding the download service (CMDownload.bindService) reaches the service itself.
        Intent bind = new Intent(app, CMDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(CMDownloadService.class).onBind(bind));
        AppDriver d = new AppDriver();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, CMLoginUI.class);
        d.push(intent, -1);
        d.idle(300);
        return d;
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i) {
                        pop();
                    }
                    break;
                }
            }
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        requestCodes.add(requestCode);
        c.setup();
    }

    private void pop() {
        ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
        requestCodes.remove(requestCodes.size() - 1);
        c.pause().stop().destroy();
    }

    /** Delivers started activities, finished ones and their results; true when anything moved. */
    private boolean follow() throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null && started.getComponent() == null) {
            external.add(started);
            return true;
        }
        if (started != null) {
            ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null : shadowOf(top()).peekNextStartedActivityForResult();
            int requestCode = -1;
            if (forResult != null && forResult.intent.filterEquals(started)) {
                requestCode = shadowOf(top()).getNextStartedActivityForResult().requestCode;
            }
            push(started, requestCode);
            return true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing()) {
                int code = requestCodes.remove(i);
                boolean top = i == stack.size() - 1;
                ShadowActivity sa = shadowOf(a);
                stack.remove(i).pause().stop().destroy();
                if (code >= 0 && i > 0) {
                    Activity caller = stack.get(i - 1).get();
                    // With the code recorded at the start: Robolectric keeps one code per intent filter.
                    shadowOf(caller).callOnActivityResult(code, sa.getResultCode(), sa.getResultIntent());
                }
                if (top && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).resume();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper and follows the activities for about ms milliseconds, moving the
     * looper's clock on with the real time, so delayed messages come due as on a device.
     */
    void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            while (follow()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the condition holds, at most 15 s; false when it never did. */
    boolean waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle(50);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the top activity is of the given class and returns it. */
    <T extends Activity> T waitForTop(Class<T> cls) throws Exception {
        if (!waitFor(() -> cls.isInstance(top()))) {
            throw new AssertionError("expected " + cls.getSimpleName() + " on top, got " + top());
        }
        idle(300);
        return cls.cast(top());
    }

    void back() throws Exception {
        top().onBackPressed();
        idle(200);
    }

    /** Taps the visible view that shows text on the top activity (or its nearest clickable parent). */
    void clickText(String text) throws Exception {
        clickText(top().getWindow().getDecorView(), text);
    }

    /** Taps the view that shows text among root and its children (or its nearest clickable parent). */
    void clickText(View root, String text) throws Exception {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in\n" + screenText());
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(300);
    }

    /** The visible text view among v and its children that shows text, or null. */
    static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text a user sees on the top activity, one visible text view a line. */
    String screenText() {
        StringBuilder sb = new StringBuilder();
        collect(top().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    /** Starts the stand-in server if it is not running and signs out, as every test starts. */
    static void signedOut() throws Exception {
        server();
        // The native core outlives each test's application.
        CMSettings.GetInstance().LogoutWithClearSid();
    }

    /** The fragment that the detail activity shows. */
    static Fragment fragmentOf(DetailActivity detail) {
        return detail.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The fragment of the DetailActivity on top, or null while another activity is on top. */
    Fragment fragment() {
        return top() instanceof DetailActivity ? fragmentOf((DetailActivity) top()) : null;
    }

    /** Waits until a DetailActivity is on top and returns its fragment. */
    Fragment waitForFragment() throws Exception {
        return fragmentOf(waitForTop(DetailActivity.class));
    }

    /** Idles until the latest toast shows the string id, at most 15 s; false when it never did. */
    boolean toastIs(int id) throws Exception {
        String text = top().getString(id);
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the text on the top activity, at most 15 s, and taps it as clickText does. */
    void clickTextWhenShown(String text) throws Exception {
        if (!waitFor(() -> find(top().getWindow().getDecorView(), text) != null)) {
            throw new AssertionError(text + " not in\n" + screenText());
        }
        clickText(text);
    }

    /** Opens the main screen's App tab and taps its row with the text once it shows. */
    void openApp(CMMainUI main, String row) throws Exception {
        ((RadioGroup) main.findViewById(R.id.menu)).getChildAt(3).performClick();
        clickTextWhenShown(row);
    }

    /** The first list under root, or null. */
    static RecyclerView recycler(View root) {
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

    /** Taps the first item of the top activity's toolbar menu (the screens' menus hold one item without an id). */
    void clickMenu() throws Exception {
        Toolbar toolbar = top().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        idle(300);
    }

    /** The dialog shown last; it fails when there is none. */
    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null) {
            throw new AssertionError("no dialog");
        }
        return dialog;
    }

    /** Waits until the dialog shown last is showing, at most 15 s, and returns it. */
    AlertDialog waitForDialog() throws Exception {
        if (!waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())) {
            throw new AssertionError("no dialog shown");
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits until the dialog shown last is showing with a message that contains the text, at most 15 s. */
    AlertDialog waitForDialog(String containing) throws Exception {
        if (!waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return m != null && m.getText().toString().contains(containing);
        })) {
            throw new AssertionError("no dialog with " + containing);
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog shown last, waited for as waitForDialog does. */
    String waitForDialogMessage() throws Exception {
        return ((TextView) waitForDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The message of the AlertDialog shown last while it shows, else "" (also while a ProgressDialog is the last). */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    /** Taps the dialog's button (DialogInterface.BUTTON_POSITIVE...). */
    void click(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        idle(300);
    }

    /** Waits for a dialog as waitForDialog does and taps its button. */
    void clickDialogButton(int which) throws Exception {
        click(waitForDialog(), which);
    }

    /** Opens the main screen's drawer without its animation: the host draws no frames to run it. */
    void openDrawer(CMMainUI main) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(Gravity.START, false);
        idle(300);
    }

    /** Taps the main screen's tab index (0 Home... 3 Apps). */
    void tab(CMMainUI main, int index) throws Exception {
        ((RadioGroup) main.findViewById(R.id.menu)).getChildAt(index).performClick();
        idle(300);
    }

    /** The main screen's fragment of the class (its home page...); it fails when there is none. */
    static <T extends Fragment> T mainFragment(CMMainUI main, Class<T> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** Idles until the top activity shows the text, at most 15 s; it fails when it never does. */
    void waitForText(String text) throws Exception {
        if (!waitFor(() -> screenText().contains(text))) {
            throw new AssertionError(text + " missing in\n" + screenText());
        }
    }

    /** The first shown view among v and its children that matches, depth first, or null. */
    static View find(View v, Predicate<View> match) {
        if (!v.isShown()) {
            return null;
        }
        if (match.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the class among v and its children, shown or not, depth first, or null. */
    static <T extends View> T findType(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = findType(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row (a RecyclerView's child) that holds v; null for null. */
    static View row(View v) {
        while (v != null && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The first shown toolbar under v that has a menu, or null. */
    static Toolbar shownToolbar(View v) {
        return (Toolbar) find(v, t -> t instanceof Toolbar && ((Toolbar) t).getMenu().size() > 0);
    }

    /** Taps item index of the menu of the shown toolbar on the top activity that has one. */
    void clickMenuItem(int index) throws Exception {
        Toolbar toolbar = shownToolbar(top().getWindow().getDecorView());
        if (toolbar == null) {
            throw new AssertionError("no menu");
        }
        ((MenuBuilder) toolbar.getMenu()).performItemAction(toolbar.getMenu().getItem(index), 0);
        idle(300);
    }
}
