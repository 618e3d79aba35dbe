package dordario.remember_me;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {

	private String task_list_str;
	PendingIntent PendingIntent_addTaskBtnIntent;
	PendingIntent PendingIntent_taskListTextView;
	RemoteViews views;
	Intent Intent_addTask;
	private DB db;

	Cursor cursor;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Shown only when the table holds no tasks at all.
		task_list_str = context.getString(R.string.no_task);

		// Build the list of today's tasks, one per line
		db = new DB(context);
		db.open();
		if (db.getTaskCount() > 0) {
			// When tasks exist but none are due today, the text stays empty instead of the no-task
			// message.
			task_list_str = "";
			cursor = db.getTodayTask();
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// Column 1 holds the task text; every line, including the last, ends with a
					// newline.
					task_list_str += cursor.getString(1) + "\n";
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// The text is built once before the loop and shared by every widget instance.
		db.close();

		final int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < N; i++) {

			Intent Intent_addTask = new Intent(context, AddTask.class);
			Intent Intent_listTask = new Intent(context, ListTask.class);

			Intent_addTask.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			Intent_listTask.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			// Create the pendingIntent
			PendingIntent_addTaskBtnIntent = PendingIntent.getActivity(context,
					0, Intent_addTask, 0);
			// Both use request code 0, yet stay distinct because their intents name different
			// activities.
			PendingIntent_taskListTextView = PendingIntent.getActivity(context,
					0, Intent_listTask, 0);

			// Get the layout for the App Widget and attach an on-click
			// listener
			// to the button
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_content);

			// Bind OnClickPendingIntent to specific view
			views.setOnClickPendingIntent(R.id.add_task_btn,
					PendingIntent_addTaskBtnIntent);
			views.setOnClickPendingIntent(R.id.appwidget_text,
					PendingIntent_taskListTextView);

			// Set the label
			views.setTextViewText(R.id.appwidget_text, task_list_str);

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetIds, views);
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
}
