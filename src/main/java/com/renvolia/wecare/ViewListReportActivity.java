/*
 * Shows the user's reports as a paged list from the server, with a bottom menu to refresh, sort or
 * filter it. loadListReport sends a POST with the token, page, sort order and the status, category
 * and date filters held in the application object, then replaces the list and adapter with the
 * first page. A scroll listener appends later pages through doLoadMore, while currPage, mLoading,
 * mPreviousTotal and isStopScroll track what has been fetched. Refresh, and a RESULT_OK from the
 * sort or filter screen, reset those four fields and load the first page again. A reply code of
 * "98" sends the user back to the login screen.
 */
package com.renvolia.wecare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewListReportActivity extends AppCompatActivity {
    private Gson gson;
    /**
     * Created anew by each first-page load and extended in place by lazy loads; the adapter holds
     * this same list object, and row clicks index into it by position.
     */
    private ArrayList<ReportList> reportList;

    private RecyclerView recyclerView;

    //class member for lazy load
    private ReportListAdapter adapter;
    /**
     * Page 0 is the first page; after that, the last page that arrived. Only the main thread
     * changes it: a lazy load asks for currPage + 1 and moves it there once that page arrives.
     */
    private Integer currPage = 0;
    /**
     * Expected page size: a lazy page with fewer rows than this, for example 5 of 8, marks the end
     * of the data.
     */
    private Integer rowPerCall = 8;
    /**
     * Set once a short page arrives, which stops all further lazy loads; only a refresh or a
     * reload clears it.
     */
    private boolean isStopScroll = false;
    /**
     * Non-cancelable loader that covers each first-page load; every reply branch of loadListReport
     * dismisses it.
     */
    private Dialog waitDialog;

    GridView bottomFilter;
    ArrayAdapter<String> bottomMenuAdapter;

    ArrayList<HashMap<String, String>> availableFilter = new ArrayList<>();
    /**
     * Request codes for startActivityForResult; onActivityResult reloads only for SORT_MENU and
     * FILTER_MENU.
     */
    private int SORT_MENU = 1, SEARCH_MENU = 2, FILTER_MENU = 3;
    /**
     * Item count recorded when the previous load was seen to finish; the scroll listener compares
     * the current count with it to notice new rows.
     */
    private int mPreviousTotal = 0;
    /**
     * True while a page is awaited. It starts true so that scroll events wait until the first rows
     * appear.
     */
    private boolean mLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_report);

        //set toolbar
        setTitle("Lihat Laporan");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //*create wait dialog
        waitDialog = new Dialog(this);
        // Shown before the worker thread starts, so it already covers the initial fetch.
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.loader_dialog);
        waitDialog.setCancelable(false);
        waitDialog.show();

        gson = new Gson();

        //get view
        recyclerView = findViewById(R.id.reportlist_view);
        bottomFilter = findViewById(R.id.addfilter_grid);

        //bottom adder
        bottomFilter.setOnItemClickListener(bottomMenuClickListener);

        //menu list
        ArrayList<String> menuList = new ArrayList<>();
        // These labels are also the case keys in bottomMenuClickListener, so renaming one here
        // needs the same change there.
        menuList.add("REFRESH");
        menuList.add("URUTKAN");
        menuList.add("FILTER");

        bottomMenuAdapter = new ArrayAdapter<String>(
                this,
                R.layout.reportfilter_bottom,
                menuList);

        //bind gridview
        bottomFilter.setAdapter(bottomMenuAdapter);

        //call initial data thread (thread is for querying data separation from main thread)
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //call load list report
                loadListReport();
            }
        });
        thread.start();

        //infinite scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Progress bar for lazy loads: shown when one starts and hidden in every reply path of
            // doLoadMore.
            private ProgressBar progressBar = findViewById(R.id.reportlist_progress);

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //get layout manager property
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                int currFirstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                Log.i("scroll", visibleItemCount + " " + totalItemCount + " " + currFirstVisibleItem + " " + mPreviousTotal);
                //check if stop scroll is activated
                if (!isStopScroll) {
                    //if not, update loading state
                    if (mLoading) {
                        // The item count growing past mPreviousTotal means the awaited page has
                        // arrived: for example the first 8 rows against a previous total of 0
                        // clear mLoading and record 8.
                        if (totalItemCount > mPreviousTotal) {
                            mLoading = false;
                            mPreviousTotal = totalItemCount;
                        }
                    }

                    //lazy load
                    if (!mLoading && (totalItemCount - visibleItemCount) <= (currFirstVisibleItem + 1)) {
                        doLoadMore();
                        Log.i("scroll", "masuk dia");
                        mLoading = true;
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Builds the same request as loadListReport but for the next page, on a new thread,
            // reading the sort order and filters as they are at send time.
            private void doLoadMore() {
                // Chosen here on the main thread, so lazy pages are 1, 2, ... after the initial
                // page 0, and a refresh can't race with it.
                final int nextPage = currPage + 1;
                //load list report lazy
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //call function
                        try {
                            //get global var
                            GlobalClass globalClass = (GlobalClass) getApplicationContext();

                            JSONObject param = new JSONObject();
                            param.put("token", globalClass.getToken());
                            param.put("page", nextPage);
                            param.put("isSortDesc", globalClass.isSortDesc());
                            // The status filter is serialised by Gson and parsed back into a
                            // JSONArray, so the body carries a real JSON array instead of a quoted
                            // string.
                            param.put("repStsFilter", new JSONArray(gson.toJson(globalClass.getFilterStatus())));
                            param.put("repCatFilter", new JSONObject(globalClass.getFilterCat()));

                            // The date filter is sent only when both bounds are nonzero. Each
                            // bound becomes year-month-day with zero padding, and Calendar's
                            // zero-based month is shifted up, so month index 2 and day 5 give
                            // "-03-05".
                            if (globalClass.getFilterDate()[0] != 0 && globalClass.getFilterDate()[1] != 0) {
                                //define filter date
                                Calendar calStart = Calendar.getInstance();
                                Calendar calEnd = Calendar.getInstance();
                                calStart.setTimeInMillis(globalClass.getFilterDate()[0]);
                                calEnd.setTimeInMillis(globalClass.getFilterDate()[1]);

                                //build string
                                String dateStart = calStart.get(Calendar.YEAR) + "-" + String.format("%02d", (calStart.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", calStart.get(Calendar.DAY_OF_MONTH));
                                String dateEnd = calEnd.get(Calendar.YEAR) + "-" + String.format("%02d", (calEnd.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", calEnd.get(Calendar.DAY_OF_MONTH));

                                param.put("repDateFilter", new JSONArray(gson.toJson(new String[]{dateStart, dateEnd})));
                            }

                            Log.i("param rep scroll", param.toString());

                            // The endpoint path is appended to the base URL kept in the
                            // application object.
                            String url = globalClass.getURL() + "/get_listreport.php";

                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                                    (
                                            Request.Method.POST,
                                            url,
                                            param,
                                            new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    //get response
                                                    try {
                                                        String resCode = response.getString("resCode");

                                                        Log.i("reportlist json", response.toString());

                                                        // Only "00" appends rows and "98" returns to login.
                                                        // Any other code hides the progress bar and lets
                                                        // the next scroll ask for the same page again.
                                                        if (resCode.equals("00")) {
                                                            //if all fine
                                                            //parse json
                                                            ReportList[] reportListTemp = gson.fromJson(response.getJSONArray("data").toString(), ReportList[].class);

                                                            //add to list
                                                            reportList.addAll(new ArrayList<ReportList>(Arrays.asList(reportListTemp)));
                                                            // currPage moves only after rows are added, so a
                                                            // failed page is asked for again on the next scroll.
                                                            currPage = nextPage;

                                                            //notify adapter
                                                            adapter.notifyDataSetChanged();

                                                            //check if stop scroll
                                                            if (reportListTemp.length < rowPerCall) {
                                                                isStopScroll = true;
                                                            }
                                                        } else if (resCode.equals("98")) {
                                                            errBackLogin(response.getString("resDesc"));
                                                        } else {
                                                            mLoading = false;
                                                        }
                                                        progressBar.setVisibility(View.GONE);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();

                                                        // A malformed reply clears mLoading, so the next
                                                        // scroll retries the same page.
                                                        Toast.makeText(getBaseContext(), "Gagal memuat data", Toast.LENGTH_SHORT).show();
                                                        progressBar.setVisibility(View.GONE);
                                                        mLoading = false;
                                                    }
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // Network failures likewise clear mLoading so
                                                    // scrolling can retry.
                                                    Toast.makeText(getBaseContext(), "Error koneksi", Toast.LENGTH_SHORT).show();
                                                    progressBar.setVisibility(View.GONE);
                                                    mLoading = false;
                                                }
                                            }
                                    );

                            ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(jsonObjectRequest);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
                thread.start();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the first page and, on "00", replaces the list, the adapter and the layout manager,
     * so the view starts again at the top. It runs on a worker thread but only queues the request;
     * every reply branch dismisses waitDialog.
     */
    private void loadListReport() {
        try {
            //get global var
            final GlobalClass globalClass = (GlobalClass) getApplicationContext();

            JSONObject param = new JSONObject();
            param.put("token", globalClass.getToken());
            // Every caller starts from currPage 0 or resets it to 0 first, so this always asks for
            // the first page.
            param.put("page", currPage);
            param.put("isSortDesc", globalClass.isSortDesc());
            param.put("repStsFilter", new JSONArray(gson.toJson(globalClass.getFilterStatus())));
            param.put("repCatFilter", new JSONObject(globalClass.getFilterCat()));

            if (globalClass.getFilterDate()[0] != 0 && globalClass.getFilterDate()[1] != 0) {
                //define filter date
                Calendar calStart = Calendar.getInstance();
                Calendar calEnd = Calendar.getInstance();
                calStart.setTimeInMillis(globalClass.getFilterDate()[0]);
                calEnd.setTimeInMillis(globalClass.getFilterDate()[1]);

                //build string
                String dateStart = calStart.get(Calendar.YEAR) + "-" + String.format("%02d", (calStart.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", calStart.get(Calendar.DAY_OF_MONTH));
                String dateEnd = calEnd.get(Calendar.YEAR) + "-" + String.format("%02d", (calEnd.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", calEnd.get(Calendar.DAY_OF_MONTH));

                param.put("repDateFilter", new JSONArray(gson.toJson(new String[]{dateStart, dateEnd})));
            }


            Log.i("param rep", param.toString());

            String url = globalClass.getURL() + "/get_listreport.php";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (
                            Request.Method.POST,
                            url,
                            param,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    //get response
                                    try {
                                        Log.i("reportlist json", response.toString());

                                        String resCode = response.getString("resCode");

                                        if (resCode.equals("00")) {
                                            //if all fine
                                            //parse json
                                            ReportList[] reportListTemp = gson.fromJson(response.getJSONArray("data").toString(), ReportList[].class);

                                            //assign to array list
                                            reportList = new ArrayList<>(Arrays.asList(reportListTemp));

                                            // The adapter gets reportListListner, so row taps go
                                            // to the detail screen.
                                            adapter = new ReportListAdapter(getBaseContext(), reportList, reportListListner);
                                            LinearLayoutManager layoutManager = new LinearLayoutManager(ViewListReportActivity.this);
                                            recyclerView.setLayoutManager(layoutManager);
                                            recyclerView.setAdapter(adapter);

                                            //close dialog
                                            waitDialog.dismiss();

                                            //debug
                                            Log.i("reportlist json", reportList.toString());
                                        } else if (resCode.equals("98")) {
                                            //close dialog
                                            waitDialog.dismiss();

                                            // errBackLogin shows the server's message and, on OK,
                                            // restarts at the login screen.
                                            errBackLogin(response.getString("resDesc"));
                                        } else {
                                            //close dialog
                                            waitDialog.dismiss();

                                            // Any other code shows the server's resDesc, and the
                                            // list keeps what it showed before.
                                            errDialog(response.getString("resDesc"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                        //close dialog
                                        waitDialog.dismiss();

                                        errDialog("Gagal mengunduh data");
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.i("res", "Error Koneksi");

                                    //close dialog
                                    waitDialog.dismiss();

                                    errDialog("Error Koneksi");
                                }
                            }
                    );

            ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the detail screen for a tapped row, passing its report ID and position; the position
     * is valid because the adapter and this field share one list.
     */
    private CustomItemClickListener reportListListner = new CustomItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            Log.i("report", "clicked position:" + position);

            //activity launcher
            Intent reportDetailIntent = new Intent(getBaseContext(), ReportDetailActivity.class);
            reportDetailIntent.putExtra("reportID", reportList.get(position).getReportID());
            reportDetailIntent.putExtra("itemPos", position);
            startActivity(reportDetailIntent);
        }
    };

    /**
     * Dispatches on the label text: sort and filter open their screens for a result, refresh
     * reloads in place.
     */
    private AdapterView.OnItemClickListener bottomMenuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            String item = bottomMenuAdapter.getItem(i);
            Intent intent = null;
            int activityCode = 0;
            switch (item) {
                case "URUTKAN":
                    intent = new Intent(getBaseContext(), SortReportActivity.class);
                    activityCode = SORT_MENU;
                    break;
                case "FILTER":
                    intent = new Intent(getBaseContext(), FilterReportActivity.class);
                    activityCode = FILTER_MENU;
                    break;
                case "REFRESH":
                    //show load dialog
                    waitDialog.show();

                    //reset param
                    currPage = 0;
                    // With currPage 0, mPreviousTotal 0 and mLoading true, the scroll listener
                    // waits until the new first page raises the item count above 0.
                    isStopScroll = false;
                    mPreviousTotal = 0;
                    mLoading = true;

                    //call initial data thread (thread is for querying data separation from main thread)
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //call load list report
                            loadListReport();
                        }
                    });
                    thread.start();
                    break;
            }
            // REFRESH leaves intent null, so nothing is launched for it.
            if (intent != null)
                startActivityForResult(intent, activityCode);
        }
    };

    /**
     * Shows msg as the title of a non-cancelable dialog whose OK button only dismisses it, so the
     * user stays on this screen.
     */
    public void errDialog(String msg) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewListReportActivity.this);
        builder.setTitle(msg);
        builder.setCancelable(false);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // 3. Get the AlertDialog from create()
        builder.create();
        builder.show();
    }

    /**
     * Like errDialog, but OK starts the main screen in a new, cleared task, so back cannot return
     * here, and then finishes this screen.
     */
    public void errBackLogin(String msg) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewListReportActivity.this);
        builder.setTitle(msg);
        builder.setCancelable(false);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User clicked OK button
                dialog.dismiss();

                //kembali ke halaman login
                Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
                finish();
            }
        });


        // 3. Get the AlertDialog from create()
        builder.create();
        builder.show();
    }

    @Override
    protected void onPause() {
        Log.i("menu", "pause dulu");
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent makes later getIntent calls return it instead of the one that
        // first started this screen.
        super.onNewIntent(intent);
        //set new intent
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the sort or filter screen reloads; leaving either with back gives
        // another result code and the list stays as it is.
        boolean isReload = requestCode == SORT_MENU && resultCode == RESULT_OK ||
                requestCode == FILTER_MENU && resultCode == RESULT_OK;

        //if do reload
        if (isReload){
            //show load dialog
            waitDialog.show();

            //reset param
            currPage = 0;
            isStopScroll = false;
            mPreviousTotal = 0;
            mLoading = true;

            //call initial data thread (thread is for querying data separation from main thread)
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //call load list report
                    loadListReport();
                }
            });
            thread.start();
        }
    }
}
