/*
 * Syncs the body weight in both directions with Google Fit through FitnessConnector, from the Fit
 * settings screen. The test's own Fit client reads back what the app wrote and inserts scale
 * sessions as another app would. sync(true) pushes today's weight as a session. sync(false) reads
 * Fit, asks through an AlertDialog and stores the accepted weight. The waits poll until results
 * from the background work appear. The last test checks that after "always" is chosen no further
 * question is shown.
 */
package com.seltavio.drinkwaterpro.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.intake.FitnessConnector;
import com.seltavio.drinkwaterpro.settings.GoogleFitSettingActivity;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** B13: today's weight goes to Google Fit as a weight session, and a newer Fit weight comes back. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitWeightSyncTest {
    private Context context;
    private Preferences prefs;
    private Activity activity;
    private GoogleApiClient fitClient;
    /**
     * The timestamp of the last inserted scale weight, so the next one is strictly later.
     */
    private long stamp;

    @Before
    public void setUp() throws Exception {
        prefs = Fresh.guideDone();
        context = RuntimeEnvironment.getApplication();
        // The connector is a singleton, so it is released before each test to start without an
        // earlier connection.
        FitnessConnector.getInstance().release();
        activity = Robolectric.buildActivity(GoogleFitSettingActivity.class).setup().get();
        fitClient = new GoogleApiClient.Builder(context).addApi(Fitness.HISTORY_API).build();
        Fitness.ConfigApi.disableFit(fitClient);
    }

    private List<DataPoint> fitWeightsToday() {
        // Reads the points from local midnight of the current date through the next 86400000 ms
        // (24 hours).
        long midnight = DateFormatUtil.parseDate(prefs.getCurrentDate()).getTime();
        DataReadRequest request = new DataReadRequest.Builder().read(DataType.TYPE_WEIGHT)
                .setTimeRange(midnight, midnight + 86400000L, TimeUnit.MILLISECONDS).build();
        return Fitness.HistoryApi.readData(fitClient, request).await().getDataSet(DataType.TYPE_WEIGHT).getDataPoints();
    }

    /** Reads today's Fit weight; returns the question the app then asks. */
    private AlertDialog syncFromFit() throws InterruptedException {
        FitnessConnector.getInstance().connect(activity).sync(false);
        // The question comes from background work, so this polls until an AlertDialog is the
        // latest dialog.
        Fresh.await("sync question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A weight another app put into Google Fit just now. */
    private void weighOnScale(float kg) {
        // The stamp is at least 1 ms after both the last inserted weight and now, so each scale
        // weight is newer than anything before it, including the weight the app holds.
        long now = stamp = Math.max(stamp + 1, System.currentTimeMillis() + 1);
        DataSet set = DataSet.create(new DataSource.Builder().setDataType(DataType.TYPE_WEIGHT)
                .setType(DataSource.TYPE_RAW).build());
        // One data point, inside a session that starts and ends at the same instant.
        DataPoint point = set.createDataPoint().setTimestamp(now, TimeUnit.MILLISECONDS);
        point.getValue(Field.FIELD_WEIGHT).setFloat(kg);
        set.add(point);
        Fitness.SessionsApi.insertSession(fitClient, new SessionInsertRequest.Builder()
                .setSession(new Session.Builder().setName("scale").setStartTime(now, TimeUnit.MILLISECONDS)
                        .setEndTime(now, TimeUnit.MILLISECONDS).build())
                .addDataSet(set).build());
    }

    @Test
    public void weightGoesToFitAndNewerFitWeightComesBack() throws Exception {
        double local = prefs.getWeightForDate(prefs.getCurrentDate()).getWeight();
        FitnessConnector.getInstance().connect(activity).sync(true);
        // Waits until exactly one weight point for today exists in Fit.
        Fresh.await("weight session in Fit", () -> fitWeightsToday().size() == 1);
        // The value in Fit is the locally stored weight, to within 0.01 kg.
        assertEquals(local, fitWeightsToday().get(0).getValue(Field.FIELD_WEIGHT).asFloat(), 0.01);

        weighOnScale(72.5f);
        AlertDialog ask = syncFromFit();
        String msg = ((TextView) ask.findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg, msg.contains("72.5"));
        // The positive button accepts the Fit weight as the local one.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitWeight(72.5);
    }

    private void awaitWeight(double kg) throws InterruptedException {
        Fresh.await("local weight " + kg, () -> Math.abs(prefs.getWeightForDate(prefs.getCurrentDate()).getWeight() - kg) < 0.01);
    }

    @Test
    public void alwaysTakesLaterFitWeightsWithoutAsking() throws Exception {
        weighOnScale(72.5f);
        // The neutral button is the "always" choice; it also stores 72.5.
        syncFromFit().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        awaitWeight(72.5);
        // The number of dialogs shown so far, compared after the next sync.
        int asked = ShadowDialog.getShownDialogs().size();
        weighOnScale(74f);
        FitnessConnector.getInstance().connect(activity).sync(false);
        awaitWeight(74);
        // The 74 kg weight was taken without any new dialog.
        assertEquals(asked, ShadowDialog.getShownDialogs().size());
    }
}
