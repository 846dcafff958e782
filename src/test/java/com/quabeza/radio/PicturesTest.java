/*
 * Robolectric tests of artist pictures: what each artist row and the artist tab show after launch,
 * that a saved picture is reused without a search, that one comes from a fixed address when the
 * artist tab is built, and that a bulk SearchImagesTask saves one file per artist and keeps them
 * on a second run.
 */
package com.quabeza.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quabeza.radio.task.SearchImagesTask;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest extends RadioTestBase {

	/**
	 * Names the file a bitmap was decoded from, else reports whether the drawable is the
	 * ic_launcher resource: a row showing files/drakot gives "drakot", the launcher icon gives
	 * "placeholder true".
	 */
	private static String shown(View view, int id) {
		Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable();
		String path = drawable instanceof BitmapDrawable
				? shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromPath() : null;
		return path != null ? new File(path).getName()
				: "placeholder " + (shadowOf(drawable).getCreatedFromResId() == R.drawable.ic_launcher);
	}

	@Test
	public void artistsGetTheirPictureFromTheSearchTheCacheOrTheirFixedAddress() throws Exception {
		TabsPager activity = launch();
		ListView artists = artistList(activity);
		View bach = row(artists, 3);
		View drakot = row(artists, 1);
		View clara = row(artists, 0);
		waitFor(() -> shown(bach, R.id.ivArtistItem).equals("johann-bach.png"));
		waitFor(() -> shown(drakot, R.id.ivArtistItem).equals("drakot"));
		// All searches must end before the first row can be judged to keep the placeholder.
		waitFor(() -> SearchImagesTask.threads == 0);
		assertEquals("placeholder true", shown(clara, R.id.ivArtistItem));
		View detail = tab(activity, 1);
		waitFor(() -> shown(detail, R.id.iv_artist).equals("johann-bach.png"));

		// a cached picture shows at once, with no search
		View guns = row(artists, 2);
		waitFor(() -> new File(activity.getFilesDir(), "guns-n'-roses.png").exists());
		waitFor(() -> SearchImagesTask.threads == 0);
		// A fresh row for the same artist, made once the file exists, starts no search.
		View again = row(artists, 2);
		assertEquals(0, SearchImagesTask.threads);
		assertEquals("guns-n'-roses.png", shown(again, R.id.ivArtistItem));
		assertEquals("guns-n'-roses.png", shown(guns, R.id.ivArtistItem));

		// Zorvel's comes from its fixed address when the artist tab is made with Zorvel chosen
		tap(artists, 4);
		// A second launch builds the artist tab again with Zorvel already chosen.
		Robolectric.buildActivity(TabsPager.class).setup();
		waitFor(() -> new File(activity.getFilesDir(), "zorvel").length() > 0);
	}

	private static String pictures(TabsPager activity) {
		// Sorted, since list() gives no set order.
		String[] names = activity.getFilesDir().list();
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	@Test
	public void aBulkSearchSavesEachArtistsPictureUnderItsOwnNameAndKeepsSavedOnes() throws Exception {
		TabsPager activity = launch();
		waitForBackgroundWork();
		// Emptied so the bulk search starts with nothing saved.
		for (File file : activity.getFilesDir().listFiles()) {
			file.delete();
		}
		String all = "[drakot.png, guns-n'-roses.png, johann-bach.png, zorvel.png]";
		new SearchImagesTask(activity, true).ejecutar();
		waitForBackgroundWork();
		assertEquals(all, pictures(activity));

		// a second run finds them saved and leaves them as they are
		new SearchImagesTask(activity, true).ejecutar();
		waitForBackgroundWork();
		assertEquals(all, pictures(activity));
	}
}
