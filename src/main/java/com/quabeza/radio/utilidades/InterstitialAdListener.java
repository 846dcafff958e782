/*
 * Reacts to the life-cycle callbacks of one PublisherInterstitialAd. As soon as the ad finishes
 * loading it is shown, and load failures are logged with a readable reason. showInterstitial is
 * used by the callbacks and can also be called from outside. Each call that reaches show also
 * records the time through AdView.setAdvertiseShownTime.
 */
package com.quabeza.radio.utilidades;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class InterstitialAdListener extends AdListener {
	private static final String LOG_TAG = Datos.APP_NAME;
	private Activity mainActivity;
	private PublisherInterstitialAd interstitial;

	public InterstitialAdListener(Activity mainActivity, PublisherInterstitialAd interstitial) {
		super();
		this.mainActivity = mainActivity;
		this.interstitial = interstitial;
	}

	@Override
	public void onAdLoaded() {
		android.util.Log.d(LOG_TAG, "onAdLoaded");
		showInterstitial(false);
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
		android.util.Log.d(LOG_TAG, message);
	}

	/**
	 * Shows the ad when it is loaded, or in any case when forzar is true. A null ad does nothing.
	 * Only a call that reaches show updates the shown time.
	 */
	public void showInterstitial(boolean forzar) {
		if (interstitial != null) {
			if (interstitial.isLoaded() || forzar) {
				interstitial.show();
				AdView.setAdvertiseShownTime();
			} else {
				android.util.Log.d(LOG_TAG, "Interstitial ad was not ready to be shown.");
			}
		}
	}

	@Override
	public void onAdOpened() {
		android.util.Log.d(LOG_TAG, "onAdOpened");
		showInterstitial(false);
	}

	@Override
	public void onAdClosed() {
		android.util.Log.d(LOG_TAG, "onAdClosed");
	}

	@Override
	public void onAdLeftApplication() {
		android.util.Log.d(LOG_TAG, "onAdLeftApplication");
	}

	/**
	 * Maps the four AdRequest error codes to short text for the log. Any other code gives "Unknown
	 * error".
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		default:
			errorReason = "Unknown error";
			break;
		}
		return errorReason;
	}

}
