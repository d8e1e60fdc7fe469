/*
 * Robolectric tests of the ad engine. Each test starts a fresh app with Device.install(false,
 * false) and Device.start and then works either through the activity's extension calls or through
 * Device helpers that drive calls, frames and lifecycle. Several tests build a separate engine
 * over Recorder providers to exercise provider rotation, failure counting and dismissal directly.
 * Events sent to the engine are checked in NativeFunctions.received against the COMPLETED text.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adcolony.sdk.AdColony;
import com.allatia.adproviders.AdAdColony;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

  /**
   * The exact entry expected in NativeFunctions.received when a rewarded video completes, with
   * both parameters empty.
   */
  private static final String COMPLETED = "send_custom_event(VIDEO_AD_VIEW_COMPLETED, , )";

  /** An ad provider that records what the engine tells it. */
  static class Recorder extends AdProvider {
    /**
     * Keeps the calls in the order they arrive; tests compare the whole list.
     */
    final List<String> told = new ArrayList<>();
    final boolean incentivized;
    /**
     * Sets the hasAd answer, which is false unless a test changes it.
     */
    boolean ad;

    /**
     * provider_id and tier_level are fields inherited from AdProvider.
     */
    Recorder(String id, int tier, boolean incentivized) {
      provider_id = id;
      tier_level = tier;
      this.incentivized = incentivized;
    }

    @Override public boolean hasAd() { return ad; }
    @Override public void requestAd() { told.add("request"); }
    @Override public void Init(JNexusInterface jni) { told.add("init"); }
    @Override public void showAd() { told.add("show"); }
    @Override public void hideAd() { told.add("hide"); }
    @Override public void appEnteredForeground() { told.add("foreground"); }
    @Override public boolean IsIncentivized() { return incentivized; }
    @Override public void onDestroy(JNexusInterface context) {}
    @Override public void onStart(JNexusInterface context) {}
    @Override public void onStop(JNexusInterface context) {}
    @Override public void onPause(JNexusInterface context) {}
    @Override public void onResume(JNexusInterface context) {}
    /**
     * Never answers an extension call, so it never competes with the app's components.
     */
    @Override public String CallExtension(Object data, String func, String params) { return "NOTPROCESSED"; }
  }

  private JNexusInterface app;

  @Before
  public void startApp() {
    Device.install(false, false);
    app = Device.start();
  }

  private AdEngine engine() {
    // The AdEngine is the first component added in onCreate.
    return (AdEngine) app.components.get(0);
  }

  /** An engine of its own over the given providers, started, the first one selected. */
  private AdEngine engineWith(AdProvider... providers) {
    // This engine is not in app.components, so the activity's lifecycle and extension calls never
    // reach it; tests call it directly.
    AdEngine engine = new AdEngine();
    engine.onCreate(app);
    engine.adProviders.addAll(Arrays.asList(providers));
    for (AdProvider provider : providers) {
      // Each provider gets a back-reference to this engine, which the engine's callbacks need.
      provider.SetEngine(engine);
    }
    // The started flag is set directly, so ADS_InitProviders is never run and the providers are
    // never initialized.
    engine.ad_engine_started = true;
    // Selects index 0 both as the regular provider and as the incentivized one.
    engine.setProvider(0, false);
    engine.setProvider(0, true);
    return engine;
  }

  @Test
  public void initProvidersLoadsAdColonyOnceEvenWithAPreloadAndFillsAnAd() {
    // Before the engine starts, no component handles HasAd.
    assertEquals("NOTPROCESSED", app.CallExtension(null, "ADS_HasAd", "1,2,3,4"));
    // holds each thread at the engine's first log line, for up to a second, until the other is there
    CyclicBarrier together = new CyclicBarrier(2);
    // The replacement stream prints nothing and acts only on the engine's init log line. When both
    // calls reach that line, the two-party barrier releases them together; a thread that arrives
    // alone waits one second, and the swallowed timeout lets it go on.
    ShadowLog.stream = new PrintStream(System.out) {
      @Override
      public void println(String line) {
        if (line.endsWith("Initializing ad engine")) {
          try {
            together.await(1, TimeUnit.SECONDS);
          } catch (Exception alone) {
          }
        }
      }
    };
    assertEquals("YES", app.CallExtension(null, "ADS_InitProviders", ""));
    assertEquals("YES", Device.call(app, "ADS_PreloadFullscreenAd", ""));
    // Restores Robolectric's default log output for later tests.
    ShadowLog.stream = null;
    assertTrue(engine().ad_engine_started);
    // A single provider after two start paths shows that AdColony was loaded only once.
    assertEquals(1, engine().adProviders.size());
    assertEquals("AdColony", engine().selected_provider.provider_id);
    // The same AdColony instance serves as both the regular and the incentivized provider.
    assertSame(engine().selected_provider, engine().selected_incentivized_provider);
    assertEquals("YES", Device.call(app, "ADS_HasAd", "1,2,3,4"));
    assertEquals("YES", Device.call(app, "ADS_HasAdV2", "INCENTIVIZED_VIDEO"));
    // A null ad type is also answered YES.
    assertEquals("YES", Device.call(app, "ADS_HasAdV2", null));
  }

  @Test
  public void preloadStartsTheEngineAndFetchesAnAd() {
    assertEquals("YES", Device.call(app, "ADS_PreloadFullscreenAd", ""));
    // The preload leaves the AdColony provider holding a fetched ad.
    assertTrue(((AdAdColony) engine().selected_provider).has_ad);
  }

  @Test
  public void hasAdIsNoWhenTheZoneIsNotFilled() {
    Device.call(app, "ADS_InitProviders", "");
    AdAdColony colony = (AdAdColony) engine().selected_provider;
    // Reconfigures AdColony with another zone and clears the provider's flag; every kind of query
    // must then answer NO.
    AdColony.configure(app, "app-placeholder", "another-zone");
    colony.has_ad = false;
    assertEquals("NO", Device.call(app, "ADS_HasAd", "1,2,3,4"));
    assertEquals("NO", Device.call(app, "ADS_HasAdV2", "INCENTIVIZED_VIDEO"));
    assertEquals("NO", Device.call(app, "ADS_HasAdV2", "OTHER"));
  }

  @Test
  public void watchedAdCountsAsShowingForFiveFramesThenCompletesTheVideoAndFetchesTheNext() {
    Device.call(app, "ADS_InitProviders", "");
    // Six frames with no ad shown; the IsShowing answer "0" means not showing.
    Device.frames(6);
    assertEquals("0", app.CallExtension(null, "ADS_IsShowingFullscreenAd", ""));
    assertEquals("YES", app.CallExtension(null, "ADS_ShowFullscreenAd", "INCENTIVIZED_VIDEO"));
    AdAdColony colony = (AdAdColony) engine().selected_provider;
    assertTrue(colony.currently_showing_fs_ad);
    assertFalse(NativeFunctions.received.contains(COMPLETED));
    // One frame after the show, the provider is no longer showing and COMPLETED has been sent
    // exactly once. IsShowing still answers YES here and turns back to "0" five frames later.
    Device.frames(1);
    assertFalse(colony.currently_showing_fs_ad);
    assertEquals(1, Collections.frequency(NativeFunctions.received, COMPLETED));
    assertEquals("YES", app.CallExtension(null, "ADS_IsShowingFullscreenAd", ""));
    Device.frames(5);
    assertEquals("0", app.CallExtension(null, "ADS_IsShowingFullscreenAd", ""));
    // Another incentivized ad is available again after the completed one.
    assertEquals("YES", app.CallExtension(null, "ADS_HasAdV2", "INCENTIVIZED_VIDEO"));
  }

  @Test
  public void adThatCannotBeShownIsDismissedAndCompletesTheVideo() {
    Device.call(app, "ADS_InitProviders", "");
    // A show with an empty type sends no completion, while the incentivized show below is
    // dismissed and does.
    app.CallExtension(null, "ADS_ShowFullscreenAd", "");
    assertFalse(NativeFunctions.received.contains(COMPLETED));
    app.CallExtension(null, "ADS_ShowFullscreenAd", "INCENTIVIZED_VIDEO");
    assertTrue(NativeFunctions.received.contains(COMPLETED));
  }

  @Test
  public void hideAndForegroundReachTheSelectedProvider() {
    Device.call(app, "ADS_InitProviders", "");
    Recorder recorder = new Recorder("R", AdProvider.TIER_GOOD, false);
    // The selected provider is swapped directly, so the hide and the resume must reach the
    // recorder.
    engine().selected_provider = recorder;
    app.CallExtension(null, "ADS_HideAd", "");
    // The pause and resume lifecycle reaches the provider only as the foreground notice, which
    // arrives after the hide.
    Device.controller.pause().resume();
    assertEquals(Arrays.asList("hide", "foreground"), recorder.told);
  }

  @Test
  public void nextProviderWalksDownTheTiersSkippingTheStartAndTriedOnes() {
    // start is selected at index 0 and is skipped. The walk goes excellent, then good, then
    // medium, and a fourth call finds nothing left and returns false.
    Recorder start = new Recorder("start", AdProvider.TIER_EXCELLENT, false);
    Recorder medium = new Recorder("medium", AdProvider.TIER_MEDIUM, false);
    Recorder excellent = new Recorder("excellent", AdProvider.TIER_EXCELLENT, false);
    Recorder good = new Recorder("good", AdProvider.TIER_GOOD, false);
    AdEngine engine = engineWith(start, medium, excellent, good);
    assertTrue(engine.nextProvider(false));
    assertSame(excellent, engine.selected_provider);
    assertTrue(engine.nextProvider(false));
    assertSame(good, engine.selected_provider);
    assertTrue(engine.nextProvider(false));
    assertSame(medium, engine.selected_provider);
    assertFalse(engine.nextProvider(false));
  }

  @Test
  public void nextProviderSkipsANonViableProvider() {
    Recorder start = new Recorder("start", AdProvider.TIER_POOR, false);
    Recorder failing = new Recorder("failing", AdProvider.TIER_EXCELLENT, false);
    Recorder working = new Recorder("working", AdProvider.TIER_EXCELLENT, false);
    // Although failing is listed first in the same tier, its non-viable flag makes the walk pick
    // working.
    failing.provider_viable = false;
    AdEngine engine = engineWith(start, failing, working);
    assertTrue(engine.nextProvider(false));
    assertSame(working, engine.selected_provider);
  }

  @Test
  public void incentivizedIndexesAndWalksCountOnlyIncentivizedProvidersAndEndWhenThereIsNone() throws Exception {
    Recorder plain = new Recorder("plain", AdProvider.TIER_EXCELLENT, false);
    Recorder first = new Recorder("first", AdProvider.TIER_EXCELLENT, true);
    Recorder second = new Recorder("second", AdProvider.TIER_EXCELLENT, true);
    AdEngine engine = engineWith(plain, first, second);
    // Incentivized indexes count only incentivized providers, [first, second], so index 1 is
    // second.
    engine.setProvider(1, true);
    assertSame(second, engine.selected_incentivized_provider);
    // Index 2 is past the two incentivized providers; the selection stays on second and no
    // exception is thrown.
    engine.setProvider(2, true);
    assertSame(second, engine.selected_incentivized_provider);
    assertEquals(2, engine.getIncetivizedAdCount());
    try {
      // A regular index past the three providers throws, and the regular selection stays on plain.
      engine.setProvider(3, false);
      throw new AssertionError("a regular index past the end must throw");
    } catch (IndexOutOfBoundsException expected) {
      assertSame(plain, engine.selected_provider);
    }
    // the walk starts from incentivized index 0, the first incentivized provider
    assertTrue(engine.nextProvider(true));
    assertSame(second, engine.selected_incentivized_provider);
    // The provider at the starting index is marked tried; the non-incentivized provider is
    // untouched.
    assertTrue(first.tried_this_round);
    assertFalse(plain.tried_this_round);

    // With no incentivized provider, the walk runs on a daemon thread joined for five seconds, so
    // a walk that never returns leaves walked[0] false and fails the assertion instead of hanging
    // the run.
    AdEngine none = engineWith(new Recorder("plain", AdProvider.TIER_GOOD, false));
    boolean[] walked = new boolean[1];
    Thread walk = new Thread(() -> walked[0] = none.nextProvider(true));
    walk.setDaemon(true);
    walk.start();
    walk.join(5000);
    assertTrue(walked[0]);
  }

  @Test
  public void loadingFailuresInvalidateAfterThirtyOneAndMoveTheRotationOn() {
    Recorder selected = new Recorder("selected", AdProvider.TIER_GOOD, false);
    Recorder next = new Recorder("next", AdProvider.TIER_GOOD, false);
    Recorder other = new Recorder("other", AdProvider.TIER_GOOD, false);
    AdEngine engine = engineWith(selected, next, other);
    // Thirty failures keep the provider viable and the thirty-first marks it non-viable; a success
    // then restores it and resets ad_retries to 0.
    for (int i = 0; i < 30; i++) {
      engine.adLoadingFailed(other);
    }
    assertTrue(other.provider_viable);
    engine.adLoadingFailed(other);
    assertFalse(other.provider_viable);
    engine.adLoadingSuccess(other);
    assertTrue(other.provider_viable);
    assertEquals(0, other.ad_retries);

    // A failure on the selected provider moves the selection to the next one, which is asked for
    // an ad once.
    engine.adLoadingFailed(selected);
    assertSame(next, engine.selected_provider);
    assertEquals(Arrays.asList("request"), next.told);
  }

  @Test
  public void dismissalsCompleteIncentivizedVideosAndRotateFromTheSecond() {
    Recorder video = new Recorder("video", AdProvider.TIER_GOOD, true);
    Recorder plain = new Recorder("plain", AdProvider.TIER_GOOD, false);
    AdEngine engine = engineWith(video, plain);
    // Dismissing a non-incentivized ad sends no completion. The first video dismissal completes
    // the video and keeps video selected, by then asked for ads twice; the second dismissal
    // rotates to plain, which is asked once.
    engine.dismissedAd(plain);
    assertFalse(NativeFunctions.received.contains(COMPLETED));
    engine.dismissedAd(video);
    assertTrue(NativeFunctions.received.contains(COMPLETED));
    assertSame(video, engine.selected_provider);
    assertEquals(Arrays.asList("request", "request"), video.told);
    engine.dismissedAd(video);
    assertSame(plain, engine.selected_provider);
    assertEquals(Arrays.asList("request"), plain.told);
  }
}
