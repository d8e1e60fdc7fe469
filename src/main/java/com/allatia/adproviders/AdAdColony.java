/*
 * Adapts AdColony interstitials to the AdProvider interface. Init reads the app id and zone from
 * metadata and configures the SDK on the UI thread. It then requests the first ad. requestAd keeps
 * at most one ad loaded or loading, and listener callbacks update has_ad and checking_ad and
 * report loads and dismissals to the engine. onDestroy clears initialized, so requestAd and showAd
 * do nothing until Init runs again.
 */
package com.allatia.adproviders;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

import com.allatia.AdProvider;
import com.allatia.JNexusInterface;

public class AdAdColony extends AdProvider {

	public AdColonyInterstitial ad;
	public JNexusInterface m_parent;
	public AdProvider provider;
	public boolean last_ready = false;
	public boolean has_ad = false;
	public boolean initialized = false;
	public long last_request = 0;
	public String zoneid = "";
	/**
	 * True from the moment a request is sent until the SDK reports the ad was filled, not filled,
	 * opened or expiring.
	 */
	public volatile boolean checking_ad = false;

	public AdAdColony() {
		tier_level = TIER_MEDIUM;
		SetIsShowingFullScreenAd(false);
		provider_id  = "AdColony";
		ad           = null;
	}

	@Override
	public void Init(final JNexusInterface ctx) {
		Log("Init");
		m_parent = ctx;

		provider = this;
		final String appid = m_parent.ReadMetaData("adproviders.adcolony.appid");
		m_parent.ReadMetaData("adproviders.adcolony.secretkey");
		zoneid = m_parent.ReadMetaData("adproviders.adcolony.zone1");

		Log("configure(" + appid + ", " + zoneid + ")");

		final Runnable initTask = new Runnable() {
			@Override
			public void run() {
				// Configuration runs while holding the engine's monitor, so it doesn't interleave
				// with other code that locks the same engine object.
				synchronized(engine) {
					AdColony.configure(m_parent, appid, zoneid);
					initialized = true;
					SetIsShowingFullScreenAd(false);
					// The first request happens here, because requestAd returns early until
					// initialized is set.
					requestAd();
				}
			}
		};

		ctx.runOnUiThread(initTask);
	}

	@Override
	public void onDestroy(JNexusInterface ctx) {
		initialized = false;
	}

	@Override
	public void onStart(JNexusInterface ctx) {}

	@Override
	public void onStop(JNexusInterface ctx) {}

	@Override
	public void onPause(JNexusInterface ctx) {
		Log("onPause");
	}

	@Override
	public void onResume(JNexusInterface ctx) {
		Log("onResume");
	}

	@Override
	public String CallExtension(Object me, String extension, String params) {
		return "NOTPROCESSED";
	}

	@Override
	public boolean hasAd() {
		Log(has_ad ? "has ad" : "no ad");
		return has_ad;
	}

	@Override
	public void appEnteredForeground() {}

	@Override
	public synchronized void requestAd() {
		Log("requestAd");

		if(!initialized)
			return;

		boolean actually_has_ad = false;
		// Skipped while an ad is held or a fetch is pending. The method holds the provider lock, so
		// two callers can't both pass this check; checking_ad is volatile for the SDK's callbacks.
		if (has_ad) {
			actually_has_ad = true;
			Log("requestAd cancelled, already has ad");
		}

		else if (checking_ad) {
			actually_has_ad = true;
			Log("requestAd cancelled, already fetching ad");
		}

		if (actually_has_ad)
			return;

		// provider is this object, so this re-enters the monitor the synchronized method already
		// holds; showAd takes the same lock.
		synchronized (provider) {
			checking_ad = true;

			AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {
				@Override
				public void onClosed(AdColonyInterstitial ad) {
					SetIsShowingFullScreenAd(false);
					Log("close");
					// Clearing has_ad lets the next requestAd fetch a fresh interstitial, since a
					// shown ad cannot be shown again.
					has_ad = false;
					engine.dismissedAd(provider);
				}

				@Override
				public void onExpiring(AdColonyInterstitial ad) {
					checking_ad = false;
					Log("expire");
					// An expired ad is reported to the engine as a dismissal so it stops counting
					// on this provider's ad.
					engine.dismissedAd(provider);
					has_ad = false;
				}

				@Override
				public void onOpened(AdColonyInterstitial ad) {
					checking_ad = false;
					SetIsShowingFullScreenAd(true);
					Log("open");
				}

				@Override
				public void onRequestFilled(AdColonyInterstitial ad) {
					// Kept so showAd can display it later.
					AdAdColony.this.ad = ad;
					has_ad = true;
					checking_ad = false;
					engine.adLoadingSuccess(provider);
					Log("req filled");
				}

				@Override
				public void onRequestNotFilled(AdColonyZone zone) {
					AdAdColony.this.ad = null;
					// No engine callback is made on a no-fill; clearing checking_ad lets a later
					// requestAd try again.
					checking_ad = false;
					Log("req not filled");
					has_ad = false;
				}
			};

			AdColony.requestInterstitial(zoneid, listener);
			Log("req zone " + zoneid);
		}
	}

	@Override
	public void hideAd() {
		Log("hideAd");
	}

	@Override
	public void showAd() {

		if(!initialized)
			return;

		Log("showAd");

		synchronized(provider) {
			Log("ad is " + (ad == null ? "null" : "ready"));

			// When no ad is held or show() is false, has_ad is reset and the engine is told through
			// dismissedAd.
			if (ad != null && ad.show()) {
				Log("show");
			} else {
				Log("not show");
				has_ad = false;
				engine.dismissedAd(this);
			}
		}
	}

	@Override
	public boolean IsIncentivized() {
		// Always reports its ads as incentivized.
		return true;
	}
		
};
