/*
 * Holds either one song or one artist, with fields that hold song or artist values depending on
 * the row. Static helpers open SQLite through Sql.conn, join song with artist, and turn each row
 * into an object with cursorToObj, which tells songs from artists by the url column. Methods that
 * return objects or lists close the cursor and database themselves and return null or an empty
 * list on any error. The two cursor methods close only the database and hand back an open cursor
 * that the caller must close. sendRating and sendRatingArtist read a stored "id;value" preference
 * and pass it to StatisticsTask.
 */
package com.quabeza.radio.logica;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quabeza.radio.task.StatisticsTask;
import com.quabeza.radio.utilidades.Sql;
import com.quabeza.radio.utilidades.Utilidades;

import java.util.ArrayList;

public class Song {
	public long idSong=0;
	public long idArtist=0;
	public String url="";
	public String nomArtist="";
	/**
	 * Stays null until getNomArtistSimple fills it.
	 */
	public String nomArtistSimple;
	public String nomSong="";
	public int numSongs=0;
	public int rating=0;
	public int numRating;
	public int played=0;
	
	public Song(){}

	public String toString() {
		return nomSong;
	}

	/**
	 * idArtist 0 lists every song; random keeps one random row. For example getSongs(c, 5, false)
	 * appends " and a.idArtist=5 order by _id". Rows whose parsed idSong is 0 are not added.
	 */
	public static ArrayList<Song> getSongs(Context c, long idArtist, boolean random) {
		ArrayList<Song> arrSong = new ArrayList<Song>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = Sql.conn(c);
			String sql ="SELECT s.idSong _id,a.idArtist,url,nomSong,nomArtist,played,s.rating,s.numRating FROM song s, artist a where s.idArtist=a.idArtist";
			if(idArtist!=0)
				sql+=" and a.idArtist="+idArtist;
			if(random)
				sql+=" ORDER BY RANDOM() LIMIT 1";
			else
				sql+=" order by _id";
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Song song = cursorToObj(cursor );
				if (song.idSong !=0)
					arrSong.add(song);
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
		}
		catch (Exception e) {
			Log.e("Song",e.toString());
		}
		finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return arrSong;
	}

	/**
	 * A random song is chosen only when random is true and idSong is 0. Any other call filters on
	 * _id, so getSong(c, 0, false) matches only a song whose id is 0. The loop keeps the last row
	 * read, and null is returned when nothing matches or the query fails.
	 */
	public static Song getSong(Context c, long idSong, boolean random) {
		Song song = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = Sql.conn(c);
			String sql ="SELECT s.idSong _id,a.idArtist,url,nomSong,nomArtist,played,s.rating,s.numRating FROM song s, artist a where s.idArtist=a.idArtist";
			if (random && idSong==0)
				sql+=" ORDER BY RANDOM() LIMIT 1";
			else{
				sql+=" and _id="+idSong;
				sql+=" order by _id";
			}
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				song = cursorToObj(cursor );
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
		}
		catch (Exception e) {
			Log.e("Song",e.toString());
		}
		finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return song;
	}
	
	/**
	 * Uses this object's idArtist and idSong. It returns the song by the same artist with the
	 * smallest id above the current one; for idSong 12 that is the first match with _id > 12. It
	 * returns null after the artist's last song.
	 */
	public Song getNextSong(Context c) {
		Song song = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = Sql.conn(c);
			String sql ="SELECT s.idSong _id,a.idArtist,url,nomSong,nomArtist,played,s.rating,s.numRating FROM song s, artist a where s.idArtist=a.idArtist";
			sql+=" and a.idArtist="+idArtist+" and _id>"+idSong;
			sql+=" order by _id limit 1";			
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				song = cursorToObj(cursor );
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
		}
		catch (Exception e) {
			Log.e("Song",e.toString());
		}
		finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		if(song!=null)
			if(idSong==song.idSong)
				song=null;
		
		return song;
	}
	
	/**
	 * Gives one row per artist, with its song count in "num" and constant '' columns for url and
	 * the other song fields. The empty url makes cursorToObj read each row as an artist.
	 */
	public static ArrayList<Song> getArtists(Context c) {
		ArrayList<Song> arrArtist = new ArrayList<Song>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = Sql.conn(c);
			String sql ="SELECT count(s.idArtist) num,'' idSong,'' url ,'' nomSong, a.idArtist _id,a.nomArtist,'' played,'' rating,a.numRating FROM artist a,song s where _id=s.idArtist group by s.idArtist";
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Song artist = cursorToObj(cursor );
				arrArtist.add(artist);
				cursor.moveToNext();
			}
		}
		catch (Exception e) {
			Log.e("Song",e.toString());
		}
		finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return arrArtist;
	}
	public static Song getArtist(Context c, long id) {
		Song song = null;
		// Returns null without opening the database.
		if(id==0)
			return song;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = Sql.conn(c);
			String sql ="SELECT count(s.idArtist) num,'' idSong,'' url ,'' nomSong, a.idArtist _id,a.nomArtist,'' played, a.rating rating,a.numRating FROM artist a,song s where _id=s.idArtist and _id="+id+" group by s.idArtist";
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				 song = cursorToObj(cursor );
				cursor.moveToNext();
			}
		}
		catch (Exception e) {
			Log.e("Song",e.toString());
		}
		finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return song;
	}
	/**
	 * Groups artists by name. played is the sum of that artist's song plays, taken from a
	 * subquery. moveToFirst runs the query before the database handle is closed. The returned
	 * cursor stays open for the caller and is null if the query fails.
	 */
	public static Cursor getArtistCursor(Context c) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = Sql.conn(c);
			String sql = "SELECT count(s.idArtist) num,'' idSong,'' url ,'' nomSong, a.idArtist _id,a.nomArtist,(select sum(s.played) from song s where s.idArtist=a.idArtist) played,a.rating rating,a.numRating FROM artist a,song s "
					+ " where _id=s.idArtist group by a.nomArtist";
			
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			db.close();
		}
		catch (Exception e) {
			Log.e("Song",e.toString());
		}
		return cursor;
	}
	/**
	 * Lists every song when idArtist is 0, otherwise only that artist's songs, highest play count
	 * first. The caller must close the cursor, which is null on failure.
	 */
	public static Cursor getSongsArtistCursor(Context c, long idArtist) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = Sql.conn(c);
			String sql = "SELECT s.idSong _id,a.idArtist,url,nomSong,nomArtist,played,s.rating,s.numRating FROM song s, artist a where s.idArtist=a.idArtist";
			if (idArtist != 0)
				sql += " and a.idArtist=" + idArtist;
			sql+=" ORDER BY played desc";
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			db.close();
		}
		catch (Exception e) {
			Log.e("Song",e.toString());
		}
		return cursor;
	}

	/**
	 * Reads only the cursor's current row and never moves the cursor. A non-empty url marks a song
	 * row, where _id is the song id. Artist rows put the artist name in nomSong.
	 */
	public static Song cursorToObj(Cursor c) {
		Song song = new Song();
		song.url = c.getString(c.getColumnIndex("url"));
		if (song.url.length() > 0) {
			song.idSong = c.getLong(c.getColumnIndex("_id"));
			song.idArtist = c.getLong(c.getColumnIndex("idArtist"));
			song.nomSong = c.getString(c.getColumnIndex("nomSong"));
		}
		else {
			// artist row: _id holds the artist id and "num" the song count
			song.idSong = c.getLong(c.getColumnIndex("idSong"));
			song.idArtist = c.getLong(c.getColumnIndex("_id"));
			song.nomSong = c.getString(c.getColumnIndex("nomArtist"));
			song.numSongs = c.getInt(c.getColumnIndex("num"));				
		}
		// Read for both kinds of row; every query in this class returns played, rating, nomArtist
		// and numRating.
		song.played = c.getInt(c.getColumnIndex("played"));
		song.rating = c.getInt(c.getColumnIndex("rating"));
		song.nomArtist = c.getString(c.getColumnIndex("nomArtist"));
		song.numRating = c.getInt(c.getColumnIndex("numRating"));
		return song;
	}
	/**
	 * Also stores the lowercased name in nomArtistSimple as a side effect.
	 */
	public String getNomArtistSimple(){
		nomArtistSimple=nomArtist.toLowerCase();
		return nomArtistSimple;
	}
	/**
	 * For example, "Rock 'n' Roll" becomes "rock 'n' roll", then "rock+'n'+roll", then
	 * "rock+n+roll".
	 */
	public static String getNomArtistSearch(String string) {
		return string.toLowerCase().replace(" ", "+").replace("'", "");
	}
	/**
	 * The "rate" preference must look like "42;3.5", which gives idSong 42 and rate 3.5: longer
	 * than 3 characters, containing ';' and no ':'. While a StatisticsTask is running nothing is
	 * sent, and the value is kept for a later call. A value in any other form is replaced with an
	 * empty string through setPreference, so it is not parsed again.
	 */
	public static void sendRating(Context c){
		String rating=Utilidades.getPreference(c, "rate", true);
		if(!rating.equals("") && rating.length() > 3 && rating.contains(";")&& !rating.contains(":")) {
			long idSong = Long.parseLong(rating.split(";")[0]);
			double rate = Double.parseDouble(rating.split(";")[1]);
			if (!StatisticsTask.running) {
				new StatisticsTask(c, idSong, rate).ejecutar();
			}
		}
		else{
			Utilidades.setPreference(c, "", "rate");
		}
	}
	/**
	 * Same parsing as sendRating, but the value comes from the "rateArtist" preference and
	 * StatisticsTask gets the extra true flag.
	 */
	public static void sendRatingArtist(Context c){
		String rating=Utilidades.getPreference(c, "rateArtist", true);
		if(!rating.equals("") && rating.length() > 3 && rating.contains(";") && !rating.contains(":")) {
			long idSong = Long.parseLong(rating.split(";")[0]);
			double rate = Double.parseDouble(rating.split(";")[1]);
			if (!StatisticsTask.running) {
				new StatisticsTask(c, idSong, rate, true).ejecutar();
			}
		}
		else{
			Utilidades.setPreference(c, "", "rateArtist");
		}
			
	}
}
