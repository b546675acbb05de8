/*
 * Checks that a crash reaching the handler the application installs is written to tracker.log and
 * posted as an error report. The test clears the default handler, runs the application's onCreate
 * so it installs its own, and hands that handler an exception. It then runs LogIntentService and
 * reads the log from the storage log directory. A local server behind the report URL property
 * receives the post. The process-wide handler captured at construction is put back after each
 * test.
 */
package com.seltavio.common;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.seltavio.drinkwaterpro.WaterApplication;
import com.seltavio.drinkwaterpro.service.LogIntentService;
import com.seltavio.stubs.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** B16: a crash goes into tracker.log through LogIntentService and is posted as an error report. */
@RunWith(RobolectricTestRunner.class)
public class TrackerLogReportTest {
    /**
     * Read when the test instance is built, before the test replaces it, so tearDown can restore
     * it.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    @Rule
    public final Fresh.Property reportUrl = new Fresh.Property("drinkwater.report.url");
    private LocalServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Fresh.app();
        // The report URL property is pointed at this local server path, which records every post
        // it receives.
        server = reportUrl.server("/errorreport.php");
    }

    @After
    public void tearDown() {
        // onCreate replaced the process-wide default handler, so later tests would otherwise run
        // with the app's crash handler.
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void crashIsLoggedAndReported() throws Exception {
        // The process starts: the application installs its crash handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ((WaterApplication) context).onCreate();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("cup list lost"));

        // tracker.log is read only after the started LogIntentService has been run here.
        Fresh.runStarted(context, LogIntentService.class);
        File log = new File(StorageDirs.getLogDir(context), "tracker.log");
        String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(logged, logged.contains("[Pro]-->Crash:") && logged.contains("cup list lost"));

        // The report arrives asynchronously, so the test waits until exactly one post has reached
        // the server.
        Fresh.await("error report", () -> server.getPosts().size() == 1);
        String report = new String(server.getPosts().get(0), StandardCharsets.UTF_8);
        // The body is form-encoded, with the percent-escaped recipient first, then the version and
        // the data fields.
        assertTrue(report, report.startsWith("to=crash.reports%40mail.example&version=") && report.contains("&data="));
    }
}
