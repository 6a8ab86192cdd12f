/*
 * Shows the action history of one report whose ID arrives in the reportID extra. onCreate puts up
 * a non-cancellable loader and starts a thread that builds a JSON body with the session token and
 * report ID and queues a POST to get_listaction.php through ApiSingleton. In Volley's listeners,
 * resCode 00 fills the RecyclerView, 98 sends the user back to MainActivity, and any other code or
 * failure shows a message dialog. Each outcome dismisses the loader before showing anything else.
 */
package com.renvolia.wecare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActionActivity extends AppCompatActivity {

    private GlobalClass globalClass;
    private String reportID;
    private RecyclerView recyclerView;
    private Gson gson;
    private Dialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_action);
        setTitle("History Tindak Lanjut");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Made non-cancellable so the user cannot dismiss the loader while the call runs; each
        // response and error path dismisses it instead.
        waitDialog = new Dialog(this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.loader_dialog);
        waitDialog.setCancelable(false);
        waitDialog.show();

        gson = new Gson();
        recyclerView = findViewById(R.id.acthistory_recycleview);
        reportID = getIntent().getStringExtra("reportID");
        globalClass = (GlobalClass) getApplicationContext();

        // The thread ends once the request is queued; results arrive later through the listeners
        // in getActionHistory.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getActionHistory();
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // The loader must not outlive its window when the screen goes before the answer comes.
        waitDialog.dismiss();
        super.onDestroy();
    }

    private void getActionHistory() {
        try {
            JSONObject jsonObject = new JSONObject();
            // org.json's put removes the key when the value is null, so a missing token or
            // reportID sends a body without that field.
            jsonObject.put("token", globalClass.getToken());
            jsonObject.put("reportId", reportID);

            String url = globalClass.getURL() + "/get_listaction.php";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.i("respon", response.toString());
                        String resCode = response.getString("resCode");
                        // On 00, actionList is parsed by Gson into modelActionList entries, copied
                        // into a mutable ArrayList and bound through a vertical
                        // LinearLayoutManager. A missing resCode or actionList throws
                        // JSONException and lands in the catch below.
                        if(resCode.equals("00")) {
                            ArrayList<modelActionList> dataArray = new ArrayList(Arrays.asList(gson.fromJson(response.getJSONArray("actionList").toString(), modelActionList[].class)));
                            ActionListAdapter actionListAdapter = new ActionListAdapter(dataArray, getBaseContext(), globalClass);
                            LinearLayoutManager editHistoryLayoutManager = new LinearLayoutManager(HistoryActionActivity.this);
                            recyclerView.setLayoutManager(editHistoryLayoutManager);
                            recyclerView.setAdapter(actionListAdapter);
                            waitDialog.dismiss();
                        } else if(resCode.equals("98")) {
                            waitDialog.dismiss();
                            errBackLogin(response.getString("resDesc"));
                        } else {
                            waitDialog.dismiss();
                            errDialog(response.getString("resDesc"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        waitDialog.dismiss();
                        errDialog("Gagal memual data");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Covers network, timeout and HTTP failures; error.getMessage() can be null,
                    // so String.valueOf is applied before logging.
                    waitDialog.dismiss();
                    Log.i("error", String.valueOf(error.getMessage()));
                    errDialog("Error koneksi");
                }
            });

            ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            waitDialog.dismiss();
            errDialog("Data error");
        }
    }

    /**
     * Message dialog whose only button closes it; the activity stays open.
     */
    public void errDialog(String desc) {
        AlertDialog.Builder err = new AlertDialog.Builder(HistoryActionActivity.this);
        err.setTitle(desc);
        err.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        err.create();
        err.show();
    }

    /**
     * After OK, starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK and FLAG_ACTIVITY_NEW_TASK so it
     * replaces every activity in the task, then finishes this one. CLEAR_TASK takes effect only
     * together with NEW_TASK.
     */
    public void errBackLogin(String desc) {
        AlertDialog.Builder err = new AlertDialog.Builder(HistoryActionActivity.this);
        err.setTitle(desc);
        err.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent mIntent = new Intent(getBaseContext(), MainActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
                finish();
            }
        });
        err.create();
        err.show();
    }
}
