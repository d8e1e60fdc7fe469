/* Stand-in for the ad network SDK (AdColony): the ad listener. */
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {

  public abstract void onRequestFilled(AdColonyInterstitial ad);

  public abstract void onRequestNotFilled(AdColonyZone zone);

  public abstract void onOpened(AdColonyInterstitial ad);

  public abstract void onClosed(AdColonyInterstitial ad);

  public abstract void onExpiring(AdColonyInterstitial ad);
}
