package com.seltavio.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.seltavio.drinkwaterpro.util.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Test support: process-wide singletons made anew per test, started services, waits on the code's own threads. */
public final class Fresh {

    /** This test's application, first run done; Preferences, TrackerLog and local broadcasts bound to it. */
    public static Context app() throws Exception {
        // Threads the code started in earlier tests (named Thread-n) must not run into this one.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-") && t != Thread.currentThread()) t.join(10000);
        }
        clear(Preferences.class, "sInstance");
        clear(TrackerLog.class, "instance");
        // Else receivers of screens from earlier tests still hear this test's local broadcasts.
        clear(LocalBroadcastManager.class, "mInstance");
        Context context = RuntimeEnvironment.getApplication();
        Preferences.getInstance(context).setFirstBoot(false);
        return context;
    }

    /** Mounted external storage, emptied of the app folder's files (the folder outlives each test). */
    public static File storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "com.seltavio.drinkwater");
        for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete();
        return dir;
    }

    public static void clear(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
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
}
