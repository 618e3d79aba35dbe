/*
 * Schedules, cancels and delivers task alarms through AlarmManager. setAlarm and cancelAlarm build
 * a broadcast PendingIntent keyed by the task id, so both resolve to the same pending alarm for a
 * task. When the alarm fires, onReceive posts the detail carried in the intent as a notification
 * that opens ListTask.
 */
package dordario.remember_me;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sets and cancels a task's alarm, one PendingIntent per task id, and posts the task's detail as a
 * notification when the alarm goes off.
 */
public class Alarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Tapping the notification opens ListTask, and auto-cancel removes the notification at
		// that point.
		PendingIntent openApp = PendingIntent.getActivity(context, 0,
				new Intent(context, ListTask.class), 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.app_logo)
				.setContentTitle(context.getString(R.string.remember_me_notification))
				.setContentText(intent.getStringExtra(ListTask.ALARM_ID))
				.setContentIntent(openApp).setAutoCancel(true).build();
		((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
				intent.getIntExtra("task_id", 0), notification);
	}

	public void setAlarm(Context context, int taskId, long time, String detail) {
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
		alarmManager(context).set(AlarmManager.RTC_WAKEUP, time,
				pendingIntent(context, taskId, detail));
	}

	public void cancelAlarm(Context context, int taskId) {
		// Passing null for the detail still finds the alarm that setAlarm registered, because
		// PendingIntent matching ignores extras. The request code and target class are what match.
		alarmManager(context).cancel(pendingIntent(context, taskId, null));
	}

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent pendingIntent(Context context, int taskId,
			String detail) {
		Intent intent = new Intent(context, Alarm.class);
		intent.putExtra("task_id", taskId);
		intent.putExtra(ListTask.ALARM_ID, detail);
		// The request code is the task id, so each task has its own slot. FLAG_UPDATE_CURRENT
		// swaps in the new extras when a task's alarm is set again.
		return PendingIntent.getBroadcast(context, taskId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
