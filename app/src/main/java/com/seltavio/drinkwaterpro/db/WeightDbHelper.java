/*
 * Creates the SQLite database of weight records, each with date, weight, unit and water amount
 * stored as text.
 */
package com.seltavio.drinkwaterpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WeightDbHelper extends SQLiteOpenHelper {

    public WeightDbHelper(Context context) {
        super(context, "weightDB", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE weight"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, weight TEXT, unit TEXT, wateryield TEXT)";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade discards every stored weight record, because the table is dropped and
        // recreated empty.
        db.execSQL("DROP TABLE IF EXISTS weight");
        onCreate(db);
    }

}
