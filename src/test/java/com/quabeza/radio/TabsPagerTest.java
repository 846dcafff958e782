/*
 * Drives TabsPager under Robolectric and checks its three pages against the catalogue the activity
 * loads: the artist list, one artist's detail with its songs, and the list of every song. It also
 * checks the exit ad on a back press. Each test begins with launch() from RadioTestBase and reads
 * views through its tab, row and text helpers. Where a value only arrives later, such as catalogue
 * rows or a sent rating, the test waits with waitFor instead of asserting at once. A rating vote
 * is followed from the RatingBar, to the pending "rateArtist" preference, to the server's artist
 * table, which RadioServer.query reads back.
 */
package com.quabeza.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.quabeza.radio.stub.RadioServer;
import com.quabeza.radio.utilidades.AdView;
import com.quabeza.radio.utilidades.Datos;
import com.quabeza.radio.utilidades.Utilidades;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabsPagerTest extends RadioTestBase {

	@Test
	public void startShowsTabsAndFillsListsOnceCatalogueArrives() throws Exception {
		TabsPager activity = launch();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Artists", pager.getAdapter().getPageTitle(0));
		assertEquals("Artist", pager.getAdapter().getPageTitle(1));
		assertEquals("songs", pager.getAdapter().getPageTitle(2));
		// The detail page is filled in only once the catalogue has been read, so the shown artist
		// name is waited for rather than asserted.
		View detail = tab(activity, 1);
		waitFor(() -> text(detail, R.id.tv_artist).equals("Johann Bach"));
	}

	@Test
	public void artistRowsShowTheirFiguresAndATapShowsTheArtist() throws Exception {
		TabsPager activity = launch();
		ListView artists = artistList(activity);
		View bach = row(artists, 3);
		assertEquals("Johann Bach", text(bach, R.id.tvArtistItem));
		assertEquals("3 songs", text(bach, R.id.tvNumSongsItem));
		assertEquals("107", text(bach, R.id.tvArtistPlays));
		assertEquals("3", text(bach, R.id.tvNumRatingsArtist));
		// Progress 8 is Bach's stored rating, the same value his detail page shows at load in the
		// next test.
		assertEquals(8, ((RatingBar) bach.findViewById(R.id.rbArtist)).getProgress());

		// Tapping row 1 (Drakot) switches the pager to page 1 and loads that artist into it.
		tap(artists, 1);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		View detail = tab(activity, 1);
		assertEquals("Drakot", text(detail, R.id.tv_artist));
		assertEquals("1", text(detail, R.id.tvNumRatingsArtistD));
		// the rating shown on an artist switch is no vote
		assertEquals(6, ((RatingBar) detail.findViewById(R.id.rating_bar)).getProgress());
		assertEquals("", Utilidades.getPreference(activity, "rateArtist", true));
		ListView songs = (ListView) detail.findViewById(R.id.lvSongs);
		// Drakot has a single song in the catalogue.
		assertEquals(1, songs.getCount());
		assertEquals("Thunder", text(row(songs, 0), R.id.tvSongItem));
	}

	@Test
	public void artistTabKeepsTheUsersRatingAndSendsItWhenASongIsTapped() throws Exception {
		TabsPager activity = launch();
		View detail = tab(activity, 1);
		waitFor(() -> text(detail, R.id.tv_artist).equals("Johann Bach"));
		RatingBar bar = (RatingBar) detail.findViewById(R.id.rating_bar);
		assertEquals(8, bar.getProgress());
		// the rating shown on load is no vote
		assertEquals("", Utilidades.getPreference(activity, "rateArtist", true));
		ListView songs = (ListView) detail.findViewById(R.id.lvSongs);
		assertEquals("Toccata and Fugue", text(row(songs, 0), R.id.tvSongItem));
		assertEquals("Cello Suite No. 1", text(row(songs, 2), R.id.tvSongItem));

		// Moving the bar by hand counts as a vote and is kept as the pending preference
		// "idArtist;rating", here artist 4 with 2.0.
		bar.setRating(2f);
		assertEquals("4;2.0", Utilidades.getPreference(activity, "rateArtist", true));
		// Tapping a song starts the player service with that song and its artist; after that the
		// pending vote is posted and the preference is cleared.
		tap(songs, 0);
		Intent play = startedService();
		assertEquals(2, play.getLongExtra("idSong", 0));
		assertEquals(4, play.getLongExtra("idArtist", 0));
		waitFor(() -> Utilidades.getPreference(activity, "rateArtist", true).isEmpty());
		// The server folds the vote in as half stars. Bach was at 8 from 3 ratings, so (8*3 +
		// 2*2.0)/(3+1) = 7, and the count becomes 4.
		assertEquals("7;4", RadioServer.query("select rating || ';' || numRating from artist where idArtist=4"));
	}

	@Test
	public void songsTabListsEverySongAndATapPlaysIt() throws Exception {
		TabsPager activity = launch();
		ListView songs = (ListView) tab(activity, 2).findViewById(R.id.lvArtist);
		// The full list fills asynchronously; the catalogue holds 7 songs.
		waitFor(() -> songs.getCount() == 7);
		View first = row(songs, 0);
		assertEquals("Sweet Child O' Mine", text(first, R.id.tvSongItem));
		assertEquals("Guns N' Roses", text(first, R.id.tvArtistItem));
		assertEquals("70", text(first, R.id.tvSongsPlays));

		tap(songs, 0);
		assertEquals("Loading…", ShadowToast.getTextOfLatestToast());
		Intent play = startedService();
		assertEquals(6, play.getLongExtra("idSong", 0));
		// A default of -1 proves that the extra is present, and that it is 0 for a song chosen
		// from the full list.
		assertEquals(0, play.getLongExtra("idArtist", -1));

		// a catalogue update reloads the list and closes the cursor it replaces
		Cursor old = ((CursorAdapter) songs.getAdapter()).getCursor();
		// Idling the main looper lets the update receiver run before the old cursor and the new
		// count are checked.
		activity.sendBroadcast(new Intent(Datos.BBActualizar));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(old.isClosed());
		assertEquals(7, songs.getCount());
	}

	@Test
	public void backLoadsAndShowsTheExitAdAndLogsAFailedLoad() throws Exception {
		TabsPager activity = launch();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// The back press finishes the activity, and the exit ad's display time is set once the ad
		// has loaded and been shown.
		waitFor(() -> AdView.advertiseShownTime > 0);

		TabsPager again = launch();
		// A new ad with no ad unit id set fails to load as an invalid request. The back press path
		// must then log that failure under the app's tag.
		Utilidades.interstitialExit = new PublisherInterstitialAd(again);
		again.onBackPressed();
		waitFor(() -> ShadowLog.getLogsForTag(Datos.APP_NAME).stream()
				.anyMatch(log -> log.msg.equals("onAdFailedToLoad (Invalid request)")));
	}
}
