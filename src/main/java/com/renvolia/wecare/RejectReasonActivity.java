/*
 * Sends a rejection reason for one report. onCreate reads the report id from the launching intent
 * and prepares the loader, and doReject posts the token, reportId and typed reason to
 * do_reject.php. The response code picks the follow-up. "00" confirms and then returns to
 * ViewListReportActivity. "98" uses errBackLogin to restart the task at the login screen. Anything
 * else shows the server text and stays here. The action bar's up arrow is routed through
 * onBackPressed.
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
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RejectReasonActivity extends AppCompatActivity
{
    /**
     * Non-cancelable loader shown for the duration of a reject request.
     */
    private Dialog waitDialog;
    private GlobalClass globalClass;
    /**
     * Read once in onCreate from the "reportID" extra and sent unchanged as reportId.
     */
    private String reportID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reject_reason);
        setTitle("Alasan Penolakan Laporan");
        // Shows the up arrow. Its press arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//back button

        /*get data from intent*/
        Intent lastAct = getIntent();
        reportID = lastAct.getStringExtra("reportID");

        //wating dialog
        waitDialog = new Dialog(RejectReasonActivity.this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.loader_dialog);
        waitDialog.setCancelable(false);
        globalClass = (GlobalClass) getApplicationContext();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home item is handled as a plain back press; every other item gets the default
        // handling.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * setCancelable(false) means the dialog can only be closed with OK, so the follow-up in its
     * listener always runs.
     */
    public void infoDialog(String msg, final boolean endThisActivity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if(endThisActivity)
                {
                    //restart
                    Intent newAct = new Intent(getBaseContext(), ViewListReportActivity.class);
                    // If a ViewListReportActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP
                    // removes the activities above it, this one included, so the list is shown
                    // again instead of a second copy being stacked.
                    newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(newAct);

                    finish();
                }
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Used for code "98". After OK, the whole task is cleared and MainActivity starts alone, so
     * the user has to log in again before doing anything else.
     */
    public void errBackLogin(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                Intent newAct = new Intent(getBaseContext(), MainActivity.class);
                newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newAct);
                finish();
            }
        });
        builder.create();
        builder.show();
    }

    public void doReject(final View v)
    {
        waitDialog.show();

        // The worker only builds and queues the request. Volley performs the call and delivers the
        // outcome to the listeners.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The reason is sent exactly as typed; an empty field sends an empty string.
                String rejectReason = ((EditText) findViewById(R.id.reject_input)).getText().toString();

                try
                {
                    JSONObject jsObj = new JSONObject();
                    jsObj.put("token", globalClass.getToken());
                    jsObj.put("reportId", reportID);
                    jsObj.put("reason", rejectReason);

                    String APIUrl = globalClass.getURL() + "/do_reject.php";

                    JsonRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, APIUrl, jsObj,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    waitDialog.dismiss();

                                    try
                                    {
                                        String RCode = response.getString("resCode");
                                        String RDesc = response.getString("resDesc");

                                        // Only "00" passes true, so only a successful reject
                                        // leaves this screen after OK.
                                        if(RCode.equals("00"))
                                        {
                                            infoDialog("Proses berhasil.", true);
                                        }
                                        else if(RCode.equals("98"))
                                        {
                                            errBackLogin("Sesi login berakhir");
                                        }
                                        else
                                        {
                                            infoDialog(RDesc, false);
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                        infoDialog("Error format", false);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    waitDialog.dismiss();
                                    infoDialog("Gagal memuat data", false);
                                }
                            });

                    // 30000 ms timeout with 0 retries, so Volley sends the reject once. The
                    // backoff multiplier only applies to retries and has no effect here.
                    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(jsonRequest);
                }
                catch (JSONException e)
                {
                    // A JSONException from building the body ends here. The loader is closed and
                    // nothing is sent.
                    e.printStackTrace();
                    waitDialog.dismiss();
                    infoDialog("Error format upload data", false);
                }
            }
        });

        th.start();
    }
}
