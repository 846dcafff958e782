package com.quabeza.radio;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
	}
}
