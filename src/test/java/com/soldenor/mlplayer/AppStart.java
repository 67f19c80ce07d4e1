package com.soldenor.mlplayer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app from its launcher activity against the stand-in
 * server, signs in with -Dstart.user / -Dstart.password and prints the main screen's text.
 * Surefire leaves it out of the test run; -Dtest=AppStart runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver app = AppDriver.launch();
        StartJobsTest.typeLogin(app.waitForTop(CMLoginUI.class), System.getProperty("start.eid", "demo"),
                System.getProperty("start.user", "zhang"), System.getProperty("start.password", "123456"));
        boolean main = app.waitFor(() -> app.top() instanceof CMMainUI);
        app.idle(1000);
        System.out.println("=== " + app.top().getClass().getSimpleName() + " ===");
        System.out.println(app.screenText());
        assertTrue("the main screen did not open", main);
    }
}
