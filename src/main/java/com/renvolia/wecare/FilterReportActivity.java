/*
 * Lets the user narrow the report list by status, category and date range, loading the current
 * choices from GlobalClass and writing new ones back when applyFilter runs. Status and category
 * each have a group checkbox kept in step with its member boxes by paired listeners: checking a
 * member checks the group, unchecking the last member clears it, clearing the group clears every
 * member, and checking a group with no member checked checks them all. Dates are picked in
 * DatePickerActivity and returned through onActivityResult as epoch milliseconds in a two-slot
 * array where 0 means unset. Applying sets RESULT_OK with an empty Intent and finishes, so the
 * result carries no filter data and the choices live in GlobalClass.
 */
package com.renvolia.wecare;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class FilterReportActivity extends AppCompatActivity {

    /**
     * Status group box plus its four member boxes; the members line up with filterStatus indexes 1
     * to 4 in the order declared here, and both the restore loop in onCreate and applyFilter rely
     * on that order.
     */
    private CheckBox groupCheckBoxStatus, openStatusCB, inProgStatusCB, closedStatusCB, recorderStatusCB;
    /**
     * Used only in onCreate: each becomes the OR of the stored flags for its section and decides
     * whether that section's group box starts checked.
     */
    private boolean isCheckedFilterStatus = false, isCheckedFilterCat = false;
    private HashMap<String, Boolean> filterCat;
    private CheckBox groupCheckBoxCat, NMCatCB, UACatCB, UCCatCB;
    /**
     * Read from GlobalClass; index 0 has no checkbox and applyFilter always stores false there, so
     * only indexes 1 to 4 reach the UI.
     */
    private boolean[] filterStatus;
    private GlobalClass globalClass;
    /**
     * Holds [start, end] in epoch milliseconds, where 0 in a slot means that end is not chosen. It
     * is the array GlobalClass handed out, so picks in onActivityResult write into the same array
     * GlobalClass holds.
     */
    private long[] filterDate;
    private CheckBox groupCheckBoxDate;
    private TextView startDateView, endDateView;
    /**
     * Request codes for the two date pickers; the same value goes into the requestCode extra and
     * into startActivityForResult so onActivityResult can tell which slot to fill.
     */
    private int SET_START_DATE = 1, SET_END_DATE = 2;

    /**
     * Restores each section from GlobalClass before attaching that section's listeners, so the
     * initial setChecked calls do not trigger the group and member cascades.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_report);
        setTitle("Filter laporan");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The cast needs the running application object to be a GlobalClass; that object is the
        // store this screen both reads and writes.
        globalClass = (GlobalClass) getApplicationContext();
        filterStatus = globalClass.getFilterStatus();
        filterCat = globalClass.getFilterCat();

        groupCheckBoxStatus = findViewById(R.id.filter_status_selectedbox);

        openStatusCB = findViewById(R.id.filter_open_checkbox);
        inProgStatusCB = findViewById(R.id.filter_inprogress_checkbox);
        closedStatusCB = findViewById(R.id.filter_closed_checkbox);
        recorderStatusCB = findViewById(R.id.filter_recorded_checkbox);

        groupCheckBoxCat = findViewById(R.id.filter_cat_selectedgroup);

        NMCatCB = findViewById(R.id.filter_cat_nm_cb);
        UACatCB = findViewById(R.id.filter_cat_ua_cb);
        UCCatCB = findViewById(R.id.filter_cat_uc_cb);

        // Sets member boxes by index and ORs every flag, index 0 included, so the group box starts
        // checked if any stored flag is true. Example: {false,true,false,false,true} checks
        // openStatusCB and recorderStatusCB, and the OR ends true.
        for(int counter = 0; counter < filterStatus.length; counter ++) {
            isCheckedFilterStatus = isCheckedFilterStatus | filterStatus[counter];
            switch(counter) {
                case 1:
                    openStatusCB.setChecked(filterStatus[counter]);
                    break;
                case 2:
                    inProgStatusCB.setChecked(filterStatus[counter]);
                    break;
                case 3:
                    closedStatusCB.setChecked(filterStatus[counter]);
                    break;
                case 4:
                    recorderStatusCB.setChecked(filterStatus[counter]);
                    break;
            }
        }

        // Checked before its listener is attached on the next line, so restoring an unchecked
        // group does not clear the member boxes just restored.
        groupCheckBoxStatus.setChecked(isCheckedFilterStatus);
        groupCheckBoxStatus.setOnCheckedChangeListener(filterStatusCBListener);

        // Member listeners keep the group box consistent. The isChecked guards matter because
        // filterStatusCBListener reacts to every real change of the group: when a member turns the
        // group on, that member is already checked, so the group listener leaves the others alone.
        openStatusCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    if(!groupCheckBoxStatus.isChecked()) {
                        groupCheckBoxStatus.setChecked(true);
                    }
                } else {
                    // Example: openStatusCB is the only checked member and gets unchecked; the
                    // other three are false, so the group is cleared, and filterStatusCBListener
                    // then sets boxes that are already unchecked, which fires no further
                    // listeners.
                    if(groupCheckBoxStatus.isChecked() &&
                            !(inProgStatusCB.isChecked() || closedStatusCB.isChecked() || recorderStatusCB.isChecked())) {
                        groupCheckBoxStatus.setChecked(false);
                    }
                }
            }
        });

        // Same rule as openStatusCB, with the other three status boxes as the remaining set.
        inProgStatusCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    if(!groupCheckBoxStatus.isChecked()) {
                        groupCheckBoxStatus.setChecked(true);
                    }
                } else {
                    if(groupCheckBoxStatus.isChecked() &&
                            !(openStatusCB.isChecked() || closedStatusCB.isChecked() || recorderStatusCB.isChecked())) {
                        groupCheckBoxStatus.setChecked(false);
                    }
                }
            }
        });

        closedStatusCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    if(!groupCheckBoxStatus.isChecked()) {
                        groupCheckBoxStatus.setChecked(true);
                    }
                } else {
                    if(groupCheckBoxStatus.isChecked() &&
                            !(openStatusCB.isChecked() || inProgStatusCB.isChecked() || recorderStatusCB.isChecked())) {
                        groupCheckBoxStatus.setChecked(false);
                    }
                }
            }
        });

        // Adding a status box means extending the remaining-set condition in each of these four
        // listeners, the loops in filterStatusCBListener and the array built in applyFilter.
        recorderStatusCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    if(!groupCheckBoxStatus.isChecked()) {
                        groupCheckBoxStatus.setChecked(true);
                    }
                } else {
                    if(groupCheckBoxStatus.isChecked() &&
                            !(openStatusCB.isChecked() || inProgStatusCB.isChecked() || closedStatusCB.isChecked())) {
                        groupCheckBoxStatus.setChecked(false);
                    }
                }
            }
        });

        // Restores category boxes by key; a key other than NM, UA or UC sets no box but still
        // counts in the OR that decides groupCheckBoxCat. HashMap iteration order does not matter
        // because each key sets its own box.
        for(Map.Entry<String, Boolean> entry : filterCat.entrySet()) {
            switch (entry.getKey()) {
                case "NM":
                    NMCatCB.setChecked(entry.getValue());
                    break;
                case "UA":
                    UACatCB.setChecked(entry.getValue());
                    break;
                case "UC":
                    UCCatCB.setChecked(entry.getValue());
                    break;

            }
            isCheckedFilterCat = isCheckedFilterCat | entry.getValue();
        }

        // Set before its listener is attached, for the same reason as the status group.
        groupCheckBoxCat.setChecked(isCheckedFilterCat);
        groupCheckBoxCat.setOnCheckedChangeListener(filterCatCBListener);

        // Category members follow the same group rule as the status members, with two siblings
        // each instead of three.
        NMCatCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    if(!groupCheckBoxCat.isChecked()) {
                        groupCheckBoxCat.setChecked(true);
                    }
                } else {
                    if(groupCheckBoxCat.isChecked() &&
                            !(UACatCB.isChecked() || UCCatCB.isChecked())) {
                        groupCheckBoxCat.setChecked(false);
                    }
                }
            }
        });

        UACatCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    if(!groupCheckBoxCat.isChecked()) {
                        groupCheckBoxCat.setChecked(true);
                    }
                } else {
                    if(groupCheckBoxCat.isChecked() &&
                            !(NMCatCB.isChecked() || UCCatCB.isChecked())) {
                        groupCheckBoxCat.setChecked(false);
                    }
                }
            }
        });

        UCCatCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    if(!groupCheckBoxCat.isChecked()) {
                        groupCheckBoxCat.setChecked(true);
                    }
                } else {
                    if(groupCheckBoxCat.isChecked() &&
                            !(NMCatCB.isChecked() || UACatCB.isChecked())) {
                        groupCheckBoxCat.setChecked(false);
                    }
                }
            }
        });

        // The date section is restored only when both ends are non-zero; with just one end set,
        // the box stays unchecked and neither label is filled here.
        filterDate = globalClass.getFilterDate();
        groupCheckBoxDate = findViewById(R.id.filter_date_selected_cb);
        startDateView = findViewById(R.id.filter_date_from_value);
        endDateView = findViewById(R.id.filter_date_to_value);
        if(filterDate[0] != 0 && filterDate[1] != 0) {
            groupCheckBoxDate.setChecked(true);
            Calendar calendar = Calendar.getInstance();

            calendar.setTimeInMillis(filterDate[0]);
            // Formats day/month/year with zero-padded day and month in the device's default time
            // zone; Calendar.MONTH is zero-based, hence the +1. Example: DAY_OF_MONTH 5 and MONTH
            // 2 give "05/03/" followed by the year.
            startDateView.setText(String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                    String.format("%02d", calendar.get(Calendar.MONTH)+1) + "/" +
                    Integer.toString(calendar.get(Calendar.YEAR)));
            startDateView.setVisibility(View.VISIBLE);

            calendar.setTimeInMillis(filterDate[1]);
            endDateView.setText(String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                    String.format("%02d", calendar.get(Calendar.MONTH)+1) + "/" +
                    Integer.toString(calendar.get(Calendar.YEAR)));
            endDateView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back: the activity finishes without calling setResult, so the
        // caller gets RESULT_CANCELED and the status and category choices made here are not
        // stored.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Drives the members from the group box: clearing it clears all four, and checking it while no
     * member is checked checks all four, so a checked group never has an empty selection. When the
     * group turns on because a member was just checked, that member is already on and nothing
     * changes.
     */
    private CompoundButton.OnCheckedChangeListener filterStatusCBListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if(!b) {
                openStatusCB.setChecked(false);
                inProgStatusCB.setChecked(false);
                closedStatusCB.setChecked(false);
                recorderStatusCB.setChecked(false);
            } else {
                if(!(openStatusCB.isChecked() || inProgStatusCB.isChecked() || closedStatusCB.isChecked() || recorderStatusCB.isChecked())) {
                    openStatusCB.setChecked(true);
                    inProgStatusCB.setChecked(true);
                    closedStatusCB.setChecked(true);
                    recorderStatusCB.setChecked(true);
                }
            }
        }
    };

    /**
     * Same group-to-member rule for the three category boxes.
     */
    private CompoundButton.OnCheckedChangeListener filterCatCBListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if(!b) {
                NMCatCB.setChecked(false);
                UACatCB.setChecked(false);
                UCCatCB.setChecked(false);
            } else {
                if(!(NMCatCB.isChecked() || UACatCB.isChecked() || UCCatCB.isChecked())) {
                    NMCatCB.setChecked(true);
                    UACatCB.setChecked(true);
                    UCCatCB.setChecked(true);
                }
            }
        }
    };

    // Buat Pilih Kategori sama Status
    public void applyFilter(View v) {
        // An unchecked group means no status filter and is stored as four true flags; a checked
        // group stores each box as it is. Example: group checked with only closedStatusCB on
        // stores {false,false,false,true,false}.
        if(groupCheckBoxStatus.isChecked()) {
            globalClass.setFilterStatus(
                    new boolean[]{
                            false,
                            openStatusCB.isChecked(),
                            inProgStatusCB.isChecked(),
                            closedStatusCB.isChecked(),
                            recorderStatusCB.isChecked()
                    }
            );
        } else {
            globalClass.setFilterStatus(
                    new boolean[] {
                            false,
                            true,
                            true,
                            true,
                            true
                    }
            );
        }

        // Each apply stores a new map, never the one read in onCreate; with the group off all
        // three keys are true, which means no category filter.
        if(groupCheckBoxCat.isChecked()) {
            globalClass.setFilterCat(new HashMap<String, Boolean>() {{
                put("NM", NMCatCB.isChecked());
                put("UA", UACatCB.isChecked());
                put("UC", UCCatCB.isChecked());
            }});
        } else {
            globalClass.setFilterCat(new HashMap<String, Boolean>() {{
                put("NM", true);
                put("UA", true);
                put("UC", true);
            }});
        }

        // A checked date box with either end still 0 is treated as no range: the box is cleared
        // and {0,0} is stored. Otherwise the array holding both picked ends is stored.
        if(groupCheckBoxDate.isChecked()) {
            if(filterDate[0] == 0 || filterDate[1] == 0) {
                groupCheckBoxDate.setChecked(false);
                globalClass.setFilterDate(new long[]{0,0});
            } else {
                globalClass.setFilterDate(filterDate);
            }
        } else {
            globalClass.setFilterDate(new long[]{0,0});
        }

        // The Intent carries no extras; the caller only learns that the user applied, and reads
        // the filters from GlobalClass.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Opens the picker for the start slot, passing the current start as the preselection and the
     * current end as maxDate; either extra is 0 when that end is unset.
     */
    public void onSelectStartDate(View view) {
        Intent intent = new Intent(getBaseContext(), DatePickerActivity.class);
        intent.putExtra("requestCode", SET_START_DATE);
        intent.putExtra("currSelected", filterDate[0]);
        intent.putExtra("maxDate", filterDate[1]);

        startActivityForResult(intent, SET_START_DATE);
    }

    /**
     * Mirror of onSelectStartDate for the end slot, with the current start passed as minDate.
     */
    public void onSelectEndDate(View view) {
        Intent intent = new Intent(getBaseContext(), DatePickerActivity.class);
        intent.putExtra("requestCode", SET_END_DATE);
        intent.putExtra("currSelected", filterDate[1]);
        intent.putExtra("minDate", filterDate[0]);

        startActivityForResult(intent, SET_END_DATE);
    }

    /**
     * Only RESULT_OK with a matching code changes state; a cancelled pick leaves the slot and its
     * label as they were. A missing selectedDate extra yields 0, which applyFilter later treats as
     * unset.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == SET_START_DATE && resultCode == RESULT_OK) {
            filterDate[0] = data.getLongExtra("selectedDate", 0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(filterDate[0]);
            startDateView.setText(String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                    String.format("%02d", calendar.get(Calendar.MONTH)+1) + "/" +
                    Integer.toString(calendar.get(Calendar.YEAR)));
            startDateView.setVisibility(View.VISIBLE);

            // Picking either end turns the date box on even if the other end is still 0;
            // applyFilter clears it again in that case.
            if(!groupCheckBoxDate.isChecked()) {
                groupCheckBoxDate.setChecked(true);
            }
        }
        if(requestCode == SET_END_DATE && resultCode == RESULT_OK) {
            filterDate[1] = data.getLongExtra("selectedDate", 0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(filterDate[1]);
            endDateView.setText(String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "/" +
                    String.format("%02d", calendar.get(Calendar.MONTH)+1) + "/" +
                    Integer.toString(calendar.get(Calendar.YEAR)));
            endDateView.setVisibility(View.VISIBLE);

            if(!groupCheckBoxDate.isChecked()) {
                groupCheckBoxDate.setChecked(true);
            }
        }
    }
}
