/*
 * Robolectric tests of playback through MyService as driven from TabsPager: the panel,
 * notification and play count for a tapped song, a pending rating sent at the stop, random mode, a
 * second tap, audio focus and media errors, plus PlsParser's draw. Each test launches the app,
 * registers each song's stream with ShadowMediaPlayer, taps a row, then starts the service from
 * the intent TabsPager sent.
 */
package com.quabeza.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RatingBar;

import com.quabeza.radio.logica.Song;
import com.quabeza.radio.stub.RadioServer;
import com.quabeza.radio.utilidades.PlsParser;
import com.quabeza.radio.utilidades.Sql;
import com.quabeza.radio.utilidades.Utilidades;

import java.io.StringReader;
import java.time.Duration;

import org.ini4j.Ini;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest extends RadioTestBase {
	/**
	 * Set by launchWithStreams; panel reads the now-playing views from it.
	 */
	private TabsPager activity;

	/** Launches the app and gives the host's media player each stream, 3 minutes long. */
	private void launchWithStreams(boolean random) throws Exception {
		activity = launch();
		Utilidades.setPrefRandom(activity, random);
		// Each stream address is the main URL plus the path PlsParser takes from the song's
		// playlist, registered as 180000 ms long, which fixes when playback ends below.
		for (Song song : Song.getSongs(activity, 0, false)) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Sql.getMainUrl()
					+ new PlsParser(song.url).getSongPath()), new MediaInfo(180000, 0));
		}
	}

	/** The host starts the service TabsPager asked for. */
	private MyService startService() {
		// Built from the intent TabsPager sent, since Robolectric records started services without
		// running them; startId is 1.
		MyService service = Robolectric.buildService(MyService.class, startedService()).create()
				.startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** Launches the app and plays the songs tab's first song, as the user and the host do. */
	private MyService playFromSongsTab(boolean random) throws Exception {
		launchWithStreams(random);
		tap((ListView) tab(activity, 2).findViewById(R.id.lvArtist), 0);
		return startService();
	}

	private static MediaPlayer player(MyService service) {
		// The service's player is private, so it is read by field name.
		return ReflectionHelpers.getField(service, "mp");
	}

	private static AudioManager.OnAudioFocusChangeListener focus(MyService service) {
		// The listener of the last focus request, which is the one the service made.
		return shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
	}

	private String panel(int id) {
		return text(activity.findViewById(R.id.pager).getRootView(), id);
	}

	/** The host's player reports how much of the stream it holds. */
	private static void buffering(MyService service, int percent) {
		// Calls the service's buffering callback directly, as the player would, then runs what it
		// posted.
		service.onBufferingUpdate(player(service), percent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void playFor(int seconds) {
		// Advances the main looper's clock, which moves the shadow player's position and runs
		// timed callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void playsATappedSongOnThePanelAndCountsOnePlayAfterAThird() throws Exception {
		MyService service = playFromSongsTab(false);
		MediaPlayer mp = player(service);
		assertTrue(mp.isPlaying());
		assertEquals(DataSource.toDataSource("http://radio.example/stream/gnr/sweet%20child%20o'%20mine.mp3"),
				shadowOf(mp).getDataSource());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Guns N' Roses", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Sweet Child O' Mine", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(TabsPager.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());

		buffering(service, 100);
		assertEquals("Playing", panel(R.id.tvStatus));
		assertEquals("Guns N' Roses", panel(R.id.tvPlayArtist));
		assertEquals("Sweet Child O' Mine", panel(R.id.tvPlaySong));
		// The play count comes from the ratings lookup in the background, so the test waits for
		// it.
		waitFor(() -> panel(R.id.tvPlays).equals("70"));

		playFor(30);
		buffering(service, 40);
		assertEquals("Loaded 40%", panel(R.id.tvStatus));
		assertEquals("00:30 / 03:00", panel(R.id.tvTime));
		// 61 s in total is just past a third of 180 s, so the server's count for song 6 rises from
		// 70 to 71.
		playFor(31);
		buffering(service, 50);
		buffering(service, 60);
		waitFor(() -> "71".equals(query("select played from song where idSong=6")));

		// Past the 180 s end with random off the service stops itself, and the count stays at 71:
		// one play, not two.
		playFor(120);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("71", query("select played from song where idSong=6"));
	}

	@Test
	public void theUsersSongRatingIsSentOnceAtTheNextStop() throws Exception {
		MyService service = playFromSongsTab(false);
		buffering(service, 100);
		RatingBar bar = (RatingBar) activity.findViewById(R.id.rbPlaying);
		// The bar reaches 9 from the lookup, and no vote is pending yet.
		waitFor(() -> bar.getProgress() == 9);
		assertEquals("", Utilidades.getPreference(activity, "rate", true));

		// A key press on the bar is a user change, so the listener stores song 6's vote as
		// "6;5.0".
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("6;5.0", Utilidades.getPreference(activity, "rate", true));
		// At the end of the song the pending vote is sent, and the preference empties once the
		// server accepts; the server's row then reads 9;3.
		playFor(180);
		waitFor(() -> Utilidades.getPreference(activity, "rate", true).isEmpty());
		assertEquals("9;3", query("select rating || ';' || numRating from song where idSong=6"));
	}

	@Test
	public void withRandomOnTheArtistTabPlaysTheArtistsNextSongsThenStops() throws Exception {
		launchWithStreams(true);
		ListView songs = (ListView) tab(activity, 1).findViewById(R.id.lvSongs);
		waitFor(() -> songs.getCount() == 3);
		tap(songs, 0);
		MyService service = startService();
		// After the first song ends the next one plays and the service keeps running; after the
		// second it stops.
		playFor(181);
		assertEquals("Cello Suite No. 1", shadowOf(service).getLastForegroundNotification()
				.extras.getString(Notification.EXTRA_TEXT));
		assertFalse(shadowOf(service).isStoppedBySelf());
		playFor(181);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void withRandomOnTheSongsTabPlaysAnotherSong() throws Exception {
		MyService service = playFromSongsTab(true);
		// On the songs tab random continues past the end instead of stopping.
		playFor(181);
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertTrue(player(service).isPlaying());
	}

	/** The user taps a row while the service runs, the host starts it again, and that stream plays. */
	private static void assertTapPlays(MyService service, ListView songs, int position, String stream) {
		tap(songs, position);
		// A new startId, position plus 1, for each start, as the host gives.
		service.onStartCommand(startedService(), 0, position + 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(stream), shadowOf(player(service)).getDataSource());
		assertTrue(player(service).isPlaying());
	}

	@Test
	public void aSecondTapPlaysTheNewSong() throws Exception {
		// a call that the player's state does not allow fails the test
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(
				ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		launchWithStreams(false);
		ListView songs = (ListView) tab(activity, 2).findViewById(R.id.lvArtist);
		tap(songs, 0);
		MyService service = startService();
		assertTapPlays(service, songs, 1, "http://radio.example/stream/bach/toccata.mp3");

		// a song paused by a focus loss gives way too
		focus(service).onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTapPlays(service, songs, 2,
				"http://radio.example/stream/bach/air%20on%20the%20g%20string.mp3");
	}

	@Test
	public void focusLossPausesGainResumesAndAMediaErrorStops() throws Exception {
		MyService service = playFromSongsTab(false);
		MediaPlayer mp = player(service);
		AudioManager.OnAudioFocusChangeListener focus = focus(service);
		// A transient loss pauses and a gain resumes the same player; a server-died error then
		// shows its name in a toast and stops the service.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(mp.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(mp.isPlaying());

		shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals("MEDIA_ERROR_SERVER_DIED", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aPlaylistDrawAlwaysPicksOneOfItsEntries() throws Exception {
		// A one-entry playlist, so every draw must return its only file.
		Ini playlist = new Ini(new StringReader("[playlist]\nNumberOfEntries=1\nFile1=bach/toccata.mp3\n"));
		PlsParser pp = new PlsParser("");
		pp.setEntries(1);
		for (int i = 0; i < 20; i++) {
			// Cleared before each of the 20 draws, so each assertion checks a fresh pick.
			pp.setSongPath("");
			pp.songPicker(playlist);
			assertEquals("bach/toccata.mp3", pp.getSongPath());
		}
	}

	/**
	 * Rethrows checked exceptions as AssertionError so it can be used inside waitFor's
	 * BooleanSupplier.
	 */
	private static String query(String sql) {
		try {
			return RadioServer.query(sql);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
