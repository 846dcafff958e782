/*
 * Checks the options menu that TabsPager shows and Utilidades' info dialog under Robolectric. The
 * item helper finds a menu entry by its title. The select helper fires that entry, runs the main
 * looper's queued work and returns the next activity start the shadow recorded. The icon helper
 * reports which drawable resource an item's icon was made from, so the Random toggle can be
 * checked by its picture as well as its preference.
 */
package com.quabeza.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.quabeza.radio.utilidades.Utilidades;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilidadesTest extends RadioTestBase {

	/**
	 * Fails with the missing title instead of returning null, so a renamed entry gives a clear
	 * error.
	 */
	private static MenuItem item(TabsPager activity, String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(title)) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static Intent select(TabsPager activity, String title) {
		// FEATURE_OPTIONS_PANEL is the feature id used when an options-menu item is chosen.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(activity, title));
		shadowOf(Looper.getMainLooper()).idle();
		// Pops the oldest recorded start that has not been read yet, so each select sees only its
		// own intent.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static int icon(MenuItem item) {
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	@Test
	public void optionsMenuTogglesRandomAndStartsItsIntents() throws Exception {
		TabsPager activity = launch();
		// Random starts on, shown with random_p; the first selection turns it off and swaps the
		// icon, and the second restores both.
		assertEquals(R.drawable.random_p, icon(item(activity, "Random")));
		select(activity, "Random");
		assertFalse(Utilidades.getPrefRandom(activity));
		assertEquals(R.drawable.random, icon(item(activity, "Random")));
		select(activity, "Random");
		assertTrue(Utilidades.getPrefRandom(activity));
		assertEquals(R.drawable.random_p, icon(item(activity, "Random")));

		// Sharing goes through a chooser whose wrapped intent carries the store link as its text.
		Intent share = select(activity, "share");
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.quabeza.classicalradio",
				share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("market://details?id=com.quabeza.classicalradio"),
				select(activity, "Rate").getData());
		// For a mailto URI, the scheme-specific part is the address.
		assertEquals("contact@mail.example", select(activity, "Email").getData().getSchemeSpecificPart());
		// Minimize finishes the activity.
		select(activity, "minimize");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void infoDialogOpensTheNewAppsStorePageOrItsWebPage() throws Exception {
		TabsPager activity = launch();
		Utilidades.showInfoDialog(activity, "A new radio is out");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new radio is out", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://details?id=com.quabeza.classicalradio"),
				shadowOf(activity).getNextStartedActivity().getData());

		// with no store app the web page opens
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=com.quabeza.classicalradio"));
		// Only the web intent is given a resolving activity, so it is the one that gets started.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		Utilidades.showInfoDialog(activity, "again");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}
}
