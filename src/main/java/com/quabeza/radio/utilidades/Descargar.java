package com.quabeza.radio.utilidades;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a picture in the background into the files dir under name, then shows it in the
 * ImageView, or the holder drawable when the download fails. With no ImageView it only saves.
 */
public class Descargar extends AsyncTask<Void, Void, Boolean> {
	private String url;
	private ImageView iv;
	private int holder;
	private File file;

	public Descargar(Context c, String url, ImageView iv, int holder, String name) {
		this.url = url;
		this.iv = iv;
		this.holder = holder;
		this.file = new File(c.getFilesDir(), name);
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		InputStream in;
		try {
			in = new URL(url).openStream();
		} catch (Exception e) {
			// nothing was written, so a picture already saved under the name stays
			Log.e("Descargar", url + " " + e);
			return false;
		}
		try (InputStream from = in; OutputStream out = new FileOutputStream(file)) {
			Descomprimir.copy(from, out);
			return true;
		} catch (Exception e) {
			Log.e("Descargar", url + " " + e);
			file.delete();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean RESULT) {
		if (iv == null) {
			return;
		}
		if (RESULT) {
			iv.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		} else {
			iv.setImageResource(holder);
		}
	}
}
