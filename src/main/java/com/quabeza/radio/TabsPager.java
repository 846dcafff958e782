/*
 * Hosts a three-page pager and a now-playing panel, and routes the app's broadcasts. One receiver,
 * registered in onCreate for four actions and unregistered in onDestroy, starts MyService for a
 * picked song, opens the artist page for a chosen artist, copies service status into the panel,
 * and shows the static plays and rating on a rating broadcast. A user's change to the rating bar
 * is kept as a pending vote under the "rate" preference. An ActualizarTask is queued on the pager
 * at creation.
 */
package com.quabeza.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quabeza.radio.logica.Song;
import com.quabeza.radio.task.ActualizarTask;
import com.quabeza.radio.task.RatingsTaskD;
import com.quabeza.radio.utilidades.Datos;
import com.quabeza.radio.utilidades.InterstitialAdListener;
import com.quabeza.radio.utilidades.Utilidades;

/**
 * The launcher: three tabs (artists, the artist, songs) and the now-playing panel.
 */
public class TabsPager extends FragmentActivity {
	// the playing song's plays and rating (in the rating bar's progress units)
	public static int plays;
	public static double rating;

	private ViewPager pager;
	private TextView tvPlayArtist;
	private TextView tvPlaySong;
	private TextView tvStatus;
	private TextView tvTime;
	private TextView tvPlays;
	private ProgressBar pbSong;
	private RatingBar rbPlaying;
	/**
	 * Id of the song on the panel; it is 0 until a status names one, and while it is 0 the rating
	 * listener stores no vote.
	 */
	private long idSong;

	private BroadcastReceiver BCB = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			// The constant is the receiver of equals, so an intent with no action matches nothing
			// instead of throwing.
			if (Datos.BBSong.equals(action)) {
				Intent service = new Intent(c, MyService.class);
				service.putExtra("idSong", intent.getLongExtra("idSong", 0));
				service.putExtra("idArtist", intent.getLongExtra("idArtist", 0));
				startService(service);
			} else if (Datos.BBArtistDetailIr.equals(action)) {
				// The artist is set before the page switch and the broadcast, so anything that
				// reacts to BBArtistDetail already sees it; a missing id reads as 0.
				ArtistDetailFragment.artist = Song.getArtist(c, intent.getLongExtra("idArtist", 0));
				pager.setCurrentItem(1);
				sendBroadcast(new Intent(Datos.BBArtistDetail));
			} else if (Datos.BBService.equals(action)) {
				mostrarEstado(intent);
			} else if (Datos.BBRating.equals(action)) {
				tvPlays.setText(plays + "");
				// The cast drops any fraction of rating.
				rbPlaying.setProgress((int) rating);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_pager);
		pager = findViewById(R.id.pager);
		pager.setAdapter(new TabsAdapter());
		tvPlayArtist = findViewById(R.id.tvPlayArtist);
		tvPlaySong = findViewById(R.id.tvPlaySong);
		tvStatus = findViewById(R.id.tvStatus);
		tvTime = findViewById(R.id.tvTime);
		tvPlays = findViewById(R.id.tvPlays);
		pbSong = findViewById(R.id.pbSong);
		rbPlaying = findViewById(R.id.rbPlaying);
		rbPlaying.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// only the user's change is a vote, sent by Song.sendRating
				if (fromUser && idSong != 0) {
					// Stored as id;rating, for example song 6 rated 5 gives "6;5.0".
					Utilidades.setPreference(TabsPager.this, idSong + ";" + rating, "rate");
				}
			}
		});

		IntentFilter filter = new IntentFilter(Datos.BBSong);
		filter.addAction(Datos.BBArtistDetailIr);
		filter.addAction(Datos.BBService);
		filter.addAction(Datos.BBRating);
		registerReceiver(BCB, filter);

		Utilidades.setPreference(this, true, "cargaInicial");
		// after the first layout, once the tabs listen for the update's broadcasts
		pager.post(new Runnable() {

			@Override
			public void run() {
				new ActualizarTask(TabsPager.this).ejecutar();
			}
		});
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(BCB);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The exit interstitial is started and given its listener before super finishes the
		// activity.
		Utilidades.startInterstitialExit(this);
		Utilidades.interstitialExit.setAdListener(new InterstitialAdListener(this,
				Utilidades.interstitialExit));
		super.onBackPressed();
	}

	/**
	 * Always shows the status text. Artist and song names change only for a nonzero id, and a
	 * ratings lookup runs only when that id differs from idSong, so repeated updates for one song
	 * fetch once. Time and bar come from actualMS and totalMS, e.g. 30000 of 180000 shows "00:30 /
	 * 03:00".
	 */
	private void mostrarEstado(Intent intent) {
		tvStatus.setText(intent.getStringExtra("status"));
		long id = intent.getLongExtra("idSong", 0);
		if (id != 0) {
			tvPlayArtist.setText(intent.getStringExtra("nomArtist"));
			tvPlaySong.setText(intent.getStringExtra("nomSong"));
			if (id != idSong) {
				idSong = id;
				new RatingsTaskD(this, idSong, false).ejecutar();
			}
		}
		int actualMS = intent.getIntExtra("actualMS", 0);
		int totalMS = intent.getIntExtra("totalMS", 0);
		tvTime.setText(Utilidades.toMin(actualMS) + " / " + Utilidades.toMin(totalMS));
		pbSong.setProgress(Utilidades.getPorcentaje(actualMS, totalMS));
	}

	/**
	 * Fragments are made only through getItem; the pager keeps them in the support manager, tagged
	 * by pager id and position.
	 */
	private class TabsAdapter extends FragmentPagerAdapter {

		TabsAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new ArtistFragment();
			case 1:
				return new ArtistDetailFragment();
			default:
				return new SongFragment();
			}
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Indexed by position, so this order must match getItem's.
			int[] titles = { R.string.artists, R.string.artist, R.string.songs };
			return getString(titles[position]);
		}
	}
}
