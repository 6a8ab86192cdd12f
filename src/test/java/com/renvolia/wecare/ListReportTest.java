/*
 * Tests the report list's paging, sorting and filtering against reports filed straight at the stub
 * server. `rows` reads the ids the list holds by binding every adapter position into a fresh
 * holder, so it also covers rows that are not laid out. Sort and filter screens are opened from
 * the list's grid with `tap` and applied through `apply`. `apply` hands the screen's result back
 * with `returnTo` and treats a new adapter instance as the sign that the list has reloaded. Ids
 * follow filing order, so the first report filed is WC00001.
 */
package com.renvolia.wecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CalendarView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ListReportTest extends AppTest {

    /** The report ids the list shows, top to bottom, bound by the app's own adapter. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(ViewListReportActivity list) {
        RecyclerView view = list.findViewById(R.id.reportlist_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = view.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets its own holder of view type 0, bound by the app's adapter as the
            // list would bind it.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, 0);
            adapter.bindViewHolder(holder, i);
            // The label prefix is stripped so "ID Lapor : WC00003" compares as "WC00003".
            ids.add(((TextView) holder.itemView.findViewById(R.id.list_report_idlapor)).getText().toString().replace("ID Lapor : ", ""));
        }
        return ids;
    }

    /**
     * Clicks the grid entry whose item equals the label; passing a null screen class skips
     * expecting a new screen.
     */
    private static <T extends Activity> T tap(ViewListReportActivity list, String entry, Class<T> screen) {
        GridView grid = list.findViewById(R.id.addfilter_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getAdapter().getItem(i).equals(entry)) grid.performItemClick(null, i, i);
        }
        return screen == null ? null : next(screen);
    }

    /** Applies a screen's choice and waits for the list to load again with it. */
    private static List<String> apply(ViewListReportActivity list, Activity screen, String button) {
        // The current adapter is captured first, because the reload is detected by the adapter
        // instance changing.
        RecyclerView.Adapter<?> old = ((RecyclerView) list.findViewById(R.id.reportlist_view)).getAdapter();
        click(screen, button);
        // The sub-screen has finished, so its result is delivered to the list by `returnTo`.
        returnTo(list, screen);
        waitFor("reload", () -> ((RecyclerView) list.findViewById(R.id.reportlist_view)).getAdapter() != old);
        return rows(list);
    }

    private static void uncheck(Activity screen, int... ids) {
        // Each id is clicked once, which toggles it.
        for (int id : ids) screen.findViewById(id).performClick();
    }

    /** Picks a day in DatePickerActivity as the user's tap on the calendar does. */
    private static void pickDate(FilterReportActivity filter, String button, Calendar day) {
        click(filter, button);
        DatePickerActivity picker = next(DatePickerActivity.class);
        CalendarView calendar = picker.findViewById(R.id.calendarView);
        // The listener the picker registered is fetched from the `CalendarView` internals and
        // called directly, as a tap on a day would.
        Object delegate = ReflectionHelpers.getField(calendar, "mDelegate");
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
        listener.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The picker returns the day's midnight in the default time zone as millis under
        // `selectedDate`, matching `GregorianCalendar` built from year, month and day.
        assertEquals(new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).getTimeInMillis(),
                shadowOf(picker).getResultIntent().getLongExtra("selectedDate", 0));
        returnTo(filter, picker);
    }

    @Test
    public void showsEightAPageAppendsTheNextOnScrollingAndStopsAfterAShortPage() throws Exception {
        String token = token("1001", "lapor123");
        // Eleven reports exist, so the first page holds the newest 8 and a second page the
        // remaining 3.
        for (int i = 0; i < 11; i++) fileReport(token, "A011", "NM02");
        ViewListReportActivity list = openList("1001", "lapor123");
        RecyclerView view = list.findViewById(R.id.reportlist_view);
        assertEquals(Arrays.asList("WC00011", "WC00010", "WC00009", "WC00008", "WC00007", "WC00006", "WC00005", "WC00004"), rows(list));

        // With the stub stopped, reaching row 7 asks for the next page, which fails with a toast
        // and hides the progress bar.
        stub.stop();
        view.scrollToPosition(7);
        waitFor("failed page", () -> ShadowToast.showedToast("Error koneksi") && !shown(list, R.id.reportlist_progress));
        stub.restart();
        // Scrolling back to the top and down to row 7 again brings the end of the list back into
        // view, which triggers the page request anew.
        view.scrollToPosition(0);
        waitFor("top", () -> ((android.support.v7.widget.LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition() == 0);
        view.scrollToPosition(7);
        waitFor("second page", () -> view.getAdapter().getItemCount() == 11);
        // The appended page holds positions 8 to 10 in the same newest-first order.
        assertEquals(Arrays.asList("WC00003", "WC00002", "WC00001"), rows(list).subList(8, 11));
        waitFor("progress hidden", () -> !shown(list, R.id.reportlist_progress));

        // The second page had 3 rows, fewer than 8, so reaching the end loads nothing more and the
        // count stays at 11.
        view.scrollToPosition(10);
        waitFor("scrolled", () -> ((android.support.v7.widget.LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition() == 10);
        assertEquals(View.GONE, list.findViewById(R.id.reportlist_progress).getVisibility());
        assertEquals(11, view.getAdapter().getItemCount());
    }

    @Test
    public void sortsByDateDescendingThenAscending() throws Exception {
        String token = token("1001", "lapor123");
        for (int i = 0; i < 3; i++) fileReport(token, "A011", "NM02");
        ViewListReportActivity list = openList("1001", "lapor123");
        // The default order is newest first.
        assertEquals(Arrays.asList("WC00003", "WC00002", "WC00001"), rows(list));

        SortReportActivity sort = tap(list, "URUTKAN", SortReportActivity.class);
        click(sort, "Tanggal terlama");
        assertEquals(Arrays.asList("WC00001", "WC00002", "WC00003"), apply(list, sort, "TERAPKAN"));
        sort = tap(list, "URUTKAN", SortReportActivity.class);
        // The sort screen reopens with the last applied choice checked.
        assertTrue(((android.widget.RadioButton) sort.findViewById(R.id.date_asc_radio)).isChecked());
        click(sort, "Tanggal terbaru");
        assertEquals(Arrays.asList("WC00003", "WC00002", "WC00001"), apply(list, sort, "TERAPKAN"));
    }

    @Test
    public void filtersByStatusCategoryAndDateRange() throws Exception {
        String reporter = token("1001", "lapor123");
        String verifier = token("2001", "verif123");
        // Three reports in three states: WC00001 is left unverified, WC00002 is verified and
        // WC00003 is rejected.
        fileReport(reporter, "A011", "NM02");
        call("do_verify", verifier, "reportId", fileReport(reporter, "A021", "UA02"));
        call("do_reject", verifier, "reportId", fileReport(reporter, "A031", "UC02"), "reason", "Duplikat");
        ViewListReportActivity list = openList("2001", "verif123");
        assertEquals(Arrays.asList("WC00003", "WC00002", "WC00001"), rows(list));

        FilterReportActivity filter = tap(list, "FILTER", FilterReportActivity.class);
        // Clearing these two status boxes leaves only the verified report.
        uncheck(filter, R.id.filter_open_checkbox, R.id.filter_recorded_checkbox);
        assertEquals(Arrays.asList("WC00002"), apply(list, filter, "TERAPKAN"));

        filter = tap(list, "FILTER", FilterReportActivity.class);
        // The filter screen reopens with the previous choices kept.
        assertTrue(!((android.widget.CheckBox) filter.findViewById(R.id.filter_recorded_checkbox)).isChecked());
        // This status box and the two category boxes are toggled, after which only WC00001
        // matches.
        uncheck(filter, R.id.filter_status_selectedbox, R.id.filter_cat_ua_cb, R.id.filter_cat_uc_cb);
        assertEquals(Arrays.asList("WC00001"), apply(list, filter, "TERAPKAN"));

        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        filter = tap(list, "FILTER", FilterReportActivity.class);
        uncheck(filter, R.id.filter_cat_selectedgroup);
        // A range from yesterday to yesterday excludes every report, since all of them were filed
        // today.
        pickDate(filter, "DARI", yesterday);
        pickDate(filter, "SAMPAI", yesterday);
        assertTrue(shown(filter, R.id.filter_date_from_value) && shown(filter, R.id.filter_date_to_value));
        // The chosen end date is shown as day/month/year, with day and month zero-padded and the
        // month counted from 1.
        assertEquals(String.format("%02d/%02d/%d", yesterday.get(Calendar.DAY_OF_MONTH), yesterday.get(Calendar.MONTH) + 1,
                yesterday.get(Calendar.YEAR)), text(filter, R.id.filter_date_to_value));
        assertEquals(Arrays.asList(), apply(list, filter, "TERAPKAN"));

        filter = tap(list, "FILTER", FilterReportActivity.class);
        // Only the end date is picked again, so the range now reaches today and all three reports
        // match.
        pickDate(filter, "SAMPAI", today);
        assertEquals(Arrays.asList("WC00003", "WC00002", "WC00001"), apply(list, filter, "TERAPKAN"));
    }
}
