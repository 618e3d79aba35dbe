/*
 * Reuses the task form to edit one saved task. The constructor swaps in the edit layout and ids,
 * and then onCreate loads the row into the form. Saving goes through the inherited saveTask, with
 * storeTask overridden to update the row and return the existing id. That id also addresses the
 * task's alarm, so re-saving reschedules it. A separate button deletes the row and cancels the
 * alarm.
 */
package dordario.remember_me;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

/**
 * The task form opened on the saved task named by the extra "task_id" (a String). Update saves the
 * changes; done-and-remove deletes the task and its alarm.
 */
public class EditTask extends AddTask {
	private int taskId;

	public EditTask() {
		layout = R.layout.edit_task;
		importantLevelGroup = R.id.update_task_important_level;
		saveButton = R.id.top_update_task_btn;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra holds the id as text, not as an int.
		taskId = Integer.parseInt(getIntent().getStringExtra("task_id"));
		db.open();
		Cursor c = db.getTask(taskId);
		// If no row has that id, the form keeps the empty defaults from AddTask.
		if (c.moveToFirst()) {
			taskDetail.setText(c.getString(1));
			String taskDeadline = c.getString(2);
			// Splits yyyyMMdd and subtracts 1 from the month for DatePicker. For example,
			// "20000105" becomes year 2000, month 0, day 5.
			deadline.updateDate(Integer.parseInt(taskDeadline.substring(0, 4)),
					Integer.parseInt(taskDeadline.substring(4, 6)) - 1,
					Integer.parseInt(taskDeadline.substring(6, 8)));
			// A loaded alarm is not re-checked against the clock here. saveTask schedules it only
			// if it is still in the future.
			alarmHour = c.getInt(3);
			alarmMinute = c.getInt(4);
			int level = c.getInt(5);
			importantLevel.check(level == 3 ? R.id.urgent
					: level == 1 ? R.id.anytime : R.id.normal);
		}
		c.close();
		db.close();
		findViewById(R.id.done_and_remove_task_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						db.open();
						db.deleteTask(taskId);
						db.close();
						// Cancels by the same task id that was used when the alarm was set.
						new Alarm().cancelAlarm(EditTask.this, taskId);
						finish();
					}
				});
	}

	@Override
	protected int storeTask(String detail, String taskDeadline, int level) {
		// The boolean result is ignored. The id returned is the one from the intent.
		db.updateTask(taskId, detail, taskDeadline, alarmHour, alarmMinute, level);
		return taskId;
	}
}
