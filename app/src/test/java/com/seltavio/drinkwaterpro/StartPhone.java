/*
 * Runs a full first start on a phone-sized screen with native graphics and prints what it shows
 * instead of asserting. A local server serves the config and receives error reports through two
 * system properties. SplashActivity is launched as by the launcher, the first-run guide's OK
 * button is clicked, and the main screen is built from the intent the guide started. The services
 * the start asked for are then run by hand and background workers are joined. Finally the screen's
 * texts are printed and the decor view is drawn to a PNG.
 */
package com.seltavio.drinkwaterpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.guide.GuideActivity;
import com.seltavio.drinkwaterpro.recommend.RecommendConfig;
import com.seltavio.stubs.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The README's phone start: runs SplashActivity as the launcher would, through the first-run guide,
 * with the config and report server stand-in, prints the texts on screen and writes phone.png (run
 * with -Dtest=StartPhone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartPhone {

    @Test
    public void start() throws Exception {
        // The config and error-report servers on this machine, with a config that offers no update.
        LocalServer server = new LocalServer(0);
        try (InputStream config = LocalServer.class.getResourceAsStream("config.json")) {
            server.setConfig(new String(config.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Both properties are set before any activity is built, so the config fetch and error
        // reports of this start go to the local server.
        System.setProperty("drinkwater.config.url", server.url("/drinkwater/config.json"));
        System.setProperty("drinkwater.report.url", server.url("/errorreport.php"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // A first start opens the guide; its OK button returns to the main screen.
        Intent guideIntent = shadowOf(first).getNextStartedActivity();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.ok_button).performClick();
        // Lets the click's posted work run, so the activity the guide starts is recorded before it
        // is read.
        ShadowLooper.idleMainLooper();
        Intent afterGuide = shadowOf(guide).getNextStartedActivity();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, afterGuide).setup().get();
        ShadowLooper.idleMainLooper();
        // Robolectric only records started services, so they are run here as the system would run
        // them.
        runStartedServices();
        Fresh.joinWorkers();
        // Delivers to the main thread whatever the joined workers posted back, before the screen
        // is read.
        ShadowLooper.idleMainLooper();
        System.out.println("=== RecommendConfig version " + RecommendConfig.getVersion(activity) + " (fetched)");
        View root = activity.getWindow().getDecorView();
        System.out.println("=== Screen texts\n" + ScreenPrinter.texts(root));
        // A -Dpng system property overrides the output path. Without it, phone.png is written in
        // the working directory.
        String png = System.getProperty("png", "phone.png");
        ScreenPrinter.writePng(root, png);
        System.out.println("=== Wrote " + new java.io.File(png).getAbsolutePath());
        server.stop();
    }

    /**
     * Plays the host for the services the start asked for, the watch push among them.
     */
    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Loops until the queue is empty, so services started by the services run here are picked
        // up as well.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().get();
                // onHandleIntent is protected and would normally run on the IntentService's worker
                // thread, so it is called directly through reflection on this thread.
                if (service instanceof IntentService) {
                    ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                            ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
                System.out.println("=== Ran " + type.getSimpleName() + " " + intent.getAction());
            } catch (Exception e) {
                // A failing service is reported and skipped, so the remaining queued services
                // still run.
                System.out.println("=== Could not run " + intent + ": " + e);
            }
        }
        // Delivers anything the services posted to the main looper.
        ShadowLooper.idleMainLooper();
    }
}
