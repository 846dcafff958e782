/*
 * Robolectric tests of the catalogue update TabsPager runs at launch, against RadioServer: a newer
 * catalogue is installed and announced, an app below the server's minimum gets a toast, and with
 * no network the version stays 0 and the lists stay empty.
 */
package com.quabeza.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quabeza.radio.logica.Song;
import com.quabeza.radio.stub.RadioServer;
import com.quabeza.radio.task.StatisticsTask;
import com.quabeza.radio.utilidades.Datos;
import com.quabeza.radio.utilidades.Sql;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActualizarTaskTest extends RadioTestBase {

	/**
	 * Waits for background work rather than for filled lists, since in some cases the lists stay
	 * empty.
	 */
	private static TabsPager startAndWait() throws InterruptedException {
		TabsPager activity = Robolectric.buildActivity(TabsPager.class).setup().get();
		waitForBackgroundWork();
		return activity;
	}

	private static List<String> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.map(Intent::getAction).collect(Collectors.toList());
	}

	@Test
	public void aNewerCatalogueIsDownloadedAndAnnouncedOnce() throws Exception {
		TabsPager activity = launch();
		// Version 3 and both broadcasts show the new catalogue was installed and announced.
		assertEquals(3, Sql.getVersion());
		assertTrue(broadcasts().contains(Datos.BBActualizar));
		assertTrue(broadcasts().contains(Datos.BBArtistDetail));
		// The temporary archive is gone after the update.
		assertFalse(new File(activity.getDatabasePath("radio.sqlite").getParent(), "radio_temp.zip").exists());

		// One play of song 2 goes to the server, so its count moves to 56 while the local copy
		// keeps 55.
		new StatisticsTask(activity, 2).ejecutar();
		waitFor(() -> !StatisticsTask.running);
		// Cleared so only the second launch's broadcasts are checked.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		startAndWait();
		// answer 6: the catalogue stays as it was
		assertFalse(broadcasts().contains(Datos.BBActualizar));
		assertEquals(55, Song.getSong(activity, 2, false).played);
		assertEquals("56", RadioServer.query("select played from song where idSong=2"));
	}

	@Test
	public void anAppBelowTheServersMinimumIsToldToUpdate() throws Exception {
		RadioServer.start(300);
		TabsPager activity = startAndWait();
		waitFor(() -> activity.getString(R.string.update_app).equals(ShadowToast.getTextOfLatestToast()));
		// The toast comes with no catalogue installed.
		assertEquals(0, Sql.getVersion());
	}

	@Test
	public void withNoNetworkNothingChanges() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		TabsPager activity = startAndWait();
		// No toast at all, not even an update notice.
		assertNull(ShadowToast.getLatestToast());
		assertEquals(0, Sql.getVersion());
		assertEquals(0, artistList(activity).getCount());
	}
}
