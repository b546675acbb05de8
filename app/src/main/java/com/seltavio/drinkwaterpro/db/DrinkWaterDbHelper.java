/*
 * Creates and upgrades the SQLite database of drink log entries: one drinkwaterinfo table whose
 * fields are all text apart from the integer cuptype. Upgrading to version 3 rewrites image values
 * in place instead of rebuilding the table, so logged entries survive the upgrade.
 */
package com.seltavio.drinkwaterpro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DrinkWaterDbHelper extends SQLiteOpenHelper {

	public DrinkWaterDbHelper(Context context)
	{
		super(context, "drinkwaterinfoDB", null, 3); // 设置数据库版本
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sql = "CREATE TABLE drinkwaterinfo"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, time TEXT, unit TEXT, image TEXT, wateryield TEXT, water TEXT, finish TEXT, cuptype INT)";

		// 执行DDL，创建数据库表
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// One ContentValues is reused for all eight updates, and each put overwrites the image
		// key. Each update touches only rows whose image equals that exact string, so rows already
		// holding a name stay as they are, and an upgrade to any other version changes nothing.
		ContentValues values = new ContentValues();

		// Older rows stored raw drawable resource ids; replace them with image names
		if( newVersion == 3){
			values.put("image","cup1");
			db.update("drinkwaterinfo",values,"image= ?",new String[] { "2130837544" });
			values.put("image","cup2");
			db.update("drinkwaterinfo",values,"image= ?",new String[] { "2130837545" });
			values.put("image","cup3");
			db.update("drinkwaterinfo",values,"image= ?",new String[] { "2130837546" });
			values.put("image","cup4");
			db.update("drinkwaterinfo",values,"image= ?",new String[] { "2130837547" });
			values.put("image","cup5");
			db.update("drinkwaterinfo",values,"image= ?",new String[] { "2130837548" });
			values.put("image","cup6");
			db.update("drinkwaterinfo",values,"image= ?",new String[] { "2130837549" });
			values.put("image","cup7");
			db.update("drinkwaterinfo",values,"image= ?",new String[] { "2130837550" });
			values.put("image","cup8");
			db.update("drinkwaterinfo",values,"image= ?",new String[] { "2130837551" });
		}
	}

	@Override
	public void close() {
		getWritableDatabase().close();
	}
}
