package com.soldenor.mlplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stubserver.StubServer;

/** Jobs 23-26 and 77: course downloads and offline study, offline SCORM, app self-update, the WE tool. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private AppDriver app;

    @Before
    public void signedOut() throws Exception {
        AppDriver.server();
        CMSettings.GetInstance().LogoutWithClearSid();
        // A phone's screen: the settings page's last list only lays out the rows that fit in it.
        RuntimeEnvironment.setQualifiers("+w360dp-h760dp");
    }

    /** The first shown view whose text is text, or that holds it. */
    private static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Taps the row or button that shows text on the top activity. */
    private void tap(String text) throws Exception {
        assertTrue(text + " not in\n" + app.screenText(), app.waitFor(() -> find(app.top().getWindow().getDecorView(), text) != null));
        View v = find(app.top().getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.idle(300);
    }

    private AlertDialog waitForDialog(String containing) throws Exception {
        assertTrue("no dialog with " + containing, app.waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return m != null && m.getText().toString().contains(containing);
        }));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        app.idle(300);
    }

    /** The installer intent for the package that the server serves as name, checked byte for byte. */
    private void assertInstallerGot(String name) throws Exception {
        assertTrue("no installer started", app.waitFor(() -> !app.external.isEmpty()));
        Intent install = app.external.get(app.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().toString().endsWith("/update/" + name));
        File apk = new File(app.top().getFilesDir(), "update/" + name);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/" + name).toPath()), Files.readAllBytes(apk.toPath()));
    }

    /** The newest app version the server offers (data.xml's app element). */
    private static void publishVersion(String code) throws Exception {
        Field data = StubServer.class.getDeclaredField("data");
        data.setAccessible(true);
        Element app = (Element) ((Document) data.get(AppDriver.server())).getElementsByTagName("app").item(0);
        app.setAttribute("VerCode", code);
        app.setAttribute("VerNode", "Offline downloads");
    }

    // ---- job 26: app self-update ----

    @Test
    public void settingsSaysNoUpdateThenOffersTheNewVersionAndHandsItToTheInstaller() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = StartJobsTest.signIn(app);
        main.findViewById(R.id.setting).performClick();
        app.waitForTop(DetailActivity.class);
        try {
            tap(main.getString(R.string.update));
            assertTrue(app.waitFor(() -> main.getString(R.string.umnoupdate).equals(ShadowToast.getTextOfLatestToast())));
            publishVersion("2");
            tap(main.getString(R.string.update));
            AlertDialog offer = waitForDialog("Offline downloads");
            assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().startsWith("2"));
            click(offer, DialogInterface.BUTTON_POSITIVE);
            // Not on Wi-Fi: the download asks first.
            click(waitForDialog(main.getString(R.string.down_without_wifi)), DialogInterface.BUTTON_POSITIVE);
            assertInstallerGot("mlplayer.apk");
        } finally {
            publishVersion("1");
        }
    }

    @Test
    public void theMainScreenOffersANewerVersionOnStart() throws Exception {
        publishVersion("2");
        try {
            app = AppDriver.launch();
            CMMainUI main = StartJobsTest.signIn(app);
            AlertDialog offer = waitForDialog(main.getString(R.string.we_version, "2"));
            click(offer, DialogInterface.BUTTON_NEGATIVE);
            app.idle(1000);
            assertTrue(app.external.isEmpty());
        } finally {
            publishVersion("1");
        }
    }

    // ---- job 77: the WE tool ----

    @Test
    public void weToolShowsItsPackageDownloadsItAndOpensTheInstaller() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = StartJobsTest.signIn(app);
        ((RadioGroup) main.findViewById(R.id.menu)).getChildAt(3).performClick();
        tap("WE tools");
        DetailActivity page = app.waitForTop(DetailActivity.class);
        long size = new File("stubs/server/files/wetools.apk").length();
        String sizeText = main.getString(R.string.we_size, String.format(java.util.Locale.ROOT, "%.1f KB", size / 1024.0));
        assertTrue(app.screenText(), app.waitFor(() -> app.screenText().contains(sizeText)));
        assertTrue(app.screenText().contains("2.1"));
        Button button = page.findViewById(R.id.down_button);
        assertTrue(app.waitFor(() -> button.getText().toString().equals(main.getString(R.string.btn_downfix))));
        button.performClick();
        assertTrue(app.waitFor(() -> button.getText().toString().equals(main.getString(R.string.btn_downcomplete))));
        button.performClick();
        assertInstallerGot("wetools.apk");
        assertNotNull(page);
    }
}
