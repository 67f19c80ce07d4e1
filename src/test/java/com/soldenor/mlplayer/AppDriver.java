package com.soldenor.mlplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.soldenor.mlplayer.downloader.CMDownloadService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
}
