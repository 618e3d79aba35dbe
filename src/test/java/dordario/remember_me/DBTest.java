/*
 * Runs the task database against Robolectric's application context. It checks each query's filter,
 * the deadline ordering and the delete result.
 */
package dordario.remember_me;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static dordario.remember_me.ListTaskTest.context;
import static dordario.remember_me.ListTaskTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

	/**
	 * Column 1 is task_detail. The cursor is read from its starting position to the end.
	 */
	private static List<String> details(Cursor c) {
		List<String> details = new ArrayList<String>();
		while (c.moveToNext()) {
			details.add(c.getString(1));
		}
		return details;
	}

	@Test
	public void queriesKeepTheirRulesAndDeadlineOrder() {
		String today = day(0);
		// Builds the same day one year earlier by decrementing the yyyy part. That makes it the
		// only overdue row.
		String lastYear = (Integer.parseInt(today.substring(0, 4)) - 1) + today.substring(4);
		DB db = new DB(context()).open();
		db.insertTask("next year", "20991231", -1, -1, 3);
		db.insertTask("today", today, -1, -1, 2);
		db.insertTask("last year", lastYear, -1, -1, 1);
		// The rows were inserted out of order, so this result shows the deadline sort: last year,
		// then today, then 20991231.
		assertEquals(List.of("last year", "today", "next year"), details(db.getAllTask()));
		assertEquals(List.of("last year"), details(db.getOverdueTask()));
		// Only "next year" has level 3, so the urgent query ignores the deadline.
		assertEquals(List.of("next year"), details(db.getUrgentTask()));
		// Only today's row shares the current yyyyMM. The other two rows are in different years.
		assertEquals(List.of("today"), details(db.getThisMonthTask()));
		assertEquals(List.of("today"), details(db.getTodayTask()));
		// The count of three also shows that no earlier test left rows behind.
		assertEquals(3, db.getTaskCount());
		db.close();
	}

	@Test
	public void deleteSaysWhetherATaskWent() {
		DB db = new DB(context()).open();
		// A nonzero alarm time is stored like any other row.
		int id = db.insertTask("task", day(0), 8, 15, 2);
		assertTrue(db.deleteTask(id));
		// The second delete finds no row and returns false.
		assertFalse(db.deleteTask(id));
		db.close();
	}
}
