/*
 * Creates and upgrades the SQLite database of cup presets, a single table holding each cup's water
 * amount, unit and image name as text. onCreate seeds eight rows. onUpgrade rewrites the image
 * column by row id, so existing installs end up with the same id-to-image pairing the seed rows
 * now have: id 1 with cup8, down to id 8 with cup1.
 */
package com.seltavio.drinkwaterpro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CupTypeDbHelper extends SQLiteOpenHelper
{
	private static String databaseName = "cupTypeDB";
	private static int version = 5; // 数据库版本

	private final String tableName = "cuptype";
	private final String idColumn = "_id";
	private final String yieldColumn = "wateryield";
	private final String unitColumn = "unit";
	private final String imageColumn = "image";

	public CupTypeDbHelper(Context context)
	{
		super(context, databaseName, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The _id column uses AUTOINCREMENT, so on a fresh table the eight inserts below receive
		// ids 1 to 8 in order, and onUpgrade's id-based updates rely on that ordering.
		db.execSQL("CREATE TABLE " + tableName + "(" +
				idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				yieldColumn + " TEXT, " +
				unitColumn + " TEXT, " +
				imageColumn + " TEXT)");
		db.execSQL("insert into " + tableName + "(" + yieldColumn + "," + unitColumn + "," + imageColumn +
				") values('150','ML','cup8')");
		db.execSQL("insert into " + tableName + "(" + yieldColumn + "," + unitColumn + "," + imageColumn +
				") values('100','ML','cup7')");
		db.execSQL("insert into " + tableName + "(" + yieldColumn + "," + unitColumn + "," + imageColumn +
				") values('500','ML','cup6')");
		db.execSQL("insert into " + tableName + "(" + yieldColumn + "," + unitColumn + "," + imageColumn +
				") values('800','ML','cup5')");
		db.execSQL("insert into " + tableName + "(" + yieldColumn + "," + unitColumn + "," + imageColumn +
				") values('700','ML','cup4')");
		db.execSQL("insert into " + tableName + "(" + yieldColumn + "," + unitColumn + "," + imageColumn +
				") values('600','ML','cup3')");
		db.execSQL("insert into " + tableName + "(" + yieldColumn + "," + unitColumn + "," + imageColumn +
				") values('400','ML','cup2')");
		db.execSQL("insert into " + tableName + "(" + yieldColumn + "," + unitColumn + "," + imageColumn +
				") values('300','ML','cup1')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ContentValues values = new ContentValues();
        // Runs only when the target version equals the current constant 5, and any other target
        // leaves the rows untouched. The single ContentValues is reused, each put replacing the
        // previous image value, and an id missing from the table simply matches no row.
        if( newVersion == version){
            values.put("image","cup1");
            db.update(tableName,values,"_id= ?",new String[] { "8" });
            values.put("image","cup2");
            db.update(tableName,values,"_id= ?",new String[] { "7" });
            values.put("image","cup3");
            db.update(tableName,values,"_id= ?",new String[] { "6" });
            values.put("image","cup4");
            db.update(tableName,values,"_id= ?",new String[] { "5" });
            values.put("image","cup5");
            db.update(tableName,values,"_id= ?",new String[] { "4" });
            values.put("image","cup6");
            db.update(tableName,values,"_id= ?",new String[] { "3" });
            values.put("image","cup7");
            db.update(tableName,values,"_id= ?",new String[] { "2" });
            values.put("image","cup8");
            db.update(tableName,values,"_id= ?",new String[] { "1" });
        }
	}

	@Override
	public void close() {
		// Closes the handle returned by getWritableDatabase instead of delegating to the
		// superclass close.
		getWritableDatabase().close();
	}

}
