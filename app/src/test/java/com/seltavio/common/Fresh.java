package com.seltavio.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.seltavio.drinkwaterpro.shealth.SHealthManager;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.SoundPlayer;
import com.seltavio.stubs.LocalServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Test support: process-wide singletons made anew per test, waits on the code's own threads, started services,
 * system properties for one test.
 */
public final class Fresh {

    /** Waits for the worker threads the app started (its plain Threads, "Thread-n": reminder scheduling, reports ...). */
    public static void joinWorkers() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-") && t != Thread.currentThread()) {
                try {
                    t.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs the main looper, waits for the worker threads it started, runs it again. */
    public static void settle() {
        ShadowLooper.idleMainLooper();
        joinWorkers();
        ShadowLooper.idleMainLooper();
    }

    /** Threads of earlier tests end (they must not run into this one); singletons that keep their application go. */
    public static void reset() {
        joinWorkers();
        clear(Preferences.class, "sInstance");
        clear(TrackerLog.class, "instance");
        clear(SoundPlayer.class, "instance");
        clear(SHealthManager.class, "instance");
        // Else receivers of screens from earlier tests still hear this test's local broadcasts.
        clear(LocalBroadcastManager.class, "mInstance");
    }

    /** This test's application, first run done; Preferences, TrackerLog and local broadcasts bound to it. */
    public static Context app() {
        reset();
        Context context = RuntimeEnvironment.getApplication();
        Preferences.getInstance(context).setFirstBoot(false);
        return context;
    }

    /** What the first-run guide leaves behind: first run done, today's weight record stored. */
    public static Preferences guideDone() {
        Preferences prefs = Preferences.getInstance(app());
        prefs.saveWeightForDate(prefs.getCurrentDate());
        return prefs;
    }

    /** Mounted external storage, emptied of the app folder's files (the folder outlives each test). */
    public static File storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "com.seltavio.drinkwater");
        for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete();
        return dir;
    }

    public static void clear(Class<?> owner, String field) {
        ReflectionHelpers.setStaticField(owner, field, null);
    }

    /** Waits up to 10 s for the next start of the service (started from any thread), skipping other starts. */
    public static Intent startedService(Context context, Class<?> service) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(service.getSimpleName() + " started", () -> {
            Intent next;
            while (found[0] == null && (next = shadowOf((Application) context).getNextStartedService()) != null) {
                if (service.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Runs, as the worker thread would, each start of the IntentService so far (and those they make);
     * other starts are dropped, all of them when service is null. Returns how many ran.
     */
    public static int runStarted(Context context, Class<? extends IntentService> service) throws Exception {
        int ran = 0;
        Intent next;
        while ((next = shadowOf((Application) context).getNextStartedService()) != null) {
            if (service != null && service.getName().equals(next.getComponent().getClassName())) {
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(service, next).create().get(), next);
                ran++;
            }
        }
        return ran;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (ShadowLooper.idleMainLooper(); !condition.getAsBoolean(); ShadowLooper.idleMainLooper()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits until the latest toast shows the string. */
    public static void awaitToast(Context context, int text) throws InterruptedException {
        await("toast " + context.getString(text),
                () -> context.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Rule: a system property that names, for one test, a new folder (where a stand-in keeps its files) or
     * a local server; after the test its threads end, and the old value comes back.
     */
    public static final class Property extends ExternalResource {
        private final String name;
        private final TemporaryFolder folders = new TemporaryFolder();
        private String old;
        private LocalServer server;

        public Property(String name) {
            this.name = name;
        }

        @Override
        protected void before() throws IOException {
            old = System.getProperty(name);
            folders.create();
        }

        public File folder() throws IOException {
            File dir = folders.newFolder();
            System.setProperty(name, dir.getPath());
            return dir;
        }

        public LocalServer server(String path) throws IOException {
            server = new LocalServer(0);
            System.setProperty(name, server.url(path));
            return server;
        }

        @Override
        protected void after() {
            joinWorkers();
            if (server != null) server.stop();
            if (old == null) System.clearProperty(name);
            else System.setProperty(name, old);
            folders.delete();
        }
    }
}
