/*
 * Drives ListTask under Robolectric to check the task list, the display modes, the first-launch
 * language choice, long-press delete and the options menu. The shared helpers insert rows through
 * DB, format dates as yyyyMMdd, and start the activity with its launch counter already set so that
 * no language dialog appears. They also read list rows and menu items back as text. After a
 * spinner change, a dialog click or a selected item, the tests idle the main looper so that posted
 * callbacks run before the assertions.
 */
package dordario.remember_me;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListTaskTest {
	/**
	 * Both test classes use this as their context.
	 */
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** yyyyMMdd, days from today. */
	static String day(int days) {
		Calendar date = Calendar.getInstance();
		// A negative count gives past days. For example, day(-1) is yesterday.
		date.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyyMMdd").format(date.getTime());
	}

	static int addTask(String detail, String deadline, int level) {
		DB db = new DB(context()).open();
		// Stored with no alarm.
		int id = db.insertTask(detail, deadline, -1, -1, level);
		db.close();
		return id;
	}

	/** Starts ListTask after its first launch, so no language dialog shows. */
	static ActivityController<ListTask> launch() {
		// Writing a launch count of 1 before setup is what keeps the first-launch dialog from
		// showing.
		context().getSharedPreferences(ListTask.SETTING, Context.MODE_PRIVATE).edit()
				.putInt(ListTask.noOfTimeLanuch, 1).commit();
		return Robolectric.buildActivity(ListTask.class).setup();
	}

	/** Each row as its shown texts: detail, importance word and deadline. */
	static List<String> rows(ListTask activity) {
		ListView list = (ListView) activity.findViewById(R.id.task_list);
		List<String> rows = new ArrayList<String>();
		// Stays empty when the list has no adapter.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.task_detail) + "|" + text(row, R.id.task_important_level) + "|"
					+ text(row, R.id.task_deadline));
		}
		return rows;
	}

	/**
	 * Accepts a row view or the activity itself.
	 */
	static String text(Object parent, int id) {
		View view = parent instanceof View ? ((View) parent).findViewById(id)
				: ((ListTask) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	static MenuItem menuItem(ListTask activity, String title) {
		// Builds a fresh menu and fills it through the activity's own onCreateOptionsMenu. An
		// unknown title fails the test.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(title)) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError(title);
	}

	@Test
	public void listsTasksByDisplayModeAndKeepsTheMode() {
		String today = day(0);
		// Rows show the deadline as dd/MM plus the weekday name. For example, 20000105 is expected
		// as "05/01 (Wed)".
		String todayRow = today.substring(6, 8) + "/" + today.substring(4, 6) + " ("
				+ new SimpleDateFormat("EEE").format(Calendar.getInstance().getTime()) + ")";
		addTask("Read", "20991231", 1);
		addTask("Pay rent", "20000105", 2);
		addTask("Call mum", today, 3);
		ListTask activity = launch().get();
		// The tasks were inserted in a different order, and the list shows them by deadline.
		assertEquals(List.of("Pay rent|Normal|05/01 (Wed)", "Call mum|Urgent|" + todayRow,
				"Read|Anytime|31/12 (Thu)"), rows(activity));

		Spinner mode = (Spinner) activity.findViewById(R.id.display_mode);
		// Spinner position 1 is expected to show only the overdue task from the year 2000.
		mode.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("Pay rent|Normal|05/01 (Wed)"), rows(activity));
		mode.setSelection(2);
		ShadowLooper.idleMainLooper();
		// Position 2 is expected to show only the level-3 task.
		assertEquals(List.of("Call mum|Urgent|" + todayRow), rows(activity));
		mode.setSelection(3);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("Call mum|Urgent|" + todayRow), rows(activity));

		// A new launch should reopen on the last mode, position 3, with the same single row.
		ListTask again = launch().get();
		assertEquals(3, ((Spinner) again.findViewById(R.id.display_mode)).getSelectedItemPosition());
		assertEquals(List.of("Call mum|Urgent|" + todayRow), rows(again));
	}

	@Test
	public void emptyModesShowTheirNoTaskText() {
		ListTask activity = launch().get();
		// Each empty mode shows its own message in the same text view.
		assertEquals("No task", text(activity, R.id.no_task_txt));
		Spinner mode = (Spinner) activity.findViewById(R.id.display_mode);
		mode.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("No overdue task", text(activity, R.id.no_task_txt));
		mode.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals("No urgent task", text(activity, R.id.no_task_txt));
	}

	@Test
	public void firstLaunchDialogSavesLanguageAndReopensTheList() {
		// Each choice pairs a language code with the add-task button text expected after the list
		// reopens.
		String[][] choices = { { "zh", "新增工作" }, { "en", "Add task" } };
		for (String[] choice : choices) {
			// Clearing the preferences makes this count as a first launch.
			context().getSharedPreferences(ListTask.SETTING, Context.MODE_PRIVATE).edit().clear().commit();
			ListTask activity = Robolectric.buildActivity(ListTask.class).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// The positive button picks "zh" and the negative button picks "en".
			dialog.getButton(choice[0].equals("zh") ? DialogInterface.BUTTON_POSITIVE
					: DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(choice[0], context().getSharedPreferences(ListTask.SETTING, Context.MODE_PRIVATE)
					.getString(ListTask.langSetting, null));

			// Choosing a language starts ListTask again, and the test then builds that activity
			// from the started intent.
			Intent reopen = shadowOf(activity).getNextStartedActivity();
			ListTask reopened = Robolectric.buildActivity(ListTask.class, reopen).setup().get();
			assertEquals(choice[1], ((Button) reopened.findViewById(R.id.add_task_btn)).getText());
			// The latest dialog is still the one already handled, which means the reopened list
			// did not show a new one.
			assertTrue(ShadowDialog.getLatestDialog() == dialog);
		}
	}

	@Test
	public void longPressDeleteRemovesTaskAlarmAndWidgetLine() {
		int id = addTask("Pay rent", day(0), 2);
		// Schedules an alarm one hour ahead (3600000 ms). Deleting the task must remove it.
		new Alarm().setAlarm(context(), id, System.currentTimeMillis() + 3600000, "Pay rent");
		int widget = shadowOf(AppWidgetManager.getInstance(context())).createWidget(Widget.class,
				R.layout.widget_content);
		ListTask activity = launch().get();
		ListView list = (ListView) activity.findViewById(R.id.task_list);
		// The context menu info carries list position 0 and the task's row id.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				list.getAdapter().getView(0, null, list), 0, id);
		ContextMenu menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, info);
		assertEquals("Delete", menu.getItem(0).getTitle());

		// The menu item is given the same info, since the delete handler reads it from the item.
		activity.onContextItemSelected(new RoboMenuItem(menu.getItem(0).getItemId()) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		// Confirming lets the delete run. Idling the looper lets the toast, the widget update and
		// the restart complete first.
		ShadowLooper.idleMainLooper();

		assertEquals("Pay rent deleted", ShadowToast.getTextOfLatestToast());
		// No scheduled alarms may remain after the delete.
		assertTrue(shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms().isEmpty());
		assertEquals("No task", text(shadowOf(AppWidgetManager.getInstance(context()))
				.getViewFor(widget), R.id.appwidget_text));
		// The activity restarts itself. The rebuilt list must be empty.
		Intent refresh = shadowOf(activity).getNextStartedActivity();
		assertEquals(List.of(), rows(Robolectric.buildActivity(ListTask.class, refresh).setup().get()));
	}

	@Test
	public void menuSharesAndOpensSettings() {
		ListTask activity = launch().get();
		// Share is expected to open a chooser around an ACTION_SEND intent that carries the app's
		// subject and body strings.
		activity.onMenuItemSelected(0, menuItem(activity, "Share"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(context().getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(context().getString(R.string.share_body), share.getStringExtra(Intent.EXTRA_TEXT));

		activity.onMenuItemSelected(0, menuItem(activity, "Settings"));
		// Settings is expected to start the Setting activity.
		assertEquals(Setting.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
