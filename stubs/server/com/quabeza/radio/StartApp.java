// The start command's host (not a test): starts the stand-in server, launches TabsPager under
// Robolectric as a device would, lets the catalogue update finish, plays the first song of the
// songs tab and prints what the window shows. Run by the README's start command.
package com.quabeza.radio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.quabeza.radio.logica.Song;
import com.quabeza.radio.stub.RadioServer;
import com.quabeza.radio.utilidades.PlsParser;
import com.quabeza.radio.utilidades.Sql;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		RadioServer.start(0);
		TabsPager activity = Robolectric.buildActivity(TabsPager.class).setup().get();
		RadioTestBase.waitFor(() -> RadioTestBase.artistList(activity).getCount() > 0);
		ListView artists = RadioTestBase.artistList(activity);
		StringBuilder out = new StringBuilder("Tabs:");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			out.append(" [").append(pager.getAdapter().getPageTitle(i)).append(']');
		}
		out.append("\n\n== ").append(activity.getString(R.string.artists)).append(" ==\n");
		for (int i = 0; i < artists.getCount(); i++) {
			View row = RadioTestBase.row(artists, i);
			out.append(String.format("%-16s %-9s plays %-4s %s stars, %s ratings%n",
					RadioTestBase.text(row, R.id.tvArtistItem),
					RadioTestBase.text(row, R.id.tvNumSongsItem),
					RadioTestBase.text(row, R.id.tvArtistPlays), stars(row, R.id.rbArtist),
					RadioTestBase.text(row, R.id.tvNumRatingsArtist)));
		}
		View detail = RadioTestBase.tab(activity, 1);
		out.append("\n== ").append(RadioTestBase.text(detail, R.id.tv_artist)).append(" (")
				.append(stars(detail, R.id.rating_bar)).append(" stars, ")
				.append(RadioTestBase.text(detail, R.id.tvNumRatingsArtistD)).append(" ratings) ==\n");
		songs(out, (ListView) detail.findViewById(R.id.lvSongs));
		out.append("\n== ").append(activity.getString(R.string.songs)).append(" ==\n");
		ListView songs = (ListView) RadioTestBase.tab(activity, 2).findViewById(R.id.lvArtist);
		songs(out, songs);

		// the device's player knows each stream, three minutes long
		for (Song song : Song.getSongs(activity, 0, false)) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Sql.getMainUrl()
					+ new PlsParser(song.url).getSongPath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		RadioTestBase.tap(songs, 0);
		MyService service = Robolectric.buildService(MyService.class,
				RadioTestBase.startedService()).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		service.onBufferingUpdate(ReflectionHelpers.getField(service, "mp"), 100);
		View panel = activity.findViewById(R.id.tvStatus).getRootView();
		RadioTestBase.waitFor(() -> RadioTestBase.text(panel, R.id.tvPlays).length() > 0);
		out.append(String.format("%n== Now playing ==%n%s - %s%n%s  %s  plays %s  %s stars%n",
				RadioTestBase.text(panel, R.id.tvPlayArtist), RadioTestBase.text(panel, R.id.tvPlaySong),
				RadioTestBase.text(panel, R.id.tvStatus), RadioTestBase.text(panel, R.id.tvTime),
				RadioTestBase.text(panel, R.id.tvPlays), stars(panel, R.id.rbPlaying)));
		System.out.println(out);
		RadioServer.stop();
	}

	private static void songs(StringBuilder out, ListView songs) {
		for (int i = 0; i < songs.getCount(); i++) {
			View row = RadioTestBase.row(songs, i);
			View artist = row.findViewById(R.id.tvArtistItem);
			out.append(String.format("%-22s %-16s plays %-4s %s stars%n",
					RadioTestBase.text(row, R.id.tvSongItem),
					artist.getVisibility() == View.VISIBLE ? RadioTestBase.text(row, R.id.tvArtistItem) : "",
					RadioTestBase.text(row, R.id.tvSongsPlays), stars(row, R.id.rbSong)));
		}
	}

	private static float stars(View view, int id) {
		return ((RatingBar) view.findViewById(id)).getRating();
	}
}
