package com.quabeza.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quabeza.radio.stub.RadioServer;
import com.quabeza.radio.task.SearchImagesTask;
import com.quabeza.radio.task.StatisticsTask;
import com.quabeza.radio.utilidades.Utilidades;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in server afresh for each test and waits for the app's background work. */
public abstract class RadioTestBase {

	@Before
	public void startServer() throws Exception {
		RadioServer.start(0);
		ArtistDetailFragment.artist = null;
		ArtistDetailFragment.artistClick = false;
		StatisticsTask.running = false;
		SearchImagesTask.threads = 0;
		Utilidades.interstitialExit = null;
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

	/** Runs the main looper until no background task is queued or running, nor any result due. */
	public static void waitForBackgroundWork() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> SearchImagesTask.threads == 0 && pool.getActiveCount() == 0
				&& pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** TabsPager as the host launches it, once its catalogue update has filled the lists. */
	protected static TabsPager launch() throws InterruptedException {
		TabsPager activity = Robolectric.buildActivity(TabsPager.class).setup().get();
		waitFor(() -> artistList(activity).getCount() == 5);
		return activity;
	}

	protected static ListView artistList(TabsPager activity) {
		return (ListView) tab(activity, 0).findViewById(R.id.lvArtist);
	}

	/** Shows tab position and returns its view. */
	protected static View tab(TabsPager activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setCurrentItem(position);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps a list row as the user does. */
	protected static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Intent startedService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}
}
