/*
 * Lets the user pick one day and returns it in the "selectedDate" extra as epoch milliseconds with
 * RESULT_OK. The "requestCode" extra chooses the mode. A value of 1 picks a start date capped at
 * "maxDate", or at now when that extra is absent. A value of 2 picks an end date bounded below by
 * "minDate" and capped at now. Any other value closes the screen. "currSelected" sets the first
 * date shown.
 */
package com.renvolia.wecare;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.CalendarView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerActivity extends AppCompatActivity {
    private CalendarView calendarView;
    private int SET_START_DATE = 1;
    private int SET_END_DATE = 2;
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker);
        getIntent();

        calendarView = findViewById(R.id.calendarView);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                Intent data = new Intent();
                // The month is zero-based as CalendarView passes it, which matches
                // GregorianCalendar, and the time is local midnight of the chosen day.
                data.putExtra("selectedDate", new GregorianCalendar(year, month, dayOfMonth).getTimeInMillis());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        Intent i = getIntent();
        // Defaults to -1 when the extra is absent, which falls through to the branch that closes
        // the screen.
        requestCode = i.getIntExtra("requestCode", -1);
        long param = i.getLongExtra("currSelected", 0);
        if (param > 0) calendarView.setDate(param); // the date shown first when the picker opens
        else calendarView.setDate(System.currentTimeMillis());
        if (requestCode == SET_START_DATE){
            setTitle("Pilih tanggal awal :");
            param = i.getLongExtra("maxDate", 0);
            if (param > 0) calendarView.setMaxDate(param);
            else calendarView.setMaxDate(System.currentTimeMillis());
        }else if (requestCode == SET_END_DATE){
            setTitle("Pilih tanggal akhir");
            param = i.getLongExtra("minDate", 0);
            if (param > 0) calendarView.setMinDate(param);
            calendarView.setMaxDate(System.currentTimeMillis());
        }else {
            finish();
        }
        calendarView.setFirstDayOfWeek(Calendar.MONDAY);
    }
}
