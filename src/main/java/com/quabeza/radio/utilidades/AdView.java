package com.quabeza.radio.utilidades;

/**
 * Keeps the time an interstitial was last shown.
 */
public class AdView {
	public static long advertiseShownTime = 0;

	public static void setAdvertiseShownTime() {
		advertiseShownTime = System.currentTimeMillis();
	}
}
