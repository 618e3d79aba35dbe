/*
 * Shows the stored tasks in a list filtered by a display mode saved in shared preferences, and
 * lets the user open, add, delete and share tasks. onCreate reads the launch counter, language and
 * mode from the "setting" preferences, sets up the ad banner and push registration, then calls
 * fillTaskList. fillTaskList opens DB, picks a cursor for the mode, turns each row into a map of
 * id, detail, importance label and formatted deadline, and binds those maps through a
 * SimpleAdapter. listData is shared state: the click and context-menu handlers look up the touched
 * row by its position in it. Deleting a task removes its row and alarm, refreshes the home-screen
 * widgets and starts this activity again, while onRestart and the spinner listener refill the
 * list.
 */
package dordario.remember_me;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import hk.gartano.android.FTUIBannerAdView;
import hk.gartano.android.Fantastic;
import hk.gartano.android.FantasticPush;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class ListTask extends Activity {
	/**
	 * Option and context menu item ids; onMenuItemSelected and onContextItemSelected switch on
	 * these values.
	 */
	private static final int INSERT_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int SETTING_ID = Menu.FIRST + 3;
	private static final int SHARING_ID = Menu.FIRST + 4;
	/**
	 * Passed to showDialog on a first launch and matched in onCreateDialog.
	 */
	private static final int FIRST_TIME_LAUNCH_DIALOG_ID = 8;
	private DB db;
	public static final String ALARM_ID = "alarm";
	private int task_id; // task rowid
	private int mListPos; // position of long pressed item
	private Intent intent;
	Button addTaskButton;
	ListView taskList;
	private TextView no_task_txt;
	SimpleAdapter listItemAdapter;
	/**
	 * Row picked by the last item click or delete context item; the delete confirmation reads its
	 * task_detail for the toast, so it still has to hold that row when the OK button is pressed.
	 */
	HashMap<String, Object> map;
	/**
	 * Rows bound to the list, in cursor order; positions from click and context-menu events index
	 * into it.
	 */
	ArrayList<HashMap<String, Object>> listData;
	AdapterView.AdapterContextMenuInfo info;
	AlertDialog.Builder builder;
	AlertDialog alert;
	public static final String SETTING = "setting";
	private Spinner displayModeSpinner;
	SharedPreferences preferences;
	/**
	 * Language code read from preferences, "zh" when unset.
	 */
	public static String preferenceLang;
	public static String langSetting = "setting_language";
	public static String displayMode = "display_mode";
	/**
	 * Preference key for a launch counter: 0 means the welcome dialog has not yet been answered,
	 * and each later start increments it.
	 */
	public static String noOfTimeLanuch = "no_of_time_lanuch";
	SharedPreferences.Editor PE;
	int timeLanuched;
	/**
	 * Index of the display mode; spinner positions 0 to 3 have the same values as the TASK_*
	 * constants, so it can be passed straight to fillTaskList.
	 */
	public int spinnerPos = 0;
	final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	// app code and key
	public static final String APP_CODE = "YOUR_APP_CODE";
	public static final String APP_KEY = "YOUR_APP_KEY";

	// constant used for query task
	private final int TASK_ALL = 0;
	private final int TASK_OVERDUE = 1;
	private final int TASK_URGENT = 2;
	private final int TASK_THIS_MONTH = 3;

	/** Called when the activity is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_task);
		setTitle(getString(R.string.app_name));

		// setup fantastic api
		Fantastic.setup(APP_CODE, APP_KEY);

		addTaskButton = (Button) findViewById(R.id.add_task_btn);

		Animation myAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_left);
		findViewById(R.id.home).startAnimation(myAnimation);

		taskList = (ListView) findViewById(R.id.task_list);

		no_task_txt = (TextView) findViewById(R.id.no_task_txt);

		displayModeSpinner = (Spinner) findViewById(R.id.display_mode);
		displayModeSpinner
				.setOnItemSelectedListener(new CustomOnItemSelectedListener());
		// The preference reads sit in a try block so that if any of them fails the screen is still
		// built with spinnerPos left at 0 (all tasks).
		try {
			preferences = getSharedPreferences(SETTING, MODE_PRIVATE);
			timeLanuched = preferences.getInt(noOfTimeLanuch, 0);

			// A zero count means no language has been picked yet, so the welcome dialog is shown
			// and only its buttons write the counter (as 1). Otherwise the stored count is bumped,
			// e.g. 3 becomes 4.
			if (timeLanuched == 0) {
				showDialog(FIRST_TIME_LAUNCH_DIALOG_ID);
			} else {
				PE = preferences.edit();
				PE.putInt(noOfTimeLanuch, (timeLanuched + 1));
				PE.commit();
				timeLanuched = preferences.getInt(noOfTimeLanuch, 0);
			}

			preferenceLang = preferences.getString(langSetting, "zh");
			// READ DISPLAY MODE
			spinnerPos = preferences.getInt(displayMode, 0);
			// When the selection event reaches CustomOnItemSelectedListener, the position equals
			// the saved mode, so the listener only records it and does not refill the list.
			displayModeSpinner.setSelection(spinnerPos);
		} catch (Exception e) {
		}
		// add ad
		FTUIBannerAdView adBannerView = new FTUIBannerAdView(this);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ad_layout);
		linearLayout.addView(adBannerView);
		adBannerView.load();

		// register app to push service
		FantasticPush.getInstance().registerDeviceToken(
				getApplicationContext(), GCM_SENDER_ID);

		// do the following before using the DB class, create the DB
		// object(constructor)
		db = new DB(this);
		// Loads the rows for the saved mode; db is created just above because fillTaskList opens
		// it immediately.
		fillTaskList(spinnerPos);
		registerForContextMenu(taskList);
		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes listData from the last fillTaskList, which follows the
				// adapter order; the id goes to EditTask as a string extra.
				map = listData.get(position);
				task_id = Integer.valueOf(map.get("task_id").toString());
				intent = new Intent(ListTask.this, EditTask.class);
				intent.putExtra("task_id", Integer.toString(task_id));
				startActivity(intent);
			}
		});

		addTaskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(ListTask.this, AddTask.class);
				startActivity(intent);
			}
		});
	}

	// this method is used to display database records
	public void fillTaskList(int type) {
		// open database
		db.open();
		Cursor c = null;
		// set different type of cursor according to the display modes
		if (type == TASK_ALL) {
			c = db.getAllTask();
			if (c.getCount() == 0) {
				taskList.setAdapter(null);
				setNoTaskTxt();
				c.close();
				db.close();
				return;
			} else {
				c.moveToFirst();
				hideNoTaskTxt();
			}
		}

		if (type == TASK_OVERDUE) {
			c = db.getOverdueTask();
			if (c.getCount() == 0) {
				taskList.setAdapter(null);
				setNoOverdueTaskTxt();
				c.close();
				db.close();
				return;
			} else {
				c.moveToFirst();
				hideNoTaskTxt();
			}
		}

		if (type == TASK_THIS_MONTH) {
			c = db.getThisMonthTask();
			if (c.getCount() == 0) {
				taskList.setAdapter(null);
				setNoOverdueTaskTxt();
				c.close();
				db.close();
				return;
			} else {
				c.moveToFirst();
				hideNoTaskTxt();
			}
		}

		if (type == TASK_URGENT) {
			c = db.getUrgentTask();
			if (c.getCount() == 0) {
				taskList.setAdapter(null);
				setNoUrgentTaskTxt();
				c.close();
				db.close();
				return;
			} else {
				c.moveToFirst();
				hideNoTaskTxt();
			}
		}

		// Rebuilt on every fill so that positions match the new adapter.
		listData = new ArrayList<HashMap<String, Object>>();
		String tempDeadline = "";
		String importantLevel = "";

		// Get the current date
		final Calendar now = Calendar.getInstance();
		int todayYear = now.get(Calendar.YEAR);
		int todayMonth = now.get(Calendar.MONTH) + 1;
		int todayDate = now.get(Calendar.DAY_OF_MONTH);
		String strMonth;
		String strDate;

		// Month and day are zero-padded so the date forms a yyyyMMdd integer comparable with the
		// stored deadlines; month 3 and day 5 become "03" and "05", giving the year followed by
		// 0305.
		if (todayMonth < 10) {
			strMonth = "0" + todayMonth;
		} else {
			strMonth = Integer.toString(todayMonth);
		}
		if (todayDate < 10) {
			strDate = "0" + todayDate;
		} else {
			strDate = Integer.toString(todayDate);
		}
		int today = Integer.parseInt(Integer.toString(todayYear) + strMonth
				+ strDate);

		// calculate the date of week from the deadline, Then display the weekdays in the list
		GregorianCalendar calendar = new GregorianCalendar(todayYear,
				todayMonth - 1, todayDate);

		do {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Column 2 holds the deadline as an eight-digit yyyyMMdd string; the substring calls
			// below need all eight characters.
			tempDeadline = c.getString(2);

			int dbDate = Integer.parseInt(tempDeadline);
			if (dbDate == today) {
				getString(R.string.today);
			}

			// deadline is stored as yyyyMMdd
			calendar.set(Integer.parseInt(tempDeadline.substring(0, 4)),
					Integer.parseInt(tempDeadline.substring(4, 6)) - 1,
					Integer.parseInt(tempDeadline.substring(6, 8)));
			// Calendar months are zero-based, hence the -1 in the set call. DAY_OF_WEEK yields 1
			// for Sunday through 7 for Saturday, which getDayOfWeek turns into a label.
			String dayOfWeek = getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
			// Shown as dd/MM with the weekday, e.g. a deadline ending in 0305 that falls on a
			// Tuesday becomes "05/03 (" + Tuesday label + ")".
			tempDeadline = tempDeadline.substring(6, 8) + "/"
					+ tempDeadline.substring(4, 6) + " (" + dayOfWeek + ")";
			// Column 5 is the importance level 1 to 3. For any other value, importantLevel keeps
			// the label from the previous row (empty for the first row) because it is declared
			// outside the loop.
			int intImportantLevel = Integer.parseInt(c.getString(5));

			if (intImportantLevel == 1) {
				importantLevel = getString(R.string.anytime);
			}
			if (intImportantLevel == 2) {
				importantLevel = getString(R.string.normal);
			}
			if (intImportantLevel == 3) {
				importantLevel = getString(R.string.urgent);
			}

			// Column 0 is the row id and column 1 the task text; task_id is kept for the click and
			// delete handlers but not displayed.
			map.put("task_id", c.getString(0));
			map.put("task_detail", c.getString(1));
			map.put("task_important_level", importantLevel);
			map.put("task_deadline", tempDeadline);
			listData.add(map);
		} while (c.moveToNext());
		// close database
		c.close();
		db.close();
		// Maps the three display keys, in order, to the three TextViews of task_row. The
		// listItemAdapter field is not assigned here; a local adapter is used.
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listData,
				R.layout.task_row, new String[] { "task_detail",
						"task_important_level", "task_deadline" }, new int[] {
						R.id.task_detail, R.id.task_important_level,
						R.id.task_deadline });
		taskList.setAdapter(listItemAdapter);

	}

	public void addListenerOnButton() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, INSERT_ID, 0, R.string.add_task_btn).setIcon(
				R.drawable.new_task);
		menu.add(0, SETTING_ID, 0, R.string.setting).setIcon(R.drawable.setting);
		menu.add(0, SHARING_ID, 0, R.string.share).setIcon(
				R.drawable.share_to_friend);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// After its own action, every case still reaches the superclass call below.
		switch (item.getItemId()) {
		case INSERT_ID:
			intent = new Intent(this, AddTask.class);
			startActivity(intent);
			break;
		case SETTING_ID:
			intent = new Intent(this, Setting.class);
			startActivity(intent);
			break;
		case SHARING_ID:
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			shareIntent.putExtra(
					android.content.Intent.EXTRA_SUBJECT,
					getString(R.string.share_subject));
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.share_body));

			// A missing share handler raises ActivityNotFoundException, which is caught and
			// ignored, so the tap simply does nothing.
			try {
				startActivity(Intent.createChooser(shareIntent,
						getString(R.string.shared_via)));
			} catch (ActivityNotFoundException ex) {
			}
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	// this method is used to create context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The only context item; taskList was registered for context menus in onCreate.
		menu.add(0, DELETE_ID, 0, R.string.task_delete);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DELETE_ID:
			info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// Position of the long-pressed row, used to index listData.
			mListPos = info.position;

			map = listData.get(mListPos);
			// get task id
			task_id = Integer.valueOf(map.get("task_id").toString());
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.confirm_delete))
					.setPositiveButton(getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int id) {
									// The toast appears only when DB.deleteTask reports success,
									// but widgets are refreshed and the list is reloaded either
									// way.
									if (deleteTask(task_id)) {
										Toast.makeText(
														getApplicationContext(),
														map.get("task_detail")
																.toString()
																+ " "
																+ getString(R.string.deleted),
														Toast.LENGTH_SHORT)
												.show();
									}

									// update all widgets when the task is
									// deleted
									updateAllWidgets();
									// re-launch the activity to display the
									// updated task lists
									Intent refresh = new Intent(ListTask.this,
											ListTask.class);
									// Starts a new copy of this activity to show the list without
									// the deleted row; FLAG_ACTIVITY_NO_HISTORY keeps that copy
									// out of the back stack once the user leaves it.
									refresh.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									startActivity(refresh);
								}
							})
					.setNegativeButton(getString(R.string.dialog_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							});
			alert = builder.create();
			alert.show();
			return true;

		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Deletes the row and cancels the alarm for the same id between opening and closing the
	 * database; the alarm is cancelled whether or not the delete succeeded, and DB.deleteTask's
	 * result is returned.
	 */
	public boolean deleteTask(int taskid) {
		// open database
		db.open();
		boolean deleteSuccessed = db.deleteTask(taskid);

		Alarm alarm = new Alarm();
		alarm.cancelAlarm(this, taskid);

		// close database
		db.close();
		return deleteSuccessed;
	}

	/**
	 * These helpers put a mode-specific message into no_task_txt and make it visible;
	 * hideNoTaskTxt clears it and removes it from the layout when there are rows.
	 */
	private void setNoTaskTxt() {
		no_task_txt.setText(getString(R.string.no_task));
		no_task_txt.setVisibility(View.VISIBLE);
	}

	private void setNoOverdueTaskTxt() {
		no_task_txt.setText(getString(R.string.no_overdue_task));
		no_task_txt.setVisibility(View.VISIBLE);
	}

	private void setNoUrgentTaskTxt() {
		no_task_txt.setText(getString(R.string.no_urgent_task));
		no_task_txt.setVisibility(View.VISIBLE);
	}

	private void hideNoTaskTxt() {
		no_task_txt.setText("");
		no_task_txt.setVisibility(View.GONE);
	}

	private void updateAllWidgets() {
		// update widget
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());

		// To update a specific widget, pass an appropriate AppWidgetProvider
		// subclass
		ComponentName thisWidget = new ComponentName(this, Widget.class);

		// Ids of every placed instance of Widget; when there are none, no update runs.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		if (allWidgetIds.length > 0) {
			// update all widget instances by calling the onUpdate() method
			Widget newWidget = new Widget();
			newWidget.onUpdate(this, appWidgetManager, allWidgetIds);
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogID) {
		// Builds and shows the welcome dialog here. Each button saves its language, sets the
		// launch count to 1 so the dialog does not appear again, applies the locale to the default
		// and to the resources, and starts ListTask again so the text reloads in that language.
		switch (dialogID) {
		case FIRST_TIME_LAUNCH_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.welcome_msg)
							+ getString(R.string.setting_language))
					.setPositiveButton(getString(R.string.setting_t_chin),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int id) {
									// The positive button stores "zh".
									PE = preferences.edit();
									PE.putString(langSetting, "zh");
									PE.putInt(noOfTimeLanuch, 1);
									PE.commit();
									preferenceLang = preferences
											.getString(langSetting, "zh");
									Locale locale = new Locale(preferenceLang);
									Locale.setDefault(locale);
									Configuration config = new Configuration();
									config.locale = locale;
									getBaseContext()
											.getResources()
											.updateConfiguration(config, null);
									intent = new Intent(ListTask.this,
											ListTask.class);
									startActivity(intent);

								}
							})
					.setNegativeButton(getString(R.string.setting_english),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The negative button stores "en"; the value just committed is
									// read straight back.
									PE = preferences.edit();
									PE.putString(langSetting, "en");
									PE.putInt(noOfTimeLanuch, 1);
									PE.commit();
									preferenceLang = preferences.getString(
											langSetting, "en");
									Locale locale = new Locale(preferenceLang);
									Locale.setDefault(locale);
									Configuration config = new Configuration();
									config.locale = locale;
									getBaseContext()
											.getResources()
											.updateConfiguration(config, null);
									intent = new Intent(ListTask.this,
											ListTask.class);
									startActivity(intent);
									System.out.println("DDDDD!!"
											+ preferenceLang);
								}
							});
			alert = builder.create();
			alert.show();
			break;
		}
		return null;
	}

	/**
	 * Maps Calendar.DAY_OF_WEEK (1 Sunday to 7 Saturday) to a localized name; any other value
	 * gives an empty string.
	 */
	private String getDayOfWeek(int dayOftheWeek) {
		String theWeekDay = "";

		if (dayOftheWeek == 2) {
			theWeekDay = getString(R.string.mon);
		} else if (dayOftheWeek == 3) {
			theWeekDay = getString(R.string.tue);
		} else if (dayOftheWeek == 4) {
			theWeekDay = getString(R.string.wed);
		} else if (dayOftheWeek == 5) {
			theWeekDay = getString(R.string.thu);
		} else if (dayOftheWeek == 6) {
			theWeekDay = getString(R.string.fri);
		} else if (dayOftheWeek == 7) {
			theWeekDay = getString(R.string.sat);
		} else if (dayOftheWeek == 1) {
			theWeekDay = getString(R.string.sun);
		}

		return theWeekDay;
	}

	// refresh the list when the activity is restarted
	@Override
	protected void onRestart() {
		// Re-reads the saved mode so that returning from another screen shows current data for
		// that mode.
		super.onRestart();
		spinnerPos = preferences.getInt(displayMode, 0);
		fillTaskList(spinnerPos);
	}

	/**
	 * Refills the list only when the chosen position differs from the saved mode, then saves the
	 * new one. A matching position, as after the initial setSelection, just records spinnerPos.
	 */
	public class CustomOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			if (preferences.getInt(displayMode, 0) == pos) {
				spinnerPos = pos;
			} else {
				// Positions 0 to 3 select all, overdue, urgent and this-month tasks.
				if (pos == 0) {
					fillTaskList(TASK_ALL);
				}
				if (pos == 1) {
					fillTaskList(TASK_OVERDUE);
				}
				if (pos == 2) {
					fillTaskList(TASK_URGENT);
				}
				if (pos == 3) {
					fillTaskList(TASK_THIS_MONTH);
				}

				// A local editor that shadows the PE field.
				SharedPreferences.Editor PE = preferences.edit();
				PE.putInt(displayMode, pos);
				PE.commit();
				displayModeSpinner.setSelection(preferences
						.getInt(displayMode, 0));

			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

}
