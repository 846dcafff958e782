/*
 * Keeps one settings row (mainUrl, version) in the app database radio.sqlite. createDB must run
 * first: it creates the table, inserts a default row when none exists and stores the Context that
 * later conn(null) calls depend on. Each getter opens the database, reads from it and closes it in
 * finally.
 */
package com.quabeza.radio.utilidades;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class Sql
{
	
	private static Context CTX = null;
	
	/**
	 * Walks every row and keeps the value of the last one. On an empty table, or on any read or
	 * parse error, it logs and returns 0.
	 */
	public static long getVersion()
	{
		Cursor c = null;
		long v = 0;
		SQLiteDatabase db=null;
		try
		{
			 db = conn(null);
			 c = db.rawQuery("select version from datos",null);
			 c.moveToFirst();
			do                                                                      
			{
				v = Long.parseLong(c.getString(c.getColumnIndex("version")));
			}
			while (c.moveToNext());
		} 
		catch (Exception e)
		{
			android.util.Log.e("getVersion", e.toString());
			return v;
		}finally {

			if(c!=null)
				c.close();

			if(db!=null)
				db.close();
		}
		return v;
	}
	/**
	 * Same pattern as getVersion, giving "" when nothing can be read.
	 */
	public static String getMainUrl()
	{
		Cursor c = null;
		String v = "";
		SQLiteDatabase db=null;
		try
		{
			 db = conn(null);
			 c = db.rawQuery("select mainUrl from datos",null);
			 c.moveToFirst();
			do                                                                      
			{
				v = c.getString(c.getColumnIndex("mainUrl"));
			}
			while (c.moveToNext());
		} 
		catch (Exception e)
		{
			android.util.Log.e("getVersion", e.toString());
			return v;
		}finally {

			if(c!=null)
				c.close();

			if(db!=null)
				db.close();
		}
		return v;
	}
	/**
	 * A non-null context replaces the stored one. With null, the last stored Context is used, so a
	 * null call before any context has been given fails.
	 */
	public static SQLiteDatabase conn(Context context)
	{
		if (context != null)
			CTX = context;
		return SQLiteDatabase.openOrCreateDatabase(CTX.getDatabasePath("radio.sqlite"), null);
	}
	
	public static void createDB(Context context)
	{
		 try
		{
			File db = context.getDatabasePath("radio.sqlite");
			db.getParentFile().mkdirs();
			SQLiteDatabase db1 = context.openOrCreateDatabase("radio.sqlite", Context.MODE_PRIVATE, null);
			String datos = "CREATE TABLE IF NOT EXISTS  'datos' ('mainUrl' TEXT, 'version' TEXT DEFAULT 0)";
			db1.execSQL(datos);
			if (checkVersion(context))
			{
				String sqlNewVersion = "insert into datos values('','0')";
				db1.execSQL(sqlNewVersion);
			}
			db1.close();
			CTX=context;
		}
		 catch (Exception e)
		{
			e.printStackTrace();		
		}
	}
	

	/**
	 * True when the table holds no rows, which is the only case in which createDB adds its default
	 * row.
	 */
	private static boolean checkVersion(Context ctx)
	{
		String sql = "select * from datos";
		SQLiteDatabase db = conn(ctx);
		Cursor c = db.rawQuery(sql, null);
		int res = c.getCount();
		c.close();
		db.close();
		return res <= 0;
	}
}
