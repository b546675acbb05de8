/*
 * Checks the database upgrade from version 2 to 3. A numeric image value in drinkwaterinfo is
 * rewritten to a cup name, and a value that is already a name is left as it is.
 */
package com.seltavio.drinkwaterpro.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrinkWaterDbHelperTest {

    @Test
    public void upgradeToVersion3ReplacesOldImageIdsWithNames() {
        DrinkWaterDbHelper helper = new DrinkWaterDbHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues();
        // This numeric image value is one the upgrade must replace; the test expects cup3 in its
        // place.
        row.put("image", "2130837546");
        db.insert("drinkwaterinfo", null, row);
        row.put("image", "cup8");
        db.insert("drinkwaterinfo", null, row);

        // onUpgrade is called directly on the open database, with old version 2, so the step to
        // version 3 runs over the rows just inserted.
        helper.onUpgrade(db, 2, 3);

        // Ordering by _id returns the rows in insertion order, so the numeric row is read first.
        Cursor c = db.rawQuery("SELECT image FROM drinkwaterinfo ORDER BY _id", null);
        c.moveToFirst();
        assertEquals("cup3", c.getString(0));
        c.moveToNext();
        assertEquals("cup8", c.getString(0));
        c.close();
    }
}
