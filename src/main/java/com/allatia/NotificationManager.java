/*
 * Schedules local notifications through the alarm service and shows them when the alarm broadcast
 * comes back to this receiver. CallExtension("SetLocalNotification") splits a semicolon-separated
 * parameter string and puts the text, title, optional color and a numeric notification id into a
 * broadcast Intent aimed at this same class. It then hands that Intent to AlarmManager. onReceive
 * builds the notification only from the Intent's extras and never reads the instance fields, so
 * the id map and pending-intent list matter only to the instance that handles the extension calls.
 * onCreate must run before CallExtension, because it sets m_parent and alarm_service.
 */
package com.allatia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class NotificationManager extends BroadcastReceiver implements SimpleComponent {

	/**
	 * Every PendingIntent passed to the alarm service, kept so RemoveAllLocalNotifications can
	 * cancel them; the list is emptied only by that call.
	 */
	public ArrayList<PendingIntent>	m_pending_intents = new ArrayList<PendingIntent>();
	public JNexusInterface m_parent;
	public AlarmManager alarm_service;
	/**
	 * Maps the caller's string id to the int id used with notify(); a repeated string id gets its
	 * old number back, so a rescheduled notification replaces the earlier one instead of stacking.
	 * Numbers start at 0 and are held in memory only.
	 */
	public Hashtable<String, Integer> notification_ids = new Hashtable<String, Integer>();
	public int    next_notification_id = 0;
	public static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_GENERAL";
	public static final String NOTIFICATION_CHANNEL_NAME = "General";
	
	private void Log(String msg) {
		JNexusInterface.PrintDebug("NotificationManager: " + msg);
	}
	
	@Override
	public void onCreate(JNexusInterface ctx) {
		m_parent = ctx;
        alarm_service = (AlarmManager) m_parent.getSystemService(android.content.Context.ALARM_SERVICE);
        
        // Notification channels exist only from API 26, so the channel is created only there; the
        // builder in onReceive names this channel on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
	}

	@Override
	public void onDestroy(JNexusInterface ctx) {}
	
	@Override
	public void onStart(JNexusInterface ctx) {}

	@Override
	public void onStop(JNexusInterface ctx) {}

	@Override
	public void onPause(JNexusInterface ctx) {}
	
	@Override
	public void onResume(JNexusInterface ctx) {}



	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log("Received intent");
		try {
			String id      = intent.getStringExtra("id");
			String message = intent.getStringExtra("message");
			String alert   = intent.getStringExtra("alert");
			String time    = intent.getStringExtra("time");
			String notification_id_str = intent.getStringExtra("notification_id");
			// A missing or non-numeric extra makes parseInt throw, and the catch below logs it, so
			// nothing is posted.
			int    notification_id = Integer.parseInt(notification_id_str);
			
			// getIdentifier returns 0 when the package has no drawable named ic_notification.
			int notification_icon = ctx.getResources().getIdentifier("ic_notification", "drawable", ctx.getPackageName());

	        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID);
	        builder.setContentTitle(alert);
	        builder.setSmallIcon(notification_icon);
	        builder.setAutoCancel(true);
	        builder.setOnlyAlertOnce(true);
	        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
	        
	        long when = new Date().getTime();
	        builder.setWhen(when);
	        
	        builder.setContentText(message);
	        
			// The color extra is present only when the caller passed a fifth parameter that
			// parsed, and it is already rotated into ARGB order.
			if (intent.hasExtra("color")) {
				int notify_color = intent.getIntExtra("color", 0);
				builder.setColor(notify_color);
			}

	        // Create an Intent for the activity you want to start
	        Intent resultIntent = new Intent(ctx, JNexusInterface.class);

			// Tapping the notification opens the JNexusInterface activity; every notification uses
			// the same request code 0.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, 0);

	        builder.setContentIntent(resultPendingIntent);
	        android.app.NotificationManager NM = (android.app.NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification final_notification = builder.build();
	        // Posting with an id that is already shown replaces that notification.
	        NM.notify(notification_id, final_notification);
			Log("Successfully set notification");
		} catch (Exception e) {
			Log("Exception while setting notification");
			e.printStackTrace();
		}
	}

	@Override
	public String CallExtension(Object me, String extension, String params) {
		if (extension.compareTo("SetLocalNotification") == 0) {
			try {
				Log("Local Notification: " + params);
				// Expected form is "id;message;alert;time[;color]", with time in seconds from now;
				// fewer than four fields throws, is logged by the outer catch, and still returns
				// "OK".
				String args[] = params.split(";");
				
				String id = args[0];
				String message = args[1];
				String alert   = args[2];
				String time    = args[3];

				// For example, a time field of "3600" sets the alarm one hour after this call.
				int itime = Integer.parseInt(time);

				// fire time is now plus the given number of seconds
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.SECOND, itime);
				long calendar_time = calendar.getTimeInMillis();
				
				Intent notificationIntent = new Intent(m_parent, NotificationManager.class);
				// The data URI "notification:<id>" makes the Intents for different ids differ for
				// PendingIntent matching, so each id keeps its own alarm and scheduling the same
				// id again replaces its earlier alarm.
				notificationIntent.setData(Uri.fromParts("notification", id, null));
				notificationIntent.putExtra("id", id);
				notificationIntent.putExtra("message", message);
				
				// The 'alert' is the application label when it can be read,
				// otherwise the value given in params
				
				String alert_name = "";

				try {
					// The label comes from the first declared activity's nonLocalizedLabel; if
					// that label is null, toString throws, alert_name stays empty, and the alert
					// from params is used.
					alert_name = m_parent.getPackageManager().getPackageInfo(m_parent.getPackageName(), PackageManager.GET_ACTIVITIES).activities[0].nonLocalizedLabel.toString();
				} catch (Exception e) {
					// if we can't get app name from the context, we'll use the default
				}

				if (alert_name.length() > 0)
					notificationIntent.putExtra("alert", alert_name); // Application name
				else
					notificationIntent.putExtra("alert", alert); // Otherwise, if it can't get app name, just use what the parameter contains				

				
				notificationIntent.putExtra("time", time);
				if (args.length >= 5) {
					try {
						int notify_rgba = Integer.parseInt(args[4]);
						// Rotates the packed RGBA value left by 24 bits to move alpha to the top
						// byte, as Android's ARGB needs: 0x33669980 becomes 0x80000000 |
						// 0x00336699 = 0x80336699.
						notify_rgba = ((notify_rgba << 24) | (notify_rgba >>> 8));
						notificationIntent.putExtra("color", notify_rgba);
					}
					catch(Exception lc) {
						Log(params + ", Invalid color, must be a packed integer in RGBA format (" + lc.getMessage() + ")");
					};
				}

				int notification_id;
				if (notification_ids.containsKey(id))
					notification_id = notification_ids.get(id);
				else {
					notification_id = next_notification_id++;
					notification_ids.put(id, notification_id);
				}

				notificationIntent.putExtra("notification_id", "" + notification_id);
				
				// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
				// so a rescheduled id carries the new message and time.
				PendingIntent contentIntent = PendingIntent.getBroadcast(m_parent, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// RTC uses wall-clock time and does not wake the device; the alarm is delivered
				// when the device is next awake.
				alarm_service.set(AlarmManager.RTC, calendar_time, contentIntent);
				
				m_pending_intents.add(contentIntent);
				Log("Notification set OK, will fire at " + calendar.getTime().toString());
			} catch (Exception e) {
				Log(params + ", ERROR " + e.getMessage());
			}
			// Returning "OK" marks the extension as handled even when scheduling failed;
			// "NOTPROCESSED" at the end marks a name this component does not handle.
			return "OK";
		} else if (extension.compareTo("RemoveAllLocalNotifications") == 0) {
			try {
				// Cancels only alarms that have not fired yet; notifications already on screen are
				// left in place.
				for (PendingIntent contentIntent: m_pending_intents) {
					alarm_service.cancel(contentIntent);
					contentIntent.cancel();
				}
				m_pending_intents.clear();
			}catch (Exception e) {
				Log("ERROR " + e.getMessage());
			}
			return "OK";
		}
		return "NOTPROCESSED";
	}

}
