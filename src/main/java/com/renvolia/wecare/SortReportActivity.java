/*
 * Lets the user choose the date order of the report list, preselecting the shared sort flag kept
 * in the application object and writing the choice back to it on confirm. Closing with RESULT_OK
 * makes the list screen reload, so the new order takes effect through its next request.
 */
package com.renvolia.wecare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

public class SortReportActivity extends AppCompatActivity {
    RadioGroup sortGroup;
    GlobalClass globalClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort_report);

        //set toolbar
        setTitle("Urutkan laporan");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //get view
        sortGroup = findViewById(R.id.sortreport_radiogroup);

        //get global var
        globalClass = (GlobalClass) getApplicationContext();

        //set default sort
        if (globalClass.isSortDesc()){
            sortGroup.check(R.id.date_desc_radio);
        }else{
            sortGroup.check(R.id.date_asc_radio);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow acts as back, which closes without RESULT_OK, so the list screen does
            // not reload.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * If neither radio button is checked the flag stays unchanged, but RESULT_OK is still returned
     * and the caller reloads anyway.
     */
    public void applySort(View v) {
        //check radio button
        switch (sortGroup.getCheckedRadioButtonId()){
            case R.id.date_asc_radio:
                globalClass.setSortDesc(false);
                break;
            case R.id.date_desc_radio:
                globalClass.setSortDesc(true);
                break;
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
