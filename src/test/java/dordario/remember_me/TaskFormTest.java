/*
 * Robolectric tests of the add and edit task forms, covering the task database, the alarm manager
 * and notifications. Helpers pick an alarm time through the form's time picker dialog, read
 * scheduled alarms from the shadow AlarmManager, and count stored tasks through a DB that is
 * opened and closed for each count. Each test drives a form through its views. The list then goes
 * through pause, stop, restart, start and resume before its rows are checked against what was
 * saved.
 */
package dordario.remember_me;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static dordario.remember_me.ListTaskTest.context;
import static dordario.remember_me.ListTaskTest.day;
import static dordario.remember_me.ListTaskTest.launch;
import static dordario.remember_me.ListTaskTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskFormTest {

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * The alarm button must open a TimePickerDialog as the latest dialog, or the cast fails;
	 * pressing the positive button applies the time.
	 */
	private static void pickAlarm(AddTask form, int hour, int minute) {
		form.findViewById(R.id.set_alarm_btn).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * The DB has to be opened before getTaskCount, and it is closed after each count.
	 */
	private static long taskCount() {
		DB db = new DB(context()).open();
		long count = db.getTaskCount();
		db.close();
		return count;
	}

	@Test
	public void addedTaskIsListedAndItsAlarmNotifies() {
		ActivityController<ListTask> list = launch();
		list.get().findViewById(R.id.add_task_btn).performClick();
		Intent add = shadowOf(list.get()).getNextStartedActivity();
		AddTask form = Robolectric.buildActivity(AddTask.class, add).setup().get();
		// Tomorrow comes from the same clock as day(1), so the picker date, the expected row and
		// the alarm time agree.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		((EditText) form.findViewById(R.id.field_task_detail)).setText("Dentist");
		((DatePicker) form.findViewById(R.id.task_deadline_datepicker)).updateDate(
				tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
				tomorrow.get(Calendar.DAY_OF_MONTH));
		((RadioGroup) form.findViewById(R.id.add_task_important_level)).check(R.id.urgent);
		pickAlarm(form, 9, 30);
		assertEquals("Alarm set", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.top_add_task_btn).performClick();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());

		list.pause().stop().restart().start().resume();
		String deadline = day(1);
		// day(1) is read in yyyyMMdd form, so characters 6–8 give the day and 4–6 the month,
		// making dd/MM. "Dentist|Urgent|" is 15 characters and the date 5, so only the first 20
		// characters of the row are compared.
		assertEquals("Dentist|Urgent|" + deadline.substring(6, 8) + "/" + deadline.substring(4, 6),
				rows(list.get()).get(0).substring(0, 20));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The expected trigger time is tomorrow at 09:30:00.000, which is the picked 9:30 with
		// seconds and milliseconds set to zero.
		tomorrow.set(Calendar.HOUR_OF_DAY, 9);
		tomorrow.set(Calendar.MINUTE, 30);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		assertEquals(tomorrow.getTimeInMillis(), alarm.triggerAtTime);

		// Firing the alarm and then idling the main looper runs whatever receives it, and that
		// posts the notification carrying the task detail.
		alarms().fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		List<Notification> posted = shadowOf((NotificationManager) context()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("Remember Me reminder", shadowOf(posted.get(0)).getContentTitle());
		assertEquals("Dentist", shadowOf(posted.get(0)).getContentText());
	}

	@Test
	public void emptyDetailAndPassedAlarmAreRefused() {
		AddTask form = Robolectric.buildActivity(AddTask.class).setup().get();
		((DatePicker) form.findViewById(R.id.task_deadline_datepicker)).updateDate(2000, 0, 5);
		pickAlarm(form, 23, 59);
		assertEquals("That time has already passed", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.top_add_task_btn).performClick();
		assertEquals("Please fill in the task detail", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// With an empty detail, neither a task nor an alarm is stored.
		assertEquals(0, taskCount());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void tappedTaskIsEditedThenRemoved() {
		// The id that addTask returns is what the list passes to EditTask, as the string extra
		// task_id.
		int id = ListTaskTest.addTask("Dentist", "20991231", 2);
		ActivityController<ListTask> list = launch();
		ListView tasks = (ListView) list.get().findViewById(R.id.task_list);
		// Clicking the first row's view stands in for tapping the task.
		tasks.performItemClick(tasks.getAdapter().getView(0, null, tasks), 0, 0);
		Intent edit = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(Integer.toString(id), edit.getStringExtra("task_id"));

		EditTask form = Robolectric.buildActivity(EditTask.class, edit).setup().get();
		EditText detail = (EditText) form.findViewById(R.id.field_task_detail);
		DatePicker deadline = (DatePicker) form.findViewById(R.id.task_deadline_datepicker);
		assertEquals("Dentist", detail.getText().toString());
		assertEquals(2099, deadline.getYear());
		// DatePicker months count from 0, so 11 is the December of the 20991231 deadline, and
		// level 2 loads as the normal button.
		assertEquals(11, deadline.getMonth());
		assertEquals(31, deadline.getDayOfMonth());
		assertEquals(R.id.normal, ((RadioGroup) form.findViewById(R.id.update_task_important_level))
				.getCheckedRadioButtonId());
		detail.setText("Dentist at ten");
		pickAlarm(form, 10, 0);
		form.findViewById(R.id.top_update_task_btn).performClick();
		list.pause().stop().restart().start().resume();
		// The edit replaces the detail, keeps the level and date, and leaves exactly one alarm
		// scheduled for the task.
		assertEquals(List.of("Dentist at ten|Normal|31/12 (Thu)"), rows(list.get()));
		assertEquals(1, alarms().getScheduledAlarms().size());

		// A second EditTask built from the same intent acts on the same task id; done-and-remove
		// deletes it and cancels its alarm.
		form = Robolectric.buildActivity(EditTask.class, edit).setup().get();
		form.findViewById(R.id.done_and_remove_task_btn).performClick();
		assertTrue(form.isFinishing());
		assertEquals(0, taskCount());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
