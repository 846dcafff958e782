/*
 * Posts a song id to the ratings endpoint and reads back a "plays;rating" string. On success it
 * parses both values, stores them in the static TabsPager fields, and broadcasts them under
 * Datos.BBRating. request runs on the worker thread and keeps the body in response. onPostExecute
 * reads that field after the worker finishes.
 */
package com.quabeza.radio.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.quabeza.radio.TabsPager;
import com.quabeza.radio.utilidades.Datos;
import com.quabeza.radio.utilidades.Utilidades;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class RatingsTaskD extends AsyncTask<Void, String, Boolean> {
	public static final String BB = "classicalradio.ActualizarTask";
	private Context c;
	private long id;
	private String response;

	public RatingsTaskD(Context c, long id, boolean noAction) {
		this.c = c;
		this.id = id;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Boolean RESULT) {
		try {
			if (RESULT) {
				// For "120;4.5", plays is 120 and rating is 4.5. Both values are parsed before any
				// assignment, so a bad number leaves the statics unchanged and sends no broadcast.
				int plays = Integer.parseInt(response.split(";")[0]);
				double rating = Double.parseDouble(response.split(";")[1]);

				Intent intent = new Intent(Datos.BBRating);
				// The statics are set before the broadcast, so a receiver that reads TabsPager
				// already sees the new values.
				TabsPager.plays = plays;
				TabsPager.rating = rating;
				intent.putExtra("plays", plays);
				intent.putExtra("rating", rating);

				c.sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		response = request();
		// "-1" is the failure marker from request, and a reply without ";" could not be split.
		// Either one skips onPostExecute's parsing.
		return !response.equals("-1") && response.contains(";");
	}

	private String request() {
		InputStream is = null;
		try {
			HttpClient httpclient = Utilidades.getHttpClient();
			Log.v("Datos.Statics", Datos.URL_RATINGS);
			HttpPost httppost = new HttpPost(Datos.URL_RATINGS);
			httppost.setParams(Utilidades.getHttpParameters());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The only form field is "song", holding the id as decimal text.
			nameValuePairs.add(new BasicNameValuePair("song", this.id + ""));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			response.setParams(Utilidades.getHttpParameters());
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			Log.e("RatingsTask", e.toString());
			return "-1";
		}

		// convert response to string
		String result = "";
		try {
			// Lines are joined without separators, the same way as in the other tasks.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();

			result = sb.toString();
		} catch (Exception e) {
			Log.e("RatingsTask", e.toString());
			return "-1";
		}
		Log.w("RatingsTaskResponse", result);
		return result;
	}

	@SuppressLint("NewApi")
	public void ejecutar() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			execute();
		}
	}
}
