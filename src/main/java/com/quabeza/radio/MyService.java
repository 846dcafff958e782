/*
 * Plays one song at a time as a foreground service. onStartCommand reads "idSong" and "idArtist",
 * looks up the Song and builds the stream address from Sql.getMainUrl() plus the path PlsParser
 * gets from song.url. It then prepares a MediaPlayer asynchronously, and onPrepared starts it.
 * Status and progress go out as Datos.BBService broadcasts on buffering updates, with statistics
 * sent once per song. When a song ends, random mode chains another through begin; otherwise the
 * service stops. stopMedia swaps in a fresh player each time, so inicializarMP must reattach the
 * listeners.
 */
package com.quabeza.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.quabeza.radio.logica.Song;
import com.quabeza.radio.task.SearchImagesTask;
import com.quabeza.radio.task.StatisticsTask;
import com.quabeza.radio.utilidades.Datos;
import com.quabeza.radio.utilidades.Log;
import com.quabeza.radio.utilidades.PlsParser;
import com.quabeza.radio.utilidades.Sql;
import com.quabeza.radio.utilidades.Utilidades;

public class MyService extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

	private long idSong;
	private boolean random;
	private Song song;
	/**
	 * 0 makes onCompletion pick any random song instead of calling getNextSong on the current one.
	 */
	private long idArtist;
	/**
	 * Guards the once-per-song statistics send in sendBB.
	 */
	private boolean statisticsSent;
	PlsParser pp = null;
	/**
	 * Base address that every song path from PlsParser is appended to.
	 */
	String dropServer = Sql.getMainUrl();
	private String link;

	/**
	 * Not final: stopMedia releases it and puts a new instance here.
	 */
	private MediaPlayer mp = new MediaPlayer();

	/**
	 * The same id is used for startForeground and cancelNotification, so the cancel removes the
	 * playing notification.
	 */
	int NOTIFICATION_ID = 2342;
	int repeat = 0;
	public AudioManager audioManager = null;
	private AsyncPlayer player;

	/**
	 * Called when the service is created.
	 */

	@Override
	public void onCreate() {
		// inicializarMP also creates bufferIntent, which every sendBB needs before the first
		// broadcast.
		inicializarMP();
	}

	/**
	 * Called when we receive an Intent. When we receive an intent sent to us
	 * via startService(), this is the method that gets called. So here we
	 * react.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, so getExtras throws and the catch below stops
		// the service.
		try {
			idSong = intent.getExtras().getLong("idSong");
			idArtist = intent.getExtras().getLong("idArtist");

			random = Utilidades.getPrefRandom(this);
			song = Song.getSong(this, idSong, random);
			if (song != null) {
				// A song still playing or paused is stopped, so the new one starts on an idle player.
				stopMedia();
				statisticsSent = false;
				pp = new PlsParser(song.url);
				link = dropServer + pp.getSongPath();
				begin();
				initNotification();
			}
		} catch (Exception e) {
			repeat = 0;

			cancelNotification();
			stopSelf();
			Log.e(this.getClass().getSimpleName(), e.toString());
		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * Requests audio focus with a new listener for each song. Because stopMedia always leaves a
	 * fresh idle player, the data source branch runs. The prepare result arrives later in
	 * onPrepared or onError, and a failure here is only printed.
	 */
	private void begin() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		OnAudioFocus onAudioFocus = new OnAudioFocus(this);

		audioManager.requestAudioFocus(onAudioFocus, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

		if (!mp.isPlaying()) {
			try {
				Log.i("MyServices", link);
				mp.setDataSource(link);
				sendBB(getString(R.string.loading));
				mp.prepareAsync();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * One Intent is reused for every BBService broadcast, so extras from earlier calls stay until
	 * overwritten or until inicializarMP makes a new one.
	 */
	Intent bufferIntent;
	private int actualMS;
	private int totalMS;

	/**
	 * Puts the status, and adds song and timing details only while playing.
	 */
	private void sendBB(String s) {
		try {
			bufferIntent.putExtra("status", s);
			if (mp != null && mp.isPlaying()) {
				setDuracion();
				bufferIntent.putExtra("idSong", song.idSong);
				bufferIntent.putExtra("nomArtist", song.nomArtist);
				bufferIntent.putExtra("nomSong", song.nomSong);
				bufferIntent.putExtra("actualMS", actualMS);
				bufferIntent.putExtra("totalMS", totalMS);
				// Statistics are sent once per song, after a third has played. For example,
				// totalMS 180000 triggers after 60000 ms. onCompletion resets statisticsSent.
				if (!statisticsSent && (actualMS > (totalMS / 3))) {
					statisticsSent = true;
					new StatisticsTask(this, song.idSong).ejecutar();
				}
			}

			sendBroadcast(bufferIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports a status with both times set to 0, so receivers see the progress reset when a song
	 * ends.
	 */
	private void sendBB(String status, String time, String songTitle) {

		bufferIntent.putExtra("status", status);
		bufferIntent.putExtra("actualMS", 0);
		bufferIntent.putExtra("totalMS", 0);
		sendBroadcast(bufferIntent);
	}

	/**
	 * If the player throws, actualMS and totalMS keep their previous values.
	 */
	public void setDuracion() {
		try {
			actualMS = mp.getCurrentPosition();
			totalMS = mp.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDestroy() {
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}
			mp.release();
		}
		cancelNotification();
		super.onDestroy();
	}

	private void cancelNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * For example, percent 45 sends the loaded text plus " 45%", and 100 sends the playing text.
	 * Nothing is sent when paused or at 0. Each call also refreshes timing and may trigger
	 * statistics through sendBB.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		if (mediaPlayer != null && mediaPlayer.isPlaying() && percent > 0) {
			if (percent < 100) {
				sendBB(getString(R.string.loaded) + " " + percent + "%");
			} else {
				sendBB(getString(R.string.playing));
			}
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}

	/**
	 * Any error, listed or not, ends playback: the toast names the known codes, then the
	 * notification is cancelled, the player replaced and the service stopped.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			// something bad happened, not sure what
			Toast.makeText(this, "MEDIA_ERROR_UNKNOWN", Toast.LENGTH_LONG)
					.show();
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			// media server died. The best approach is to completely create a
			// new instance of the MediaPlayer.
			Toast.makeText(this, "MEDIA_ERROR_SERVER_DIED", Toast.LENGTH_LONG)
					.show();
			break;
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			Toast.makeText(this, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK",Toast.LENGTH_LONG).show();
			break;
		}
		cancelNotification();
		stopMedia();
		stopSelf();
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The starting status goes out before playback, so it carries no timing yet.
		sendBB(getString(R.string.starting));
		playMedia();
	}

	/**
	 * Reports the stop, replaces the player and resets statisticsSent. In random mode it loads the
	 * next song, and any other mode ends the service. Any failure while choosing the next song
	 * also cancels the notification and stops the service.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		try {
			if (song != null) {
				// Changes the cached Song's title before the stopped status is broadcast.
				song.nomSong = "-";

				sendBB(getString(R.string.stopped), "00:00", song.nomSong);
			}
			stopMedia();
			statisticsSent = false;

			try {
				random = Utilidades.getPrefRandom(this);
				if (random) {

					if (idArtist == 0) {
						song = Song.getSong(this, 0, true);
					} else {
						song = song.getNextSong(this);
					}

					idSong = song.idSong;
					if (song != null) {
						pp = new PlsParser(song.url);
						link = dropServer + pp.getSongPath();
						begin();
						initNotification();
					}

				} else {
					repeat = 0;
					cancelNotification();
					stopSelf();
				}
			} catch (Exception e) {
				repeat = 0;
				cancelNotification();
				stopSelf();
				Log.e(Datos.APP_NAME, e.toString());
			}
		} catch (Exception e) {
			repeat = 0;
			Log.e(Datos.APP_NAME, e.toString());
		}
	}

	/**
	 * Iniciar reproduccion
	 */
	private void playMedia() {

		// Pending song and artist ratings are flushed on every start as well as every stop.
		Song.sendRating(this);
		Song.sendRatingArtist(this);
		if (!mp.isPlaying()) {
			mp.start();

			if (song != null) {
				Intent bufferIntent = new Intent(Datos.BBRating);
				// The played count and rating are mirrored into TabsPager's static fields and also
				// broadcast on Datos.BBRating.
				TabsPager.plays = song.played;
				TabsPager.rating = song.rating;
				bufferIntent.putExtra("plays", song.played).putExtra("rating",
						song.rating);
				sendBroadcast(bufferIntent);
			}
		}
	}

	/**
	 * Stopping and releasing leaves the player unusable, so a new one is created, and
	 * inicializarMP gives it listeners and a fresh bufferIntent.
	 */
	private void stopMedia() {
		Song.sendRating(this);
		Song.sendRatingArtist(this);
		if (mp.isPlaying()) {
			mp.stop();
		}
		mp.release();
		mp = new MediaPlayer();
		inicializarMP();
	}

	private void pauseMedia() {
		if (mp.isPlaying()) {
			mp.pause();
		}
	}

	/**
	 * reset() leaves the player idle, ready for setDataSource in begin.
	 */
	private void inicializarMP() {
		bufferIntent = new Intent(Datos.BBService);

		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		mp.setOnPreparedListener(this);
		mp.setOnBufferingUpdateListener(this);
		mp.setOnSeekCompleteListener(this);
		mp.setOnInfoListener(this);

		mp.reset();
	}

	/**
	 * IMPORTANCE_NONE with private lockscreen visibility; only called on Android O and later.
	 */
	@RequiresApi(Build.VERSION_CODES.O)
	private String createNotificationChannel(String channelId, String channelName){
		NotificationChannel chan = new NotificationChannel(channelId,
				channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		service.createNotificationChannel(chan);
		return channelId;
	}

	// Notification
	private void initNotification() {
		// The large icon is decoded from the artist's stored picture path.
		Context context = getApplicationContext();
		CharSequence contentTitle = song.nomArtist;
		CharSequence contentText = song.nomSong;
		Bitmap bitmap = BitmapFactory.decodeFile(SearchImagesTask.picExists(
				context, song.nomArtist));

		String channelId = "";
		// Below Android O the channel id stays empty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = createNotificationChannel("my_service", "My Background Service");
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context, channelId)
				.setSmallIcon(R.drawable.ic_stat_name)
				.setContentTitle(contentTitle).setLargeIcon(bitmap)
				.setContentText(contentText).setAutoCancel(false)
				.setOngoing(true);

		// Creates an explicit intent for an Activity in your app
		Intent notificationIntent = new Intent(this, TabsPager.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		mBuilder.setContentIntent(contentIntent);

		// Runs the service in the foreground with an ongoing notification that opens TabsPager.
		startForeground(NOTIFICATION_ID, mBuilder.build());
	}

	// Audio Focus
	class OnAudioFocus implements AudioManager.OnAudioFocusChangeListener {

		MyService service;

		public OnAudioFocus(MyService service) {
			this.service = service;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			// Regaining focus restarts a player that is not playing.
			case AudioManager.AUDIOFOCUS_GAIN:
				// resume playback
				try {
					if (mp != null) {
						if (mp != null && !mp.isPlaying()) {
							mp.start();
						} else if (mp != null && mp.isPlaying()) {
						}
					}
				} catch (Exception e) {
				}
				break;

			// Every kind of loss, including ducking, pauses playback instead of releasing the
			// player.
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Lost focus for a short time, but we have to stop
				// playback. We don't release the media player because playback
				// is likely to resume
				try {
					if (mp != null && mp.isPlaying()) {
						pauseMedia();
					} else if (mp != null && !mp.isPlaying()) {
					}
				} catch (Exception e) {
				}
				break;
			}
		}
	}

}
