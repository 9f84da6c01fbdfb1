package com.google.android.gms.ads;

/** Stand-in for the ad service's listener; the stand-in service never calls it. */
public class AdListener {
	public void onAdLoaded() {
	}
}
