/*
 * Boots the app under Robolectric and checks its broad paths: extension calls sent to its
 * components, the frame counter, rotation readings reaching the engine's key states, XML lookups
 * and manifest meta-data. Every test calls Device.install before Device.start, so the billing
 * service and the rotation sensor are registered before the activity is created and settled. Key
 * states and the frame counter are static, so they are read from NativeFunctions and
 * JNexusInterface rather than from the activity instance.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void startCreatesTheFiveComponentsEachAnsweringItsOwnCalls() {
    Device.install(true, false);
    JNexusInterface app = Device.start();
    // A call that no component answers comes back as NOTPROCESSED, and ADS_HasAd with these
    // parameters gets the same answer.
    assertEquals(5, app.components.size());
    assertEquals("OK", app.CallExtension(null, "RemoveAllLocalNotifications", ""));
    assertEquals("YES", app.CallExtension(null, "IAP_IsAvailable", ""));
    assertEquals("YES", app.CallExtension(null, "Facebook_IsAvailable", ""));
    assertEquals("NOTPROCESSED", app.CallExtension(null, "ADS_HasAd", "1,2,3,4"));
    assertEquals("NOTPROCESSED", app.CallExtension(null, "NO_SUCH_CALL", ""));
    // Only the difference is checked, so frames that passed during start do not matter. Install
    // pauses the choreographer, so each Device.frames step moves the clock by one frame delay and
    // the counter by exactly one.
    long frame = JNexusInterface.current_frame;
    Device.frames(20);
    assertEquals(frame + 20, JNexusInterface.current_frame);
  }

  @Test
  public void rotationEventsReachTheKeyStatesWhileTheAppIsResumed() {
    Device.install(false, true);
    JNexusInterface app = Device.start();
    SensorManager manager = app.getSystemService(SensorManager.class);
    Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    // a quarter turn about the vertical axis: azimuth -pi/2, level device
    float half = (float) Math.sqrt(0.5);
    shadowOf(manager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(sensor, new float[] {0, 0, half, half}).build());
    assertEquals(0f, NativeFunctions.keystates.get(Sensors.K_ROTATION_X), 1e-4f);
    assertEquals(0f, NativeFunctions.keystates.get(Sensors.K_ROTATION_Y), 1e-4f);
    assertEquals((float) (-Math.PI / 2), NativeFunctions.keystates.get(Sensors.K_ROTATION_Z), 1e-4f);
    // Pausing must leave no sensor listener, and resuming must register exactly one again.
    Device.controller.pause();
    assertTrue(shadowOf(manager).getListeners().isEmpty());
    Device.controller.resume();
    assertEquals(1, shadowOf(manager).getListeners().size());
  }

  @Test
  public void withoutARotationSensorNothingIsRegistered() {
    Device.install(false, false);
    JNexusInterface app = Device.start();
    ShadowSensorManager manager = shadowOf(app.getSystemService(SensorManager.class));
    assertTrue(manager.getListeners().isEmpty());
  }

  @Test
  public void xmlReaderReadsAttributesAndValuesAndFailsPlainly() {
    Device.install(false, false);
    XmlReader reader = new XmlReader(Device.start());
    // Attribute paths give the same answer through ReadNodeAttribute and ReadNodeValue. A path
    // that selects nothing, such as the type of GEMS, and a malformed path both give an empty
    // string rather than null or an exception.
    assertTrue(reader.OpenFilePak("in-app-purchases/in-app-purchases.xml"));
    assertEquals("no_ads", reader.ReadNodeAttribute("/root/array[@id='ITEMS']/node[@id='NO_ADS']/@google_iap"));
    assertEquals("CONSUMABLE", reader.ReadNodeValue("/root/array[@id='ITEMS']/node[@id='COINS_100']/@type"));
    assertEquals("", reader.ReadNodeAttribute("/root/array[@id='ITEMS']/node[@id='GEMS']/@type"));
    assertEquals("", reader.ReadNodeValue("/root/array[@id='ITEMS']/node[@id='GEMS']/@type"));
    assertEquals("", reader.ReadNodeValue("/root/["));

    // A missing file and XML that does not parse both give false, and the failed parse leaves doc
    // null.
    assertFalse(reader.OpenFilePak("no/such.xml"));
    assertFalse(reader.OpenData("<root><unclosed></root>".getBytes(StandardCharsets.UTF_8)));
    assertNull(reader.doc);
  }

  @Test
  public void appConfigReadsMetaDataAndHasNoConfig() {
    Device.install(false, false);
    AppConfig config = Device.start().appConfig;
    // Manifest meta-data is read by key and an absent key gives an empty string. With no config
    // present, ReadConfig gives an empty string and ReadConfigLong gives 0.
    assertEquals("zone-placeholder", config.ReadMetaData("adproviders.adcolony.zone1"));
    assertEquals("", config.ReadMetaData("no.such.key"));
    assertEquals("", config.ReadConfig("game.licensekey"));
    assertEquals(0, config.ReadConfigLong("game.licensekey"));
  }
}
