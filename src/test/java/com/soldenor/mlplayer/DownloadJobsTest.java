/*
 * Robolectric tests that drive the app through AppDriver against the local stub server, covering
 * course downloads, the downloads screen, offline study, app self-update and the WE tool. Each
 * test starts from the state the @Before method sets up, launches the app, signs in with
 * StartJobsTest.signIn, then clicks through screens and polls conditions with AppDriver's wait
 * helpers. Download results are checked in two ways: through the CMCourseDownload singleton's
 * statuses, and through the files written under the app's files directory. Installer and tool
 * launches are read from app.external, the intents the app sent outside itself. publishVersion
 * edits the server's parsed data in place, so each test that raises the version restores it in a
 * finally block.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.zyhy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import stubserver.StubServer;

/** Course downloads and offline study, offline SCORM, app self-update, the WE tool. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Set by each test through AppDriver.launch; every helper below reads it, so they may only run
     * after the launch.
     */
    private AppDriver app;

    @Before
    public void signedOut() throws Exception {
        // Runs before each test, so every test launches the app from the same signed-out start.
        AppDriver.signedOut();
        // A phone's screen: the settings page's last list only lays out the rows that fit in it.
        RuntimeEnvironment.setQualifiers("+w360dp-h760dp");
    }

    /** The installer intent for the package that the server serves as name, checked byte for byte. */
    private void assertInstallerGot(String name) throws Exception {
        // Polls until at least one outside intent is recorded; otherwise fails with "no installer
        // started".
        assertTrue("no installer started", app.waitFor(() -> !app.external.isEmpty()));
        // Takes the most recent intent, the one the final tap produced.
        Intent install = app.external.get(app.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data URI must point at the file's name under an update folder; the failure message
        // shows the actual URI.
        assertTrue(install.getData().toString(), install.getData().toString().endsWith("/update/" + name));
        File apk = new File(app.top().getFilesDir(), "update/" + name);
        // The saved package must match the stub server's copy byte for byte, so a truncated or
        // altered download fails here.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/" + name).toPath()), Files.readAllBytes(apk.toPath()));
    }

    /** The newest app version the server offers (data.xml's app element). */
    private static void publishVersion(String code) throws Exception {
        // Reflection opens StubServer's private data field, the parsed DOM document the running
        // server answers from.
        Field data = StubServer.class.getDeclaredField("data");
        data.setAccessible(true);
        // Only the first app element is changed.
        Element app = (Element) ((Document) data.get(AppDriver.server())).getElementsByTagName("app").item(0);
        // The tests raise VerCode from "1" to "2" and always put "1" back in a finally block.
        app.setAttribute("VerCode", code);
        // The offer dialog is later found by this text, as at the update test's
        // waitForDialog("Offline downloads").
        app.setAttribute("VerNode", "Offline downloads");
    }

    // ---- App self-update ----

    @Test
    public void settingsSaysNoUpdateThenOffersTheNewVersionAndHandsItToTheInstaller() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = StartJobsTest.signIn(app);
        main.findViewById(R.id.setting).performClick();
        app.waitForTop(DetailActivity.class);
        try {
            // The first tap runs while the server still offers version 1, so the expected answer
            // is the umnoupdate toast.
            app.clickTextWhenShown(main.getString(R.string.update));
            assertTrue(app.waitFor(() -> main.getString(R.string.umnoupdate).equals(ShadowToast.getTextOfLatestToast())));
            // Raised while the settings page stays open, so the second tap asks the server again
            // and now gets the offer.
            publishVersion("2");
            app.clickTextWhenShown(main.getString(R.string.update));
            AlertDialog offer = app.waitForDialog("Offline downloads");
            // The offer's message begins with the new version code.
            assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().startsWith("2"));
            app.click(offer, DialogInterface.BUTTON_POSITIVE);
            // Not on Wi-Fi: the download asks first.
            app.click(app.waitForDialog(main.getString(R.string.down_without_wifi)), DialogInterface.BUTTON_POSITIVE);
            assertInstallerGot("mlplayer.apk");
        } finally {
            // Restores version 1 even when an assertion failed, so later tests see no update.
            publishVersion("1");
        }
    }

    @Test
    public void theMainScreenOffersANewerVersionOnStart() throws Exception {
        // Published before the launch, so the check the main screen makes on start already sees
        // version 2.
        publishVersion("2");
        try {
            app = AppDriver.launch();
            CMMainUI main = StartJobsTest.signIn(app);
            // The offer is found by the we_version string formatted with "2".
            AlertDialog offer = app.waitForDialog(main.getString(R.string.we_version, "2"));
            app.click(offer, DialogInterface.BUTTON_NEGATIVE);
            // Idles a second after declining, so a download started anyway would have had time to
            // send its intent.
            app.idle(1000);
            assertTrue(app.external.isEmpty());
        } finally {
            publishVersion("1");
        }
    }

    // ---- The WE tool ----

    @Test
    public void weToolShowsItsPackageDownloadsItAndOpensTheInstaller() throws Exception {
        app = AppDriver.launch();
        CMMainUI main = StartJobsTest.signIn(app);
        app.openApp(main, "WE tools");
        DetailActivity page = app.waitForTop(DetailActivity.class);
        // The expected size text is derived from the served file: bytes / 1024 with one decimal,
        // in ROOT locale so the decimal point is always '.', e.g. 10240 bytes gives "10.0 KB".
        long size = new File("stubs/server/files/wetools.apk").length();
        String sizeText = main.getString(R.string.we_size, String.format(java.util.Locale.ROOT, "%.1f KB", size / 1024.0));
        assertTrue(app.screenText(), app.waitFor(() -> app.screenText().contains(sizeText)));
        assertTrue(app.screenText().contains("2.1"));
        Button button = page.findViewById(R.id.down_button);
        // Before the download the button reads btn_downfix; the first tap downloads, the label
        // then becomes btn_downcomplete, and a second tap hands the file to the installer.
        assertTrue(app.waitFor(() -> button.getText().toString().equals(main.getString(R.string.btn_downfix))));
        button.performClick();
        assertTrue(app.waitFor(() -> button.getText().toString().equals(main.getString(R.string.btn_downcomplete))));
        button.performClick();
        assertInstallerGot("wetools.apk");
        assertNotNull(page);
    }

    /** Installs the WE tool's package on the device; returns the package manager's shadow. */
    private static ShadowPackageManager installWeTool() {
        // Builds a minimal PackageInfo (package name plus ApplicationInfo) and installs it in
        // Robolectric's package manager, so the app sees the tool as present.
        PackageInfo we = new PackageInfo();
        we.packageName = "com.soldenor.wetool";
        we.applicationInfo = new ApplicationInfo();
        we.applicationInfo.packageName = we.packageName;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(we);
        return packages;
    }

    @Test
    public void anInstalledWeToolStartsWithThisSession() throws Exception {
        // With the tool installed, opening it from the app starts the tool itself rather than a
        // download page.
        installWeTool();
        app = AppDriver.launch();
        CMMainUI main = StartJobsTest.signIn(app);
        app.openApp(main, "WE tools");
        assertTrue(app.waitFor(() -> !app.external.isEmpty()));
        Intent open = app.external.get(0);
        assertEquals("com.soldenor.wetool.action.OPEN", open.getAction());
        // The launch carries hasAuth true and a serializable map holding the user name and the
        // session id now in CMSettings.
        assertTrue(open.getBooleanExtra("hasAuth", false));
        @SuppressWarnings("unchecked")
        Map<String, String> message = (Map<String, String>) open.getSerializableExtra("message");
        assertEquals("zhang", message.get("username"));
        assertEquals(CMSettings.GetInstance().GetSID(), message.get("sessionid"));
        // The app's own main screen stays on top; the tool runs outside it.
        assertTrue(app.top() instanceof CMMainUI);
    }

    @Test
    public void aWeToolRemovedWithItsDataKeptIsOfferedForDownload() throws Exception {
        // Installs and then deletes the package through the returned shadow, so the package
        // manager no longer lists it.
        installWeTool().deletePackage("com.soldenor.wetool");
        app = AppDriver.launch();
        CMMainUI main = StartJobsTest.signIn(app);
        app.openApp(main, "WE tools");
        Button button = app.waitForTop(DetailActivity.class).findViewById(R.id.down_button);
        assertTrue(app.waitFor(() -> button.getText().toString().equals(main.getString(R.string.btn_downfix))));
        // Nothing is started outside the app; only the download offer shows.
        assertTrue(app.external.isEmpty());
    }

    // ---- Download a course, the downloads screen, offline study ----

    private static final String COURSE = "Studying offline";

    /** Signs in as zhang and opens the course from the Courses tab. */
    private DetailActivity openCourse() throws Exception {
        return openCourse(COURSE);
    }

    private DetailActivity openCourse(String title) throws Exception {
        app = AppDriver.launch();
        CMMainUI main = StartJobsTest.signIn(app);
        ((RadioGroup) main.findViewById(R.id.menu)).getChildAt(1).performClick();
        app.clickTextWhenShown(title);
        return app.waitForTop(DetailActivity.class);
    }

    /** The course page's Download: on mobile data it asks first. */
    private void download(DetailActivity course) throws Exception {
        Toolbar bar = course.findViewById(R.id.toolbar);
        // Polls until the toolbar's download item both exists and is visible before using it.
        assertTrue(app.waitFor(() -> bar.getMenu().findItem(R.id.menu_download) != null && bar.getMenu().findItem(R.id.menu_download).isVisible()));
        bar.getMenu().performIdentifierAction(R.id.menu_download, 0);
        app.idle(300);
        // Tests run without Wi-Fi, so every download start is followed by the down_without_wifi
        // question.
        app.click(app.waitForDialog(course.getString(R.string.down_without_wifi)), DialogInterface.BUTTON_POSITIVE);
    }

    private File downloaded(String path) {
        // Downloaded files sit under filesDir/dld/download, e.g. "cw1201/cw1201.html".
        return new File(app.top().getFilesDir(), "dld/download/" + path);
    }

    private boolean complete() throws Exception {
        // c1200 is the id of the COURSE course; status 3 means complete.
        return reaches("c1200", 3);
    }

    /** Whether the course's download reaches the status (3 complete, 4 failed) within 30 s. */
    private boolean reaches(String course, int status) throws Exception {
        CMCourseDownload d = CMCourseDownload.GetInstance();
        long end = System.currentTimeMillis() + 30000;
        // IndexOf is looked up again on each pass because the course's index in the list can
        // change; the looper idles 200 ms between checks.
        while (System.currentTimeMillis() < end && d.Status(d.IndexOf(course)) != status) {
            app.idle(200);
        }
        // Checked once more after the loop, so a timeout returns false instead of throwing and the
        // caller's assertion reports it.
        return d.Status(d.IndexOf(course)) == status;
    }

    /** The download list as kept in the files directory. */
    private String kept() throws IOException {
        return new String(Files.readAllBytes(new File(app.top().getFilesDir(), "dld/download.xml").toPath()), StandardCharsets.UTF_8);
    }

    /** From the main screen: drawer, Downloads; the list with the first course expanded. */
    private ExpandableListView openDownloads() throws Exception {
        // Backs out of any detail page until the main screen is on top, since the drawer lives
        // there.
        while (!(app.top() instanceof CMMainUI)) {
            app.back();
        }
        ((DrawerLayout) app.top().findViewById(R.id.drawer)).openDrawer(Gravity.START, false);
        app.idle(300);
        app.clickTextWhenShown("Downloads");
        ExpandableListView list = app.waitForTop(DetailActivity.class).findViewById(R.id.list);
        // Expanding group 0 lays out its courseware rows after the header row, which openOffline
        // relies on.
        list.expandGroup(0);
        app.idle(300);
        return list;
    }

    private static String fetch(String url) throws IOException {
        // A plain GET read to the end as UTF-8; it throws IOException when nothing listens on the
        // port, which the SCORM test relies on.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps courseware n of the first course in the downloads list; the page it opens loads url. */
    private String openOffline(ExpandableListView list, int n) throws Exception {
        // Index 1 + n because the laid-out child 0 is the expanded group's header row, e.g. n = 1
        // gives child 2.
        list.getChildAt(1 + n).findViewById(R.id.downlinear).performClick();
        // Polls until the top screen has a WebView that has loaded some URL.
        assertTrue(app.waitFor(() -> app.top().findViewById(R.id.webview) != null
                && shadowOf((WebView) app.top().findViewById(R.id.webview)).getLastLoadedUrl() != null));
        return shadowOf((WebView) app.top().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void downloadFromTheCoursePageAddsTheCourseOnceAndCompletesIt() throws Exception {
        DetailActivity course = openCourse();
        download(course);
        // The first Download adds the course.
        assertTrue(app.toastIs(R.string.adddownsucc));
        Toolbar bar = course.findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.menu_download, 0);
        // A second Download on the same page gives courseinfo_download_appended, so the course is
        // not added twice.
        assertTrue(app.toastIs(R.string.courseinfo_download_appended));
        assertTrue(complete());
        assertTrue(new String(Files.readAllBytes(downloaded("cw1201/cw1201.html").toPath()), StandardCharsets.UTF_8).contains("Before you go offline"));
        assertTrue(downloaded("cw1202/imsmanifest.xml").isFile());
        // The exact length of a file unpacked from the cw1202 package shows the archive was
        // extracted in full.
        assertEquals(1920044, downloaded("cw1202/media/silence.wav").length());
        assertFalse("the package is unpacked and removed", downloaded("cw1202/cw1202.zip").exists());
        assertTrue("the list is kept for the next start", kept().contains("ID=\"c1200\""));
    }

    @Test
    public void aPackageTheServerLacksFailsAndOffersToContinue() throws Exception {
        // The server lacks this course's package, so its download must end in status 4.
        download(openCourse("Lost package"));
        assertTrue(app.toastIs(R.string.adddownsucc));
        assertTrue(reaches("c1201", 4));
        ExpandableListView list = openDownloads();
        Button button = list.getChildAt(0).findViewById(R.id.expand);
        // A failed course's group button offers we_resume.
        assertEquals(app.top().getString(R.string.we_resume), button.getText().toString());
        // Courseware 0 of course 0 is not complete, and no bytes of its package were kept.
        assertFalse(CMCourseDownload.GetInstance().isComplete(0, 0));
        assertFalse(downloaded("cw1203/cw1203.zip").length() > 0);
    }

    @Test
    public void downloadsScreenPausesResumesOpensOfflineAndDeletes() throws Exception {
        download(openCourse());
        ExpandableListView list = openDownloads();
        assertTrue(app.screenText(), app.screenText().contains(COURSE));
        // The package is on its way: its row shows bytes so far of the size.
        assertTrue(app.screenText(), app.waitFor(() -> app.screenText().contains("/S")));
        // The group row's expand button pauses and resumes the whole course.
        Button button = list.getChildAt(0).findViewById(R.id.expand);
        button.performClick();
        CMCourseDownload d = CMCourseDownload.GetInstance();
        // Status 2 right after the tap is the paused state.
        assertEquals(2, d.Status(0));
        app.idle(2500);
        long part = downloaded("cw1202/cw1202.zip").length();
        // The partial package lies strictly between empty and the server's full size.
        assertTrue("partial " + part, part > 0 && part < new File("stubs/server/files/courses/cw1202.zip").length());
        assertEquals(app.top().getString(R.string.we_resume), button.getText().toString());
        app.idle(1000);
        // A second later the partial file has not grown.
        assertEquals("paused, nothing more arrives", part, downloaded("cw1202/cw1202.zip").length());
        button.performClick();
        // Resuming asks about mobile data again, like a fresh start.
        app.click(app.waitForDialog(app.top().getString(R.string.down_without_wifi)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(complete());
        assertTrue(downloaded("cw1202/index.html").isFile());
        app.idle(2500);
        assertTrue(app.screenText(), app.screenText().contains(app.top().getString(R.string.course_down_child_complete)));

        String url = openOffline(list, 0);
        assertTrue(url, url.startsWith("http://127.0.0.1:8000/cw1201/cw1201.html"));
        assertTrue(fetch(url).contains("Before you go offline"));
        app.back();

        list = app.waitForTop(DetailActivity.class).findViewById(R.id.list);
        // The group row's context menu is shown as a list dialog; its first item deletes the
        // course.
        list.showContextMenuForChild(list.getChildAt(0));
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        app.idle(300);
        // After deletion the course is gone from CMCourseDownload, from disk, from the kept list
        // and from the screen.
        assertEquals(-1, d.IndexOf("c1200"));
        assertFalse(downloaded("cw1201").exists());
        assertFalse(kept().contains("ID=\"c1200\""));
        assertFalse(app.screenText().contains(COURSE));
    }

    @Test
    public void aDownloadedScormCoursewareRunsFromTheLocalWebServer() throws Exception {
        download(openCourse());
        assertTrue(complete());
        ExpandableListView list = openDownloads();
        // Courseware 1 is the SCORM package; its page loads the local server's root.
        assertEquals("http://127.0.0.1:8000/", openOffline(list, 1));
        String main = fetch("http://127.0.0.1:8000/");
        // The root page embeds the unpacked lesson at /cw1202/index.html.
        assertTrue(main, main.contains("src=\"/cw1202/index.html\""));
        assertTrue(fetch("http://127.0.0.1:8000/cw1202/index.html").contains("This SCORM lesson runs from the downloaded package"));
        // The server also serves the SCORM API script the lesson needs.
        assertTrue(fetch("http://127.0.0.1:8000/Scripts/scorm_api.js").length() > 0);
        app.back();
        try {
            fetch("http://127.0.0.1:8000/");
            // AssertionError is not an IOException, so the catch below does not swallow it.
            throw new AssertionError("the local web server still runs");
        } catch (IOException closed) {
            // stopped with the page
        }
    }
}
