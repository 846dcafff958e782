// Stand-in for the ad library's PublisherAdRequest (the ad service is not rebuilt).
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

	public static class Builder {
		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
