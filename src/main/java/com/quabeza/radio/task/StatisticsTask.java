/*
 * Posts one form to the statistics address on a pool thread: song alone for a play, song and rate
 * for a song vote, artist and rate for an artist vote. The static running flag is true from
 * onPreExecute until onPostExecute, and callers read it to see a send in flight. Only a trimmed
 * reply of exactly "1" is success; any other reply or exception leaves the stored vote in place.
 */
package com.quabeza.radio.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quabeza.radio.utilidades.Datos;
import com.quabeza.radio.utilidades.Utilidades;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends one play of a song, or the user's rating of a song or an artist; an accepted rating
 * clears its preference ("rate" or "rateArtist"), so each vote is sent once.
 */
public class StatisticsTask extends AsyncTask<Void, String, Boolean> {
	public static boolean running = false;
	private Context c;
	private List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	/**
	 * Null for a play, so success clears no preference.
	 */
	private String preference;

	public StatisticsTask(Context c, long idSong) {
		this.c = c;
		nameValuePairs.add(new BasicNameValuePair("song", idSong + ""));
	}

	public StatisticsTask(Context c, long idSong, double rate) {
		this(c, idSong);
		// Double text form, so 3 is sent as "3.0".
		nameValuePairs.add(new BasicNameValuePair("rate", rate + ""));
		preference = "rate";
	}

	public StatisticsTask(Context c, long idArtist, double rate, boolean artist) {
		this.c = c;
		nameValuePairs.add(new BasicNameValuePair("artist", idArtist + ""));
		nameValuePairs.add(new BasicNameValuePair("rate", rate + ""));
		preference = "rateArtist";
	}

	@Override
	protected void onPreExecute() {
		running = true;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			HttpClient httpclient = Utilidades.getHttpClient();
			HttpPost httppost = new HttpPost(Datos.URL_STATISTICS);
			httppost.setParams(Utilidades.getHttpParameters());
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			// Trimmed so a trailing newline still compares equal to "1".
			String result = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			Log.w("StatisticsTaskResponse", result);
			return result.equals("1");
		} catch (Exception e) {
			Log.e("StatisticsTask", e.toString());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean RESULT) {
		running = false;
		if (RESULT && preference != null) {
			Utilidades.setPreference(c, "", preference);
		}
	}

	@SuppressLint("NewApi")
	public void ejecutar() {
		// From Honeycomb on, plain execute runs tasks one at a time, so the pool executor lets
		// this send overlap other tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			execute();
		}
	}
}
