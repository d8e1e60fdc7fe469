/*
 * Mediates fullscreen ads across provider classes loaded by reflection, keeping one selected
 * ordinary provider and one selected incentivized provider. String commands arrive through
 * CallExtension. Init and preload run on background threads, and every other command answers
 * NOTPROCESSED until initProviders has finished. Availability checks walk the providers as a ring
 * with nextProvider, preferring higher tiers and marking each visited provider tried_this_round,
 * so resetProviders must clear those flags before a fresh search. Providers report back through
 * dismissedAd, adLoadingSuccess and adLoadingFailed, which update retry and viability state and
 * may rotate the selection while holding this object's monitor.
 */
package com.allatia;

import android.os.SystemClock;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class AdEngine implements SimpleComponent {

  public static final String DEFAULT_ADSPACE = "default_interstitial";

  /**
   * A provider whose class can't be loaded or instantiated is only logged, so the engine runs with
   * whatever subset loads; the order of these calls sets the ring order.
   */
  private void tryAddProvider(String classname) {
    AdProvider provider = GetProvider(classname);
    if (provider != null) {
      Log("loading " + classname);
      adProviders.add(provider);
    } else {
      Log(classname + " not loaded");
    }
  }
    
  /**
   * Commands are matched by exact name, and init and preload return YES as soon as their worker
   * thread starts, before any provider is ready. Once the engine has started, any command not
   * handled here is offered to each provider in list order, and the first answer other than
   * NOTPROCESSED is returned.
   */
  @Override
  public String CallExtension(Object the_this, String the_func, String the_params) {
    if (the_func.compareTo("ADS_InitProviders") == 0) {
      Log(the_func + ": " + the_params);
      Runnable r = new Runnable() {

        @Override
        public void run() {
          initProviders();
        }
      };

      Thread t = new Thread(r);
      t.setName("ADS_initilizer");
      t.start();
      return "YES";

    } else if (the_func.compareTo("ADS_PreloadFullscreenAd") == 0) {
      Log(the_func + ": " + the_params);
      final Runnable r = new Runnable() {

        @Override
        public void run() {
          // initProviders is synchronized and returns early once started, so this thread either
          // waits for a concurrent init or skips it before asking the ordinary selection for an
          // ad.
          initProviders();
          resetProviders(false);
          requestAd(false);
        }
      };
      Thread t = new Thread(r);
      t.setName("ADS_initilizer");
      t.start();

      return "YES";
    } else if (!ad_engine_started) {
      return "NOTPROCESSED";
    } else if (the_func.compareTo("ADS_HasAdV2") == 0) {

      // Only incentivized providers get their tried flags cleared, so the search covers just that
      // subset; any other parameter falls back to the plain ADS_HasAd path.
      if (the_params != null && !the_params.isEmpty() && the_params.compareTo("INCENTIVIZED_VIDEO") == 0) {
        resetProviders(true);
        boolean result = hasIncentivizedAd();
        if (!result) {
          Log("No Incentivized ads, stats for Incentivized Ad Providers:");
          for (AdProvider adProvider : adProviders) {
            Log("  " + adProvider.toString());
          }
        }
        return (result) ? "YES" : "NO";
      } else {
        return CallExtension(the_this, "ADS_HasAd", the_params);
      }

    } else if (the_func.compareTo("ADS_HasAd") == 0) {
      Log(the_func + ": " + the_params);
      String[] params = (the_params != null ? the_params : "").split(",");
      int n = 0;
      try {
        n = Integer.parseInt(params[0]);
        n = Integer.parseInt(params[1]);
        n = Integer.parseInt(params[2]);
        n = Integer.parseInt(params[3]);
      } catch (Exception e) {
      }

      // Clears the tried flags on every provider so hasAd can walk the whole ring again; otherwise
      // providers tried in an earlier check would end the search early.
      resetProviders(false);
      boolean result = hasAd();
      if (!result) {
        Log("No ads, stats for Ad Providers:");
        for (AdProvider adProvider : adProviders) {
          Log("  " + adProvider.toString());
        }
      }
      return (result) ? "YES" : "NO";
    } else if (the_func.compareTo("ADS_HideAd") == 0) {
      Log(the_func + ": " + the_params);
      hideAd();
      return "YES";
    } else if (the_func.compareTo("ADS_ShowFullscreenAd") == 0) {
      Log(the_func + ": " + the_params);
      if (the_params != null && !the_params.isEmpty() && the_params.compareTo("INCENTIVIZED_VIDEO") == 0) {
        showAd(true);          
      } else {
        showAd(false);
      }

      return "YES";
    } else if (the_func.compareTo("ADS_IsShowingFullscreenAd") == 0) {

      if (isShowingFullScreenAd()) {
        return "YES";
      } else {
        return "0";
      }
    }

    String result;

    for (int n = 0; n < adProviders.size(); n++) {
      result = adProviders.get(n).CallExtension(the_this, the_func, the_params);
      if (result.compareTo("NOTPROCESSED") != 0) {
        return result;
      }
    }

    return "NOTPROCESSED";
  }

  /**
   * Builds the class by name through its public no-argument constructor; any failure there is
   * logged and yields null.
   */
  public <T> T GetProvider(String className) {
    T t = null;
    try {
      t = (T) Class.forName(className).newInstance();
    } catch (Exception ex) {
      Log("Failed to get ad provider '" + className + "': " + ex.getMessage());
    }
    return t;
  }

  public JNexusInterface m_parent;
  /**
   * Kept in load order. Ordinary indices address this list directly, while incentivized indices
   * count only the providers whose IsIncentivized is true.
   */
  public List<AdProvider> adProviders = null;
  public AdProvider selected_provider = null;
  public AdProvider selected_incentivized_provider = null;
  /**
   * The tier a search currently accepts; nextProvider resets it to TIER_EXCELLENT and lowers it
   * each time the walk wraps back to its start.
   */
  public int current_tier;
  public int current_provider_index;
  public int current_incentivized_tier;
  public int current_incentivized_provider_index;
  /**
   * Set only at the end of initProviders, and nearly every public entry point checks it first.
   */
  public boolean ad_engine_started = false;
  public Events main_event = new Events();
  public int ad_retries;
  /**
   * Counts the non-viable providers skipped in a row by nextProvider and resets when a viable one
   * is chosen.
   */
  public int provider_retries;

  @Override
  public void onCreate(JNexusInterface context) {
    Log("OnCreate");
    m_parent = context;
    ad_engine_started = false;
    // Tier searches start at the best tier and step down.
    current_tier = AdProvider.TIER_EXCELLENT;
    adProviders = new LinkedList<>();
    
    for (int n = 0; n < adProviders.size(); n++) {
      adProviders.get(n).onCreate(m_parent);
    }
  }

  @Override
  public void onDestroy(JNexusInterface context) {
    Log("onDestroy");
    for (int n = 0; n < adProviders.size(); n++) {
      adProviders.get(n).onDestroy(context);
    }
  }

  @Override
  public void onStart(JNexusInterface context) {
    Log("onStart");
    for (int n = 0; n < adProviders.size(); n++) {
      adProviders.get(n).onStart(context);
    }
  }

  @Override
  public void onStop(JNexusInterface context) {
    Log("onStop");
    for (int n = 0; n < adProviders.size(); n++) {
      adProviders.get(n).onStop(context);
    }
  }

  @Override
  public void onPause(JNexusInterface context) {
    Log("onPause");
    for (int n = 0; n < adProviders.size(); n++) {
      adProviders.get(n).onPause(context);
    }
  }

  @Override
  public void onResume(JNexusInterface context) {
    Log("onResume");
    for (int n = 0; n < adProviders.size(); n++) {
      adProviders.get(n).onResume(context);
    }
    // Resume goes to every provider, but only the current ordinary selection is told that the app
    // returned to the foreground.
    appEnteredForeground();
  }

  public void Log(String message) {
    JNexusInterface.PrintDebug("AdEngine: " + message);
  }

  /**
   * The started check inside this synchronized method makes init run once, even when both worker
   * threads call it.
   */
  public synchronized void initProviders() {
    if (ad_engine_started) {
      return;
    }
    Log("Initializing ad engine");
    List<String> providerClasses = new LinkedList<>();
    providerClasses.add("com.allatia.adproviders.AdAdColony");
    providerClasses.add("com.allatia.adproviders.AdVungle");
    providerClasses.add("com.allatia.adproviders.AdUnity");
        
    for (String classname: providerClasses) {
      tryAddProvider(classname);
    }
    
    Log("--Initializing providers");

    // After this loop the ordinary selection is the last provider, but nextProvider below
    // reselects from current_provider_index, which still starts at 0. Each provider gets the
    // engine reference before its own Init runs.
    for (int i = 0; i < adProviders.size(); i++) {
      setProvider(i, false);
      AdProvider adProvider = adProviders.get(i);
      adProvider.SetEngine(this);
      adProvider.Init(m_parent);
    }

    Log("--Provider init end");
    // Seeded from uptime and used only when nextProvider finds no candidate, to pick a random
    // starting index.
    Random r = new Random(SystemClock.uptimeMillis());

    // With a single provider nextProvider always returns false, because its only candidate is the
    // already-tried first provider, so the random pick is then index 0.
    if (!nextProvider(false)) {
      current_provider_index = r.nextInt(adProviders.size());
    }
    
    if (!nextProvider(true)) {
      // nextProvider(true) is true when no provider is incentivized, so the bound is at least one.
      current_incentivized_provider_index = r.nextInt(getIncetivizedAdCount());
    }

    // Counters are zeroed after the walks above, so skips made during init don't carry over.
    ad_retries = 0;
    provider_retries = 0;
    ad_engine_started = true;
    
    // nextProvider stores the index of the provider it selects, so these calls keep its selection
    // or apply the random fallback.
    setProvider(current_provider_index, false);
    setProvider(current_incentivized_provider_index, true);
    
    Log("Init complete");

  }

  /**
   * Walks the ring forward from the stored index. It marks the start as tried and accepts the
   * first untried provider whose tier_level equals the accepted tier. Each time the walk returns
   * to the start the tier drops by one, and reaching 0 returns false. Example with tiers [4,2,2]
   * starting at 0: indices 1 and 2 fail at tier 4, the return to 0 lowers the tier to 3, the next
   * return lowers it to 2, and then index 1 is accepted.
   */
  public boolean nextProvider(boolean incentivized) {

    Log("nextProvider");

    synchronized (this) {
      
      AdProvider first_provider;
      int connected_provider_count = adProviders.size();
      int provider_index;
      
      if (incentivized) {
        // For incentivized searches the index counts incentivized providers only and wraps at
        // their count.
        connected_provider_count = 0;
        for (AdProvider adProvider : adProviders) {
          if (adProvider.IsIncentivized()) {
            connected_provider_count++;
          }
        }
      }

      provider_index = (!incentivized ? current_provider_index : current_incentivized_provider_index);
      setProvider(provider_index, incentivized);
      first_provider = (!incentivized ? selected_provider : selected_incentivized_provider);
      
      // With no incentivized provider there is nothing to walk; the selection stays empty.
      if (first_provider == null) {
        return true;
      }

      first_provider.tried_this_round = true;

      // Both tiers reset here, so a search for either kind also restarts the accepted tier of the
      // other kind.
      current_tier = AdProvider.TIER_EXCELLENT;
      current_incentivized_tier = AdProvider.TIER_EXCELLENT;

      while (true) {

        ++provider_index;
        if (provider_index >= connected_provider_count) {
          provider_index = 0;
        }

        setProvider(provider_index, incentivized);
        if (incentivized) {
          current_incentivized_provider_index = provider_index;
        } else {
          current_provider_index = provider_index;
        }
        
        // With one candidate the walk lands back on the first provider, which is already marked
        // tried, so the check after the loop returns false.
        if (connected_provider_count == 1) {
          Log("Only one provider available, using that.");
          break;
        }        

        if (!incentivized) {
          if (!selected_provider.tried_this_round && current_tier == selected_provider.tier_level) {
            Log("Found available provider.");
            break;
          } else if (first_provider == selected_provider) {
            Log("Moving to a lower tier");
            current_tier--;
          }
          if (current_tier <= 0) {
            Log("No providers available.");
            return false;
          }
        } else if (incentivized && selected_incentivized_provider != null) {
          if (!selected_incentivized_provider.tried_this_round && current_incentivized_tier == selected_incentivized_provider.tier_level) {
            Log("Found available incentivized provider.");
            break;
          } else if (first_provider == selected_incentivized_provider) {
            Log("Moving to a lower tier");
            current_incentivized_tier--;
          }
          if (current_incentivized_tier <= 0) {
            Log("No providers available.");
            return false;
          }
        }
      }
      
      AdProvider inspected_provider = selected_provider;
      if (incentivized) {
        inspected_provider = selected_incentivized_provider;
      }
      
      if (inspected_provider == null) {
        return true;
      }
      
      Log("Provider switched from " + first_provider.provider_id + " (tier " + first_provider.tier_level + ") to " + inspected_provider.provider_id + " (tier " + inspected_provider.tier_level + ")");

      // Only the single-candidate break can reach this point with a tried provider, since every
      // other break requires an untried one.
      if (inspected_provider.tried_this_round) {
        Log("Tried all providers this round, pausing");
        return false;
      }

      inspected_provider.tried_this_round = true;
      // A non-viable pick is marked tried and the search recurses from it. Each pass marks one
      // more provider tried, so the recursion ends once no untried provider remains at any tier.
      if (!inspected_provider.provider_viable) {
        Log("Skipped over " + inspected_provider.provider_id + " for not being viable.");
        provider_retries++;
        return nextProvider(incentivized);
      } else {
        provider_retries = 0;
      }
      // A fresh selection starts its per-round show count at zero, which dismissedAd uses to
      // decide when to rotate.
      inspected_provider.ads_shown_this_round = 0;
      return true;
    }
  }

  /**
   * Counts providers, not ads, that report IsIncentivized.
   */
  public int getIncetivizedAdCount() {
    int count = 0;
    for (AdProvider p : adProviders) {
      if (p.IsIncentivized()) {
        count++;
      }
    }    
    return count;
  }
  
  /**
   * A provider that already has an ad ready is left untouched, so repeated calls don't stack
   * requests on it.
   */
  public void requestAd(boolean incentivized) {
    if (!hasConnectivity()) {
      Log("No internet connection, can't fetch live ads.");
      return;
    }
    if (!ad_engine_started) {
      return;
    }

    Log("requestAd()");
    synchronized (this) {
      
      AdProvider curr_provider = selected_provider;
      if (incentivized) {
        curr_provider = selected_incentivized_provider;
      }

      if (!curr_provider.hasAd()) {
        Log("Fetching ad for " + curr_provider.provider_id);

        curr_provider.requestAd();
      } else {
        Log(curr_provider.provider_id + " already had ad ready, no request done.");
      }
    }
  }

  /**
   * Counts the show and reports completion for incentivized providers, then refills the ordinary
   * slot. On a provider's second dismissal since it was selected, the ordinary selection rotates
   * first, and if rotation finds nothing no request is made. The request always targets the
   * ordinary selection, which may differ from cap.
   */
  public void dismissedAd(AdProvider cap) {
    cap.ads_shown_this_round++;
    cap.ads_shown_this_session++;
    
    if (cap.IsIncentivized()) {
      Events.nx_custom_event_t args = new Events.nx_custom_event_t();
      args.custom_name = "VIDEO_AD_VIEW_COMPLETED";
      args.parm1 = "";
      args.parm2 = "";
      NativeFunctions.send_custom_event(args);
    }

    Log("Dismissed " + cap.provider_id + " ad");

    if (cap.ads_shown_this_round > 1) {
      if (!nextProvider(false)) {
        return;
      }
    }

    Log("Requesting ad for " + cap.provider_id);
    requestAd(false);
  }

  /**
   * If the ordinary selection has no ad, this asks it for one, rotates and checks the next
   * provider. The recursion ends when a provider has an ad, connectivity is lost or nextProvider
   * runs out of untried providers. Java monitors are reentrant, so the recursive call re-enters
   * the lock it already holds.
   */
  public boolean hasAd() {
    if (!ad_engine_started) {
      return false;
    }
    Log("hasAd()");
    
    synchronized (this) {

      AdProvider cap = selected_provider;

      Log(cap.provider_id + ".hasAd()");
      boolean has_ad = cap.hasAd();
      Log(cap.provider_id + " ad status " + has_ad);

      if (!has_ad) {
        if (!hasConnectivity()) {
          Log("hasAd: No internet connection, can't fetch live ads.");
          return false;
        }
        requestAd(false);
        
        if (!nextProvider(false)) {
          return false;
        }
        Log("hasAd: Doing another loop.");
        return hasAd();
      }
      return true;
    }
  }    

  /**
   * Runs the same search as hasAd, but over the incentivized ring.
   */
  public boolean hasIncentivizedAd() {
    if (!ad_engine_started) {
      return false;
    }
    Log("hasIncentivizedAd()");
    
    synchronized (this) {

      AdProvider cap = selected_incentivized_provider;

      Log(cap.provider_id + ".hasAd()");
      boolean has_ad = cap.hasAd();
      Log(cap.provider_id + " incentivized ad status " + has_ad);

      if (!has_ad) {
        if (!hasConnectivity()) {
          Log("hasIncentivizedAd: No internet connection, can't fetch live ads.");
          return false;
        }
        requestAd(true);
        
        if (!nextProvider(true)) {
          return false;
        }
        Log("hasIncentivizedAd: Doing another loop.");
        return hasIncentivizedAd();
      }
      return has_ad;
    }
  }    
  
  public boolean hasConnectivity() {
    return this.m_parent.TestConnection();
  }
  
  /**
   * Shows from whichever selection matches the flag, then reports a LogEvent to the parent
   * carrying the provider id, its tier and the incentivized flag.
   */
  public void showAd(boolean incentivized) {
    if (!ad_engine_started) {
      return;
    }

    AdProvider cap = selected_provider;
    
    if (incentivized) {
      cap = selected_incentivized_provider;    
    }
    
    Log("Showing ad from " + cap.provider_id);

    cap.showAd();

    m_parent.CallExtension(null, "LogEvent", "AdProvider,ShowAd," + cap.provider_id + ",Tier," + cap.tier_level + ",Incetivized," + incentivized);
  }

  /**
   * A success restores viability, so a provider dropped by adLoadingFailed can be chosen again
   * once it later loads.
   */
  public void adLoadingSuccess(AdProvider cap) {
    Log("Ad loading success with " + cap.provider_id);
    cap.ad_retries = 0;
    cap.provider_viable = true;
    m_parent.CallExtension(null, "LogEvent", "AdProvider,SuccessAdLoading," + cap.provider_id);
  }

  /**
   * The 31st failure since the last success marks the provider non-viable. Only a failure of the
   * current ordinary selection rotates, and the new selection is asked for an ad only if it
   * differs and is viable; failures of the incentivized selection are just counted.
   */
  public void adLoadingFailed(AdProvider cap) {
    Log("Ad loading failed with " + cap.provider_id + " (tried " + cap.ad_retries + " times)");
    synchronized (this) {
      
      cap.ad_retries++;
      
      if (cap.ad_retries > 30) {
        Log("Provider failed " + cap.ad_retries + "retries, invalidating provider");
        cap.provider_viable = false;         
      }
      
      m_parent.CallExtension(null, "LogEvent", "AdProvider,FailAdLoading," + cap.provider_id);

      if (selected_provider == cap) {
        Log("Current provider " + cap.provider_id + " failed, moving to next provider");
        if (!nextProvider(false)) {
          return;
        }
        if (cap != selected_provider && selected_provider.provider_viable) {
          requestAd(false);
        }
      }
    }
  }

  /**
   * Only the ordinary selection is hidden.
   */
  public void hideAd() {
    if (!ad_engine_started) {
      return;
    }
    AdProvider cap = selected_provider;
    if (cap == null) {
      return;
    }
    cap.hideAd();
  }

  /**
   * false clears every provider's tried flag; true clears only the incentivized ones and leaves
   * the ordinary walk state as it was.
   */
  public void resetProviders(boolean incentivized) {
    for (int n = 0; n < adProviders.size(); n++) {
      AdProvider provider = adProviders.get(n);
      if (!incentivized || provider.IsIncentivized()) {
        provider.tried_this_round = false;
      }
    }
  }

  /**
   * An incentivized index counts only incentivized providers. For example, with [A, B*, C*] where
   * * marks incentivized, index 1 selects C. An incentivized index past the end leaves the
   * selection unchanged.
   */
  public void setProvider(int provider_index, boolean incentivized) {
    if (!incentivized) {
      selected_provider = adProviders.get(provider_index);
    } else {
      int incentivized_index = 0;
      for (AdProvider p : adProviders) {
        if (p.IsIncentivized()) {
          if (incentivized_index == provider_index) {
            selected_incentivized_provider = p;
            break;
          }
          incentivized_index++;
        }
      }
    }
  }

  public void appEnteredForeground() {
    Log("appEnteredForeground");
    synchronized (this) {
      if (selected_provider == null) {
        return;
      }
      selected_provider.appEnteredForeground();
    }
  }

  /**
   * Only the ordinary selection is asked.
   */
  public boolean isShowingFullScreenAd() {
    if (!ad_engine_started) {
      return false;
    }
    return selected_provider.isShowingFullScreenAd();
  }
}
