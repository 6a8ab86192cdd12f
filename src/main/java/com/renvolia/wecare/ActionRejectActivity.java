/*
 * Collects a rejection reason for one action, identified by the "actID" intent extra, and posts it
 * as a failed validation. submitRejection, called with the clicked view, checks that the trimmed
 * input is not blank, shows a loader and queues a Volley POST with token, actId, isAccept false
 * and reason. The response code chooses the outcome: "00" shows success and returns to
 * ViewListReportActivity, "98" restarts at MainActivity in a fresh task, and any other code shows
 * the server's resDesc. waitDialog is built in onCreate and must exist before submitRejection
 * runs.
 */
package com.renvolia.wecare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionRejectActivity extends AppCompatActivity {

    /**
     * Non-cancelable loader. Both Volley callbacks dismiss it before showing a dialog.
     */
    private Dialog waitDialog;
    private GlobalClass globalClass;
    /**
     * Read once in onCreate; null if the caller omitted the extra.
     */
    private String actID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_reject);
        setTitle("Alasan Penolakan");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actID = getIntent().getStringExtra("actID");
        // The application object must be a GlobalClass, or this cast throws ClassCastException.
        globalClass = (GlobalClass) getApplicationContext();
        waitDialog = new Dialog(this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.loader_dialog);
        waitDialog.setCancelable(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow acts like Back, so no parent activity is launched.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * isFinishActivity picks both the title and what OK does. True titles the dialog "Sukses" and
     * on OK returns to the report list. False only dismisses it, so the user can edit the reason
     * and submit again.
     */
    public void infoDialog(String message, final boolean isFinishActivity){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (isFinishActivity){
            builder.setTitle("Sukses");
        }else {
            builder.setTitle("Error");
        }

        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (isFinishActivity){
                    Intent i2 = new Intent(getBaseContext(), ViewListReportActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if the list activity is already in the back
                    // stack, the activities above it are removed instead of a second copy being
                    // stacked.
                    i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i2);
                    finish();
                }
            }
        });
        builder.create();
        builder.show();
    }


    /**
     * Shows the message as the title with no body, and closes this activity when OK is pressed.
     */
    public void errDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Used when the session has expired. OK clears the whole task and starts MainActivity as its
     * only activity, so Back cannot return here.
     */
    public void errBackLogin(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent i2 = new Intent(getBaseContext(), MainActivity.class);
                i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i2);
                finish();

            }
        });
        builder.create();
        builder.show();
    }

    public void submitRejection(View v){

        // trim makes whitespace-only input count as empty: "   " becomes "" and falls to the else
        // branch.
        final String reason = ((TextView)findViewById(R.id.act_reject_input)).getText().toString().trim();

        if (!reason.equals("")){
            waitDialog.show();

            // The thread only builds the JSON body and hands the request to the shared queue. The
            // network call itself runs later inside Volley.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("token", globalClass.getToken());
                        data.put("actId", actID);
                        // isAccept false marks this submission as a rejection on the shared
                        // validation endpoint.
                        data.put("isAccept", false);
                        data.put("reason", reason);

                        String URL = globalClass.getURL()+"/do_validate_act.php";

                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, data, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                waitDialog.dismiss();
                                try {
                                    // getString throws JSONException if either key is missing. A
                                    // reply without resDesc therefore ends at "Error format" even
                                    // when resCode is "00".
                                    String resCode = response.getString("resCode");
                                    String resDesc = response.getString("resDesc");
                                    if (resCode.equals("00")){
                                        infoDialog("Input berhasil.", true);
                                    }else if (resCode.equals("98")){
                                        errBackLogin("Sesi login berakhir");
                                    }else {
                                        infoDialog(resDesc, false);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    infoDialog("Error format", false);
                                }

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                waitDialog.dismiss();
                                infoDialog("Gagal memuat data", false);
                            }
                        });

                        // A 30000 ms timeout with 0 retries means a slow server produces one error
                        // callback after 30 s and the rejection is not sent again.
                        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        ));

                        ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(jsonObjectRequest);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        waitDialog.dismiss();
                        infoDialog("Error format upload data", false);
                    }
                }
            });

            thread.start();

        }else {
            infoDialog("Alasan tidak boleh kosong", false);
        }
    }
}
