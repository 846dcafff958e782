/*
 * Finds a cover image address for an artist name by scraping an image search results page, then
 * names the file after the artist and hands it to Descargar. Single mode looks up one filter for
 * one ImageView and holder. Bulk mode walks every artist returned by Song.getArtists.
 * doInBackground fills urls with the found addresses, and onPostExecute uses the same indexes to
 * pick names. A file already in the app's files directory counts as found, so no search is made.
 * The static picExists lets other code look up a saved image by name.
 */
package com.quabeza.radio.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.quabeza.radio.logica.Song;
import com.quabeza.radio.utilidades.Datos;
import com.quabeza.radio.utilidades.Descargar;
import com.quabeza.radio.utilidades.Utilidades;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("DefaultLocale")
public class SearchImagesTask extends AsyncTask<Void, Integer, Boolean> {
	public final static String PNG_EXTENSION = "png";
	public final static String JPG_EXTENSION = "jpg";
	public final static String PNG_EXTENSION_DOT = "." + PNG_EXTENSION;
	public final static String JPG_EXTENSION_DOT = "." + JPG_EXTENSION;
	/**
	 * Rises in onPreExecute and falls in onPostExecute, never below zero. Both methods run on the
	 * UI thread, so it counts tasks in flight.
	 */
	public static int threads = 0;
	private String filter;

	private String url;
	private String[] urls;
	private ImageView iv;
	private int holder;
	private Context c;
	/**
	 * Loaded on the UI thread before doInBackground starts. Its indexes line up with urls.
	 */
	private ArrayList<Song> arrArtist;
	private boolean download = false;

	public SearchImagesTask(Context c, String filter, ImageView iv, int holder) {
		this.c = c;
		this.iv = iv;
		this.holder = holder;
		this.filter = filter;
	}

	public SearchImagesTask(Activity c, boolean download) {
		this.download = download;
		this.c = c;
	}

	@Override
	protected void onPreExecute() {
		threads++;
		if (download) {
			arrArtist = Song.getArtists(c);
		}
	}

	@Override
	protected void onPostExecute(Boolean RESULT) {
		try {
			if (RESULT) {
				for (int i = 0; i < urls.length; i++) {
					// In bulk mode each artist is named from its own address and name; an artist
					// with no address is skipped.
					if (urls[i] == null) {
						continue;
					}
					if (download) {
						// Must be reset for each artist, because doInBackground left filter set to
						// the last artist.
						filter = arrArtist.get(i).getNomArtistSimple();
					}
					// If the address ends in jpg and filter is "Blue Band", the file name becomes
					// "Blue-Band.jpg". An ending that is neither jpg nor png keeps the last path
					// segment as the name.
					String nombreImagen = urls[i].substring(urls[i].lastIndexOf("/") + 1);
					if (nombreImagen.endsWith("jpg")) {
						nombreImagen = filter.replace(" ", "-") + JPG_EXTENSION_DOT;
					} else if (nombreImagen.endsWith("png")) {
						nombreImagen = filter.replace(" ", "-") + PNG_EXTENSION_DOT;
					}

					// The name is built from filter, so in bulk mode it follows arrArtist at the
					// same index.
					new Descargar(c, urls[i], iv, holder, nombreImagen);
				}
			}
			if (threads > 0) {
				threads--;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean RESULT;
		// Bulk mode always reports true. An artist with no result leaves a null slot, which
		// onPostExecute skips.
		if (download && arrArtist != null) {
			int size = arrArtist.size();
			urls = new String[size];
			for (int i = 0; i < size; i++) {
				filter = arrArtist.get(i).getNomArtistSimple();
				if (getURL()) {
					urls[i] = this.url;
				}
			}
			RESULT = true;
		} else {
			if (getURL()) {
				urls = new String[1];
				urls[0] = this.url;
				RESULT = true;
			} else {
				RESULT = false;
			}
		}
		return RESULT;
	}

	private boolean getURL() {
		boolean RESULT = false;
		try {
			// When a local file matches, picExists has already set url to that file's absolute
			// path. The else branch returns true without searching, both in that case and when
			// there is no connection.
			if (!picExists() && Utilidades.isConnected(c)) {
				String filterS = Song.getNomArtistSearch(this.filter);

				String searchUrl = "http://www.bing.com/images/search?filt=all&sp=-1&sk=&q=" + filterS
						+ "+cover&qft=+filterui:imagesize-small+filterui:aspect-square";
				String content = readPage(searchUrl);
				this.url = extractImageURL(content);

				// second search with the type appended if the first found nothing
				if (this.url.length() == 0) {
					searchUrl = "http://www.bing.com/images/search?filt=all&sp=-1&sk=&q=" + filterS + "+" + Datos.TYPE
							+ "&qft=+filterui:imagesize-small+filterui:aspect-square";
					content = readPage(searchUrl);
					this.url = extractImageURL(content);
				}
				if (this.url.length() > 0 && this.url.contains("http")) {
					RESULT = true;
				}
			} else {
				RESULT = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RESULT;
	}

	private boolean picExists() {
		// The filter keeps only .jpg and .png names that contain the filter with spaces turned
		// into hyphens.
		File[] files = c.getFilesDir().listFiles(this.getFilter(this.filter));

		boolean exist = false;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String nombreFich = file.getName().toLowerCase();

			boolean contiene = nombreFich.contains(this.filter.toLowerCase());
			// Every file the filter lets through already contains this hyphenated form, so the
			// first listed file is the one taken.
			boolean contiene2 = nombreFich.contains(this.filter.toLowerCase().replace(" ", "-"));
			if (contiene || contiene2) {
				url = file.getAbsolutePath();
				exist = true;
				break;
			}
		}

		return exist;
	}

	private static FilenameFilter getFilter(final String filter) {
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				boolean boolFilter1 = name.toLowerCase().endsWith(JPG_EXTENSION_DOT);
				boolean boolFilter2 = name.toLowerCase().endsWith(PNG_EXTENSION_DOT);
				boolean boolFilter3 = name.toLowerCase().contains(filter.toLowerCase().replace(" ", "-"));
				return (boolFilter1 || boolFilter2) && boolFilter3;
			}
		};
	}

	/**
	 * Returns "" when no file matches. Otherwise it returns the absolute path of the first listed
	 * match.
	 */
	public static String picExists(Context c, String filter) {
		File[] files = c.getFilesDir().listFiles(getFilter(filter));

		String url = "";
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String nombreFich = file.getName().toLowerCase();

			boolean contiene = nombreFich.contains(filter.toLowerCase());
			boolean contiene2 = nombreFich.contains(filter.toLowerCase().replace(" ", "-"));
			if (contiene || contiene2) {
				url = file.getAbsolutePath();
				break;
			}
		}
		return url;
	}

	private String extractImageURL(String readURL) {
		Pattern urlPattern = Pattern
				.compile(
						"(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
								+ "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
								+ "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		Matcher matcher = urlPattern.matcher(readURL);
		String url = "";
		while (matcher.find()) {
			// The link runs from the start of group 1, skipping the non-word character before it,
			// to the end of the match.
			int matchStart = matcher.start(1);
			int matchEnd = matcher.end();
			// Only a link to an image is kept; other links leave url empty.
			String link = readURL.substring(matchStart, matchEnd);
			if (link.contains(".jpg") || link.contains(".png")) {
				// Links that contain this text are passed over and the scan continues.
				if (link.contains("cryhavok")) {
					continue;
				}
				// The scan stops at the first image link, even if cleanUrl returns "" for it.
				url = cleanUrl(link);
				Log.i(Datos.APP_NAME, url);
				break;
			}
		}
		return url;
	}

	private String cleanUrl(String url) {
		String RESULT = "";
		try {
			// Search pages can pack several addresses into one token separated by ";". Each part
			// is tried in turn.
			String[] urls = url.split(";");
			for (int i = 0; i < urls.length; i++) {
				String urlL = urls[i];
				if ((urlL.contains(".jpg") || urlL.contains(".png")) && !urlL.contains("facebook")
						&& Utilidades.isUrl(url, this.filter)) {
					if (urlL.startsWith("http:") || urlL.startsWith("https:")) {
						// When a part holds both extensions, the ".png" position wins, because it
						// is checked second. A part ending in "cover.jpg?s=2" is cut to end at
						// "cover.jpg".
						int end = 0;
						if (urlL.contains(".jpg")) {
							end = urlL.indexOf(".jpg") + 4;
						}
						if (urlL.contains(".png")) {
							end = urlL.indexOf(".png") + 4;
						}
						urlL = urlL.substring(0, end);
						return urlL;
					}
				} else if (i == urls.length - 1) {
					// fallback: first part that looks like an image address
					for (int j = 0; j < urls.length; j++) {
						urlL = urls[j];
						// This loop skips the isUrl check and takes the first part that has an
						// http or https prefix.
						if (urlL.contains(".jpg") || urlL.contains(".png")) {
							if (urlL.contains("facebook")) {
								continue;
							}
							if (urlL.startsWith("http:") || urlL.startsWith("https:")) {
								int end = 0;
								if (urlL.contains(".jpg")) {
									end = urlL.indexOf(".jpg") + 4;
								}
								if (urlL.contains(".png")) {
									end = urlL.indexOf(".png") + 4;
								}
								urlL = urlL.substring(0, end);
								return urlL;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		// Stays "" when no part qualifies or when an exception was swallowed.
		return RESULT;
	}

	/**
	 * Lines are joined without separators. On failure it returns whatever was read before the
	 * exception.
	 */
	public String readURL(String u) {
		URL url = null;
		String total = "";
		try {
			url = new URL(u);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				total += inputLine;
			}
			in.close();
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return total;
	}

	/**
	 * Appends to RadioLog/<names>.txt on external storage and creates the folder if needed. No
	 * newline is added between entries.
	 */
	public static void log(String names, String sBody) {
		try {
			File root = new File(Environment.getExternalStorageDirectory(), "RadioLog");
			if (!root.exists()) {
				root.mkdirs();
			}
			File logFile = new File(root, names + ".txt");
			BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
			Log.i(Datos.APP_NAME, sBody);
			writer.append(sBody);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String readPage(String pageUrl) {
		String total = "";
		try {
			HttpClient client = new DefaultHttpClient();
			// Only spaces are escaped, as "%20". Other characters in the query are sent as they
			// are.
			HttpGet request = new HttpGet(pageUrl.replace(" ", "%20"));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws for a status of 300 or above. That exception is caught,
			// so "" is returned.
			total = client.execute(request, responseHandler);
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.toString());
		}
		return total;
	}

	@SuppressLint("NewApi")
	public void ejecutar() {
		// From API 11 the thread pool runs several lookups at the same time, which the static
		// counter tracks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			execute();
		}
	}
}
