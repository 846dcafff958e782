package com.quabeza.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.quabeza.radio.stub.RadioServer;
import com.quabeza.radio.task.StatisticsTask;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the stand-in server afresh for each test and waits for the app's background work. */
public abstract class RadioTestBase {
	protected ActivityController<TabsPager> controller;

	@Before
	public void startServer() throws Exception {
		RadioServer.start(0);
		ArtistDetailFragment.artist = null;
		StatisticsTask.running = false;
	}

	@After
	public void stopServer() {
		RadioServer.stop();
	}

	/** Runs the main looper until the condition holds (background tasks run meanwhile). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** TabsPager as the host launches it, once its catalogue update has filled the lists. */
	protected TabsPager launch() throws InterruptedException {
		controller = Robolectric.buildActivity(TabsPager.class).setup();
		TabsPager activity = controller.get();
		waitFor(() -> artistList(activity).getCount() == 4);
		return activity;
	}

	protected static ListView artistList(TabsPager activity) {
		return (ListView) activity.findViewById(R.id.lvArtist);
	}
}
