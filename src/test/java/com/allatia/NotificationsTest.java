/*
 * Checks local notifications. SetLocalNotification takes ';'-separated fields: an id, the message,
 * a third field, a delay in seconds and an optional colour. It schedules an RTC alarm whose
 * PendingIntent carries these details, and firing that intent posts the notification. Every call
 * answers OK, even when it schedules nothing. onlyAlarmIntent reads the saved intent of the single
 * scheduled alarm and fails the test if there is not exactly one alarm.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

  private JNexusInterface app;
  private ShadowAlarmManager alarms;

  @Before
  public void startApp() {
    Device.install(false, false);
    app = Device.start();
    alarms = shadowOf(app.getSystemService(AlarmManager.class));
  }

  private Intent onlyAlarmIntent() {
    List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
    assertEquals(1, scheduled.size());
    return shadowOf(scheduled.get(0).operation).getSavedIntent();
  }

  @Test
  public void scheduledAlarmPostsTheNotification() throws Exception {
    long now = System.currentTimeMillis();
    // The fifth field is the colour, carried as 0xFF336699 on the alarm's intent and later on the
    // notification. The alarm is set 60 s ahead, checked within 5 s.
    assertEquals("OK", Device.call(app, "SetLocalNotification", "n1;Your crops are ready;Farm;60;862362111"));
    assertEquals(0xFF336699, onlyAlarmIntent().getIntExtra("color", 0));
    ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
    assertEquals(AlarmManager.RTC, alarm.getType());
    assertEquals(now + 60_000, alarm.getTriggerAtMs(), 5_000);

    // Firing the alarm's PendingIntent and settling lets its receiver post exactly one
    // notification.
    alarm.operation.send();
    Device.settle();
    ShadowNotificationManager posted = shadowOf(app.getSystemService(android.app.NotificationManager.class));
    assertEquals(1, posted.size());
    Notification notification = posted.getAllNotifications().get(0);
    assertEquals("NOTIFICATION_CHANNEL_GENERAL", notification.getChannelId());
    // The posted title is Allatia rather than the third field, and the text is the message.
    assertEquals("Allatia", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Your crops are ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(0xFF336699, notification.color);
    // The small icon is the app's ic_notification drawable. The notification cancels itself when
    // tapped and opens JNexusInterface.
    assertEquals(app.getResources().getIdentifier("ic_notification", "drawable", app.getPackageName()),
        notification.getSmallIcon().getResId());
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertEquals(JNexusInterface.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void sameIdReplacesItsAlarmAndMessageAndKeepsItsNotificationId() {
    long now = System.currentTimeMillis();
    Device.call(app, "SetLocalNotification", "n1;text;Farm;60");
    // Reusing id n1 replaces the single alarm: it keeps its notification_id extra but takes the
    // new message and the 600 s delay. Another id adds a second alarm.
    String id = onlyAlarmIntent().getStringExtra("notification_id");
    Device.call(app, "SetLocalNotification", "n1;later;Farm;600");
    assertEquals(id, onlyAlarmIntent().getStringExtra("notification_id"));
    assertEquals("later", onlyAlarmIntent().getStringExtra("message"));
    assertEquals(now + 600_000, alarms.getScheduledAlarms().get(0).getTriggerAtMs(), 5_000);
    Device.call(app, "SetLocalNotification", "n2;other;Farm;60");
    assertEquals(2, alarms.getScheduledAlarms().size());
  }

  @Test
  public void invalidColourSchedulesWithoutAColour() {
    // A colour that does not parse leaves out the color extra, but the alarm is still scheduled.
    assertEquals("OK", Device.call(app, "SetLocalNotification", "n1;text;Farm;60;red"));
    assertFalse(onlyAlarmIntent().hasExtra("color"));
  }

  @Test
  public void missingFieldsOrBadSecondsScheduleNothingButAnswerOk() {
    // Fewer than four fields, or seconds that are not a number, schedule nothing.
    assertEquals("OK", Device.call(app, "SetLocalNotification", "n1;text"));
    assertEquals("OK", Device.call(app, "SetLocalNotification", "n1;text;Farm;soon"));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void removeAllCancelsThePendingAlarms() {
    Device.call(app, "SetLocalNotification", "n1;text;Farm;60");
    Device.call(app, "SetLocalNotification", "n2;text;Farm;90");
    // Removing all cancels every pending alarm, here two.
    assertEquals("OK", Device.call(app, "RemoveAllLocalNotifications", ""));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }
}
