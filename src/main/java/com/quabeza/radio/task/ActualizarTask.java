/*
 * Asks an update server for a status code and, when the code calls for it, downloads a zipped copy
 * of the local SQLite database and swaps it in. doInBackground drives the work: it calls
 * actualizar for the code, then descargarBaseDatos for code 5, then postExecute, still on the
 * worker thread. postExecute removes the temporary zip and sends two broadcasts. The fields codigo
 * and msg carry state from the worker thread to onPostExecute. That method shows a toast only when
 * msg was set.
 */
package com.quabeza.radio.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.quabeza.radio.R;
import com.quabeza.radio.utilidades.Datos;
import com.quabeza.radio.utilidades.Descomprimir;
import com.quabeza.radio.utilidades.Sql;
import com.quabeza.radio.utilidades.Utilidades;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ActualizarTask extends AsyncTask<Void, Integer, Boolean> {
	// codes returned by the update server
	private static final int ACTUALIZAR_BD = 5;
	private static final int NO_UPDATE = 6;
	private static final int ERROR = 9;

	public ActualizarTask(Activity a) {
		// Sets the shared static action name that sendBB later broadcasts. A task must be
		// constructed before any broadcast uses this name.
		Datos.BBActualizar = Datos.packageN + ".ActualizarTask";
		activity = a;
	}

	/**
	 * Only the ERROR branch fills this. Every other outcome ends without a toast.
	 */
	private String msg = "";
	/**
	 * Stays -1 when offline or when the reply is not a number. -1 matches no case, so RESULT
	 * remains false.
	 */
	private int codigo = -1;

	private Activity activity;

	@Override
	protected void onPreExecute() {
	}

	/**
	 * Runs inside doInBackground, not on the UI thread. It returns false in every case, so
	 * onPostExecute always receives false, whatever the outcome.
	 */
	private boolean postExecute(boolean RESULT) {
		try {
			switch (codigo) {
			case ACTUALIZAR_BD:
				if (RESULT) {
					// Rebuilds the same path that descargarBaseDatos wrote to. The two must match
					// or the zip is left behind.
					String rutabasedatos = activity.getDatabasePath("radio.sqlite").getParent() + "/";
					String rutafichzip = rutabasedatos + "radio_temp.zip";
					File db_zip = new File(rutafichzip);
					if (db_zip.exists()) {
						db_zip.delete();
					}
					sendBB();
				}
				break;
			}
			if (NO_UPDATE != codigo) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean RESULT) {
		if (msg.length() > 0)
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	private void sendBB() {
		Intent bufferIntent = new Intent(Datos.BBActualizar);
		activity.sendBroadcast(bufferIntent);
		Intent intent = new Intent(Datos.BBArtistDetail);
		activity.sendBroadcast(intent);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean RESULT = false;

		try {
			// Runs before the connection check, so it happens even when the device is offline.
			Sql.createDB(activity);

			// When offline, nothing is fetched: codigo stays -1 and the task ends silently.
			if (Utilidades.isConnected(activity)) {
				codigo = actualizar();

				Log.i("CODIGO", "" + codigo);
				switch (codigo) {
				case ACTUALIZAR_BD:
					Log.i("CODIG", "ACTUALIZAR_BD");
					RESULT = descargarBaseDatos();
					break;
				case NO_UPDATE:
					RESULT = true;
					break;
				case ERROR:
					RESULT = false;
					msg = activity.getString(R.string.update_app);
					break;
				}
			}
			if (RESULT) {
				switch (codigo) {
				case ACTUALIZAR_BD:
					break;
				}
			}
		} catch (Exception e) {
			Log.e("ActualizarTaskError", e.toString());
		}
		return postExecute(RESULT);
	}

	private void downloadPics() {
		new SearchImagesTask(activity, true).ejecutar();
	}

	private int actualizar() {
		int result = -1;
		InputStream is = null;

		try {
			// The version read from the local database is sent as the "version" form field.
			long v = Sql.getVersion();
			DefaultHttpClient httpclient = Utilidades.getHttpClient();
			Log.v("Datos.URL_ACTUALIZAR", Datos.URL_ACTUALIZAR);
			HttpPost httppost = new HttpPost(Datos.URL_ACTUALIZAR);
			httppost.setParams(Utilidades.getHttpParameters());

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("version", v + ""));
			nameValuePairs.add(new BasicNameValuePair("pais_idioma", Utilidades.getPaisIdioma()));
			nameValuePairs.add(new BasicNameValuePair("model", Utilidades.getModel()));
			nameValuePairs.add(new BasicNameValuePair("android", Utilidades.getAndroidV()));
			nameValuePairs.add(new BasicNameValuePair("app", Utilidades.getVAPP(activity)));
			// Dots are removed, so "1.4.2" is sent as "142".
			nameValuePairs.add(new BasicNameValuePair("vapp", Utilidades.getVersionAPP(activity).replace(".", "")));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			response.setParams(Utilidades.getHttpParameters());
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			Log.e("ActualizarTask_HTTP", e.toString());
			return -1;
		}

		// convert response to string
		String result_string = "";
		try {
			// Lines are joined with no separator, so a body of "5\n" becomes "5".
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();

			result_string = sb.toString();
		} catch (Exception e) {
			Log.e("ActualizarTask_READER", e.toString());
			return -1;
		}
		Log.w("Actualizar", result_string);
		try {
			// A body such as "OK", or " 5" with a leading space, throws here and leaves result at
			// -1.
			result = Integer.parseInt(result_string);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public boolean descargarBaseDatos() {
		boolean result = false;

		try {
			System.out.println("Entrando en descargarBaseDatos");
			String db_name = "radio.sqlite";
			// The archive address is URL_SQLITE followed by "radio.sqlite.zip".
			URL u = new URL(Datos.URL_SQLITE + db_name + ".zip");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.connect();

			String rutabasedatos = activity.getDatabasePath("radio.sqlite").getParent() + "/";
			String rutafichzip = rutabasedatos + "radio_temp.zip";
			// The zip is written next to the live database file.
			FileOutputStream f = new FileOutputStream(new File(rutafichzip));

			InputStream in = c.getInputStream();

			byte[] buffer = new byte[1024];
			int len1 = 0;
			// read returns -1 at end of stream, which ends the copy loop.
			while ((len1 = in.read(buffer)) > 0) {
				f.write(buffer, 0, len1);
			}
			f.close();
			in.close();
			c.disconnect();

			// descomprimo el zip
			new Descomprimir(rutafichzip, rutabasedatos, "radio_temp").unzip();

			// renombro el nombre de la bd
			File archivo = new File(rutabasedatos + "/radio_temp");
			// rutabasedatos already ends in "/", so this path holds "//", which File collapses.
			// The outcome of renameTo does not change the true returned below.
			archivo.renameTo(new File(rutabasedatos + "/radio.sqlite"));

			Log.d("descargarBaseDatos", "Descarga correcta de la base de datos");

			return true;
		} catch (Exception e) {
			Log.e("DescargarBD", "Error converting result " + e.toString());
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	@SuppressLint("NewApi")
	public void ejecutar() {
		// From API 11 the thread pool lets this task run alongside other tasks; earlier versions
		// use execute.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			execute();
		}
	}
}
