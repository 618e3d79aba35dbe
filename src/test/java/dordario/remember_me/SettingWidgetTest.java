/*
 * Robolectric tests for the settings screen and the home-screen widget. The first test reads the
 * version summary from the Setting activity, feeds "zh" straight into the language preference's
 * change listener, checks that it is stored under ListTask.langSetting, and then starts the
 * activity Setting launched to see the add button in Chinese. The second test builds widgets
 * through the shadow AppWidgetManager before and after seeding tasks with the ListTaskTest
 * helpers. It checks that only the tasks dated day(0) are listed and that each tap starts its
 * activity.
 */
package dordario.remember_me;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static dordario.remember_me.ListTaskTest.addTask;
import static dordario.remember_me.ListTaskTest.context;
import static dordario.remember_me.ListTaskTest.day;
import static dordario.remember_me.ListTaskTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingWidgetTest {

	@Test
	@SuppressWarnings("deprecation")
	public void settingShowsVersionAndAppliesLanguage() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals("1.0", setting.findPreference("setting_version").getSummary());
		Preference language = setting.findPreference("setting_language");
		// The listener is called directly, so the preference's own handler runs without any UI;
		// what it stored is checked on the next line.
		language.getOnPreferenceChangeListener().onPreferenceChange(language, "zh");
		assertEquals("zh", context().getSharedPreferences(ListTask.SETTING, Context.MODE_PRIVATE)
				.getString(ListTask.langSetting, null));
		// The intent that Setting started is fed into a fresh ListTask, so the translated label
		// proves the language is applied when the list is opened again.
		ListTask list = Robolectric.buildActivity(ListTask.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		assertEquals("新增工作", ((Button) list.findViewById(R.id.add_task_btn)).getText());
	}

	@Test
	public void widgetListsTodayTasksAndOpensTheApp() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));
		// This widget is created before any task exists, which covers the empty text "No task".
		int empty = widgets.createWidget(Widget.class, R.layout.widget_content);
		assertEquals("No task", text(widgets.getViewFor(empty), R.id.appwidget_text));

		// The 2099 task must be left out of the widget, and each listed task ends with a newline,
		// in the order added.
		addTask("Later", "20991231", 2);
		addTask("Buy milk", day(0), 2);
		addTask("Call mum", day(0), 3);
		int placed = widgets.createWidget(Widget.class, R.layout.widget_content);
		View view = widgets.getViewFor(placed);
		assertEquals("Buy milk\nCall mum\n", text(view, R.id.appwidget_text));
		view.findViewById(R.id.add_task_btn).performClick();
		assertEquals(AddTask.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
		view.findViewById(R.id.appwidget_text).performClick();
		assertEquals(ListTask.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
	}
}
