/*
 * Base for one ad network. The engine reads and writes its public fields (tried flag, retries,
 * viability, tier and show counts) to rank and rotate providers, while subclasses supply loading,
 * showing and hiding. Tiers run from 1 to 4, a higher tier is preferred, and a new provider
 * defaults to the lowest.
 */
package com.allatia;

public abstract class AdProvider implements SimpleComponent {

  abstract public boolean hasAd();

  abstract public void requestAd();

  abstract public void Init(JNexusInterface jni);
  abstract public void showAd();
  abstract public void hideAd();
  abstract public void appEnteredForeground();

  public void Log(String message) {
    JNexusInterface.PrintDebug(provider_id + ": " + message);
  }

  public boolean provider_viable = true;
  public boolean tried_this_round;
  public int ad_retries;
  public int ads_shown_this_round;
  public int ads_shown_this_session;
  public String provider_id;
  public AdEngine engine;
  /**
   * Stays true for five frames after showing was last switched on. For example, an ad shown at
   * frame 100 reports true through frame 104 even if it was cleared earlier.
   */
  public boolean isShowingFullScreenAd() {
    return currently_showing_fs_ad || JNexusInterface.current_frame < time_when_shown_fs_ad + 5;
  }
  public boolean currently_showing_fs_ad;
  public long time_when_shown_fs_ad;
  public int tier_level = TIER_POOR;
  public static final int TIER_POOR = 1;
  public static final int TIER_MEDIUM = 2;
  public static final int TIER_GOOD = 3;
  public static final int TIER_EXCELLENT = 4;

  @Override
  public String toString() {
    return this.provider_id + " (" + (hasAd()?"has ad, ":"") + (provider_viable?"viable, ":"")+ (tried_this_round?"tried this round, ":"") + ")";
  }

  public void SetEngine(AdEngine adEngine) {
    engine = adEngine;
  }

  public void SetIsShowingFullScreenAd(boolean state) {
    currently_showing_fs_ad = state;
    if (state) {
      time_when_shown_fs_ad = JNexusInterface.current_frame;
    }
  }
  
  @Override
  public void onCreate(JNexusInterface context) {
  }
  
  /**
   * Subclasses override this to join the incentivized ring, which the engine counts and indexes
   * through this method.
   */
  public boolean IsIncentivized() {
    return false;
  }
}
