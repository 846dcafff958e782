/*
 * Shows one artist's picture, name, rating count and rating bar above a list of that artist's
 * songs, all read from the static artist field. onCreateView wires the views and fills them, then
 * cargaInicial picks the default artist and picture. onResume rebuilds the song list and registers
 * a receiver, so a Datos.BBArtistDetail broadcast reloads the details and list. Tapping a song
 * broadcasts Datos.BBSong with the song and artist ids. Rating bar changes go to the "rateArtist"
 * preference unless the "cargaInicial" preference or the static artistClick flag marks them as
 * programmatic.
 */
package com.quabeza.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quabeza.radio.adapter.SongCursorAdapter;
import com.quabeza.radio.logica.Song;
import com.quabeza.radio.task.SearchImagesTask;
import com.quabeza.radio.utilidades.Datos;
import com.quabeza.radio.utilidades.Descargar;
import com.quabeza.radio.utilidades.Log;
import com.quabeza.radio.utilidades.Utilidades;

import java.io.File;

public class ArtistDetailFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Reloads the details and list on Datos.BBArtistDetail. artistClick is set first so the rating
	 * bar change made by cargarDatos is not saved as a user rating; cargarDatos comes before the
	 * list, as it loads the default artist when none is set yet.
	 */
	private BroadcastReceiver BCArtistDetail = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent bufferIntent) {
			artistClick = true;
			cargarDatos();
			recargarLista();
			if (artist != null) {
				getActivity().setTitle(artist.nomArtist);
			}
		}
	};

	/**
	 * Opens the tapped song: the adapter item for that row is read as a Cursor and turned into a
	 * Song. Any pending artist rating is sent first, then the song and current artist ids are
	 * broadcast and a loading toast is shown.
	 */
	AdapterView.OnItemClickListener clickList = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Cursor cursor = (Cursor) lvSongs.getAdapter().getItem(position);
			Song song = Song.cursorToObj(cursor);
			Song.sendRatingArtist(activity);
			sendBB(song.idSong);
			Toast.makeText(activity, activity.getString(R.string.loading),
					Toast.LENGTH_SHORT).show();
		}

	};

	/**
	 * Set in onCreateView, so the receiver and listeners that use it depend on the view having
	 * been created.
	 */
	private FragmentActivity activity;

	/**
	 * Backs the song list; closed when replaced by recargarLista and in onDestroy.
	 */
	private Cursor cursor;
	/**
	 * Public and static, so the shown artist survives the fragment being recreated; while null,
	 * cargaInicial fills it from the default artist.
	 */
	public static Song artist;
	private ListView lvSongs;
	private ImageView iv_artist;
	private TextView tv_artist;
	private TextView tvNumRatingsArtistD;
	private RatingBar rating_bar;
	private boolean random;

	private boolean mBufferRegistered;

	/**
	 * Read from the "num" argument, 1 when the fragment has no arguments.
	 */
	private int mNum;
	/**
	 * True means the next rating bar change comes from a reload rather than the user; the rating
	 * listener clears it.
	 */
	public static boolean artistClick = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterBC();
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNum = getArguments() != null ? getArguments().getInt("num")
				: 1;

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.artist_detail, container, false);
		activity = this.getActivity();
		// The views are found first, as cargaInicial shows the picture in iv_artist.
		cargarElementos(v);
		cargaInicial();
		return v;
	}

	/**
	 * Sets artist only while it is null, using the default artist's id or 0 when Utilidades has
	 * none, then shows a picture. One artist name gets a download through Descargar; any other
	 * uses the stored path from picExists when it is non-empty. Any exception, such as artist
	 * still being null, is only logged and the launcher icon stays.
	 */
	private void cargaInicial() {
		long id = 0;

		try {
			if (Utilidades.getDefaultArtist(getActivity()) != null) {
				id = Utilidades.getDefaultArtist(getActivity()).idArtist;
			}
			if (artist == null) {
				artist = Song.getArtist(activity, id);
			}
			// One artist gets its picture from a fixed address
			boolean featured = artist.getNomArtistSimple().equals("zorvel");
			if(featured) {
				String urlD = "https://radio.example/radio/zorvel_thunder.jpg";
				new Descargar(activity, urlD, iv_artist,
						R.drawable.ic_launcher, "zorvel");
			}else {
				String url = SearchImagesTask.picExists(activity,
						artist.nomArtist);
				if (url != null && url.length() > 0)
					iv_artist.setImageDrawable(Drawable.createFromPath(url));
			}

		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.toString());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		recargarLista();
		registerBC();
	}

	private void registerBC() {
		// Registered once, though onResume comes again after every pause.
		if (mBufferRegistered) {
			return;
		}
		try {
			activity.registerReceiver(BCArtistDetail, new IntentFilter(
					Datos.BBArtistDetail));
			mBufferRegistered = true;
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.toString());
		}
	}

	/**
	 * A call while not registered just returns, and any error from unregisterReceiver is only
	 * logged.
	 */
	public void unregisterBC() {
		try {
			if (mBufferRegistered) {
				activity.unregisterReceiver(BCArtistDetail);
				mBufferRegistered = false;
			}
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.toString());
		}
	}

	/**
	 * With no artist the old adapter and cursor stay in place.
	 */
	private void recargarLista() {
		if (artist != null) {
			// Each reload closes the cursor it replaces, and onDestroy closes the last one.
			if (cursor != null) {
				cursor.close();
			}
			cursor = Song.getSongsArtistCursor(activity, artist.idArtist);
			SongCursorAdapter adapter = new SongCursorAdapter(activity, cursor,
					R.layout.item_song, false);
			lvSongs.setAdapter(adapter);
			lvSongs.setOnItemClickListener(clickList);
		}
	}

	/**
	 * Uses the "idSong" and "idArtist" keys, the same ones MyService.onStartCommand reads.
	 */
	private void sendBB(long id) {
		Intent bufferIntent = new Intent(Datos.BBSong);
		bufferIntent.putExtra("idSong", id);
		bufferIntent.putExtra("idArtist", artist.idArtist);
		activity.sendBroadcast(bufferIntent);
	}

	/**
	 * The rating listener is installed before cargarDatos, so the first setProgress already passes
	 * through it and its flag checks.
	 */
	private void cargarElementos(View v) {
		lvSongs = v.findViewById(R.id.lvSongs);
		iv_artist = v.findViewById(R.id.iv_artist);
		tv_artist = v.findViewById(R.id.tv_artist);
		tvNumRatingsArtistD = v.findViewById(R.id.tvNumRatingsArtistD);

		rating_bar = v.findViewById(R.id.rating_bar);
		rating_bar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						// Stores "idArtist;rating" in "rateArtist" for the user's changes and for
						// changes outside initial load and artist switches. For example, artist 12
						// rated 3.5 gives "12;3.5". Any other change is treated as programmatic and
						// clears both flags; a flag left set by a switch that changed nothing does
						// not drop the user's vote.
						Context c = activity.getApplicationContext();
						if (fromUser || !Utilidades.getPreference(activity, "cargaInicial")
								&& !artistClick) {
							String val = artist.idArtist + ";" + rating;
							Utilidades.setPreference(c, val, "rateArtist");
						} else {
							Utilidades.setPreference(c, false, "cargaInicial");
							artistClick = false;
						}

					}
				});
		cargarDatos();
	}

	/**
	 * Resets the picture to the launcher icon, then fills the rating bar, name and count. A stored
	 * picture is decoded only when picExists gives a non-empty path to an existing file. An empty
	 * path starts SearchImagesTask to fill iv_artist instead.
	 */
	private void cargarDatos() {
		iv_artist.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_launcher));
		if (artist != null) {
			// setProgress fires the rating listener with fromUser false whenever the value
			// changes, which is why artistClick and "cargaInicial" are checked there.
			rating_bar.setProgress(artist.rating);
			String url = SearchImagesTask.picExists(getActivity(),
					artist.getNomArtistSimple());

			tv_artist.setText(artist.nomArtist);
			tvNumRatingsArtistD.setText(artist.numRating+"");

			if (url.length() > 0) {
				File imgFile = new File(url);
				if (imgFile.exists()) {

					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile
							.getAbsolutePath());
					iv_artist.setImageBitmap(myBitmap);
				}
			} else {
				new SearchImagesTask(this.getActivity(),
						artist.getNomArtistSimple(), iv_artist,
						R.drawable.ic_launcher).execute();
			}
		} else {
			// With no artist, cargaInicial is tried and cargarDatos recurses once only if it found
			// one; a still-null artist ends here, so there is no endless loop.
			cargaInicial();
			if (artist != null) {
				cargarDatos();
			}
		}

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The random flag returned here is handed back to Utilidades when an item is chosen.
		random = Utilidades.onCreateOptionsMenu(getActivity()
				.getApplicationContext(), menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return Utilidades.onOptionsItemSelected(activity, item, random);

	}
}
