/*
 * Calls Song's vote senders and Descargar directly on the application, with no activity: a badly
 * formed vote is dropped, a vote waits while a send runs, a refused vote stays stored, and a
 * failed download shows the holder.
 */
package com.quabeza.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ImageView;

import com.quabeza.radio.logica.Song;
import com.quabeza.radio.stub.RadioServer;
import com.quabeza.radio.task.StatisticsTask;
import com.quabeza.radio.utilidades.Descargar;
import com.quabeza.radio.utilidades.Utilidades;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingRulesTest extends RadioTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aMalformedVoteIsDroppedAndAVoteWaitsWhileAnotherIsSent() throws Exception {
		Utilidades.setPreference(app, "6:4", "rate");
		Song.sendRating(app);
		assertEquals("", Utilidades.getPreference(app, "rate", true));

		// The flag is set by hand, so the artist vote finds a send in flight, stays stored, and
		// the server's count stays 1.
		StatisticsTask.running = true;
		Utilidades.setPreference(app, "7;3.0", "rateArtist");
		Song.sendRatingArtist(app);
		assertEquals("7;3.0", Utilidades.getPreference(app, "rateArtist", true));
		assertEquals("1", RadioServer.query("select numRating from artist where idArtist=7"));
	}

	@Test
	public void aVoteTheServerRefusesIsKeptForLater() throws Exception {
		// The server does not accept a vote for song 99, so the preference keeps it.
		Utilidades.setPreference(app, "99;3.0", "rate");
		Song.sendRating(app);
		waitFor(() -> !StatisticsTask.running);
		assertEquals("99;3.0", Utilidades.getPreference(app, "rate", true));
	}

	@Test
	public void aPictureThatCannotBeDownloadedShowsTheHolder() throws Exception {
		ImageView iv = new ImageView(app);
		// The constructor starts the download itself.
		new Descargar(app, "http://media.example/u/none.jpg", iv, R.drawable.ic_launcher, "none");
		waitFor(() -> iv.getDrawable() != null);
		assertEquals(R.drawable.ic_launcher, shadowOf(iv.getDrawable()).getCreatedFromResId());
	}
}
