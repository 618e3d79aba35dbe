/*
 * Runs a form that saves a task and can schedule an alarm for it. onCreate finds the views and
 * wires two buttons: the alarm button opens a time picker that feeds setAlarmTime, and the save
 * button runs saveTask. saveTask checks the detail, encodes the deadline and importance, and
 * stores the row through storeTask. It then schedules an Alarm under the returned task id if a
 * future alarm time was chosen. Subclasses change the layout and ids in their constructor, which
 * runs before onCreate reads them, and override storeTask to update a row instead of inserting
 * one.
 */
package dordario.remember_me;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/**
 * The task form: detail, deadline (today by default), importance and an optional alarm time.
 * EditTask fills the same form from a saved task.
 */
public class AddTask extends Activity {
	/**
	 * The layout and view ids are fields rather than constants so that a subclass constructor can
	 * point this same code at a different layout.
	 */
	protected int layout = R.layout.add_task;
	protected int importantLevelGroup = R.id.add_task_important_level;
	protected int saveButton = R.id.top_add_task_btn;
	protected DB db;
	protected EditText taskDetail;
	protected DatePicker deadline;
	protected RadioGroup importantLevel;
	protected Button alarmButton;
	/**
	 * An hour and minute of -1 mean no alarm. That pair is also what gets stored for a task
	 * without one.
	 */
	protected int alarmHour = -1;
	protected int alarmMinute = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		db = new DB(this);
		taskDetail = (EditText) findViewById(R.id.field_task_detail);
		deadline = (DatePicker) findViewById(R.id.task_deadline_datepicker);
		importantLevel = (RadioGroup) findViewById(importantLevelGroup);
		alarmButton = (Button) findViewById(R.id.set_alarm_btn);
		alarmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at the current time, in 24-hour mode.
				Calendar now = Calendar.getInstance();
				new TimePickerDialog(AddTask.this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hour,
									int minute) {
								setAlarmTime(hour, minute);
							}
						}, now.get(Calendar.HOUR_OF_DAY),
						now.get(Calendar.MINUTE), true).show();
			}
		});
		findViewById(saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTask();
			}
		});
	}

	/** Takes an alarm time on the deadline day, unless that time has already passed. */
	protected void setAlarmTime(int hour, int minute) {
		// The check uses whatever deadline day is selected now. A time that is already past on
		// that day is refused, and the previous choice is kept.
		if (alarmTime(hour, minute).before(Calendar.getInstance())) {
			Toast.makeText(this, R.string.alarm_passed, Toast.LENGTH_SHORT).show();
			return;
		}
		alarmHour = hour;
		alarmMinute = minute;
		alarmButton.setText(String.format("%02d:%02d", hour, minute));
		Toast.makeText(this, R.string.alarm_set, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds the alarm instant from the deadline picker's date and the given time, with seconds
	 * and milliseconds zeroed. For example, a deadline of 5 Jan 2000 with hour 8 and minute 15
	 * gives 2000-01-05 08:15:00.000 in the device's default time zone.
	 */
	protected Calendar alarmTime(int hour, int minute) {
		Calendar time = Calendar.getInstance();
		time.set(deadline.getYear(), deadline.getMonth(),
				deadline.getDayOfMonth(), hour, minute, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time;
	}

	/**
	 * Does nothing but show a toast when the trimmed detail is empty. Otherwise it stores the
	 * task, possibly schedules its alarm, and closes the screen.
	 */
	protected void saveTask() {
		String detail = taskDetail.getText().toString().trim();
		if (detail.length() == 0) {
			Toast.makeText(this, R.string.please_fill_in_task_detail,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// DatePicker months start at 0, hence the +1. For example, 5 January 2000 becomes
		// "20000105".
		String taskDeadline = String.format("%04d%02d%02d", deadline.getYear(),
				deadline.getMonth() + 1, deadline.getDayOfMonth());
		int checked = importantLevel.getCheckedRadioButtonId();
		// Urgent maps to 3 and anytime maps to 1. Any other id, including -1 when nothing is
		// checked, gives 2.
		int level = checked == R.id.urgent ? 3 : checked == R.id.anytime ? 1 : 2;
		db.open();
		int taskId = storeTask(detail, taskDeadline, level);
		db.close();
		// The time is checked again here because the deadline may have changed after the alarm was
		// picked. A time that has passed is stored with the task but not scheduled.
		if (alarmHour >= 0) {
			Calendar time = alarmTime(alarmHour, alarmMinute);
			if (time.after(Calendar.getInstance())) {
				new Alarm().setAlarm(this, taskId, time.getTimeInMillis(), detail);
			}
		}
		Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Inserts a new row and returns its id, which becomes the alarm's request code. The hour and
	 * minute are taken from the fields, not from parameters.
	 */
	protected int storeTask(String detail, String taskDeadline, int level) {
		return db.insertTask(detail, taskDeadline, alarmHour, alarmMinute, level);
	}
}
