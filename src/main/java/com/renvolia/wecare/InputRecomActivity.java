/*
 * Lets a user write a recommendation for one report with an optional PDF and send it, or verify
 * the report without one. onSelectRecomFile picks a PDF through the system chooser, and
 * onActivityResult keeps only its content URI in pdfAttachment and shows a name for it.
 * onSendRecom reads the PDF bytes and posts a multipart request to create_recom.php on a worker
 * thread, posting result dialogs back through handler. verifyReport sends a Volley JSON request to
 * do_verify.php and handles the reply on the main thread. Both treat resCode "00" as success and
 * "98" as an ended session that restarts at MainActivity.
 */
package com.renvolia.wecare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class InputRecomActivity extends AppCompatActivity {
    /**
     * Request code that links the PDF chooser to its result in onActivityResult.
     */
    private int SELECT_PDF = 1;
    /**
     * Null means no attachment: onSendRecom then sends attachment false and no PDF part.
     */
    private Uri pdfAttachment = null;

    private String reportID;
    private int itemPos;

    public Handler handler;
    private Dialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_recom);

        setTitle("Rekomendasi Dibutuhkan");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // -1 when the launching intent has no itemPos extra.
        itemPos = getIntent().getIntExtra("itemPos", -1);
        reportID = getIntent().getStringExtra("reportID");

        // Bound to the main thread here, so the upload thread can post dialogs through it.
        handler = new Handler();

        waitDialog = new Dialog(this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.loader_dialog);
        waitDialog.setCancelable(false);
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
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Restricts the chooser to application/pdf content; the pick returns under SELECT_PDF.
     */
    public void onSelectRecomFile(View v) {
        Intent intent = new Intent();
        intent.setType("application/pdf");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Select Pdf"), SELECT_PDF);
    }

    /**
     * Resets to the no-attachment state used by onSendRecom and restores the placeholder label.
     */
    public void onRemoveRecomFile(View v) {
        pdfAttachment = null;
        ((TextView) findViewById(R.id.recom_attach_filename)).setText("(belum ada lampiran)");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_PDF) {
            if (resultCode == RESULT_OK && data.getData() != null) {
                pdfAttachment = data.getData();
                // The label is just the last segment of the URI's path, taken through
                // File.getName; no file is opened here, and the bytes are read only when sending.
                File tmpFile = new File(pdfAttachment.getPath());

                ((TextView) findViewById(R.id.recom_attach_filename)).setText(tmpFile.getName());
            }
        }
    }

    /**
     * Shows the loader and runs the upload on a new thread because SyncHttpClient.post blocks
     * until the reply and calls its handler on that thread.
     */
    public void onSendRecom(View v) {
        waitDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread a Looper before the client and response handler are
                // built on it.
                Looper.prepare();

                String recomText = ((EditText) findViewById(R.id.recom_input)).getText().toString();
                SyncHttpClient httpClient = new SyncHttpClient();
                RequestParams params = new RequestParams();
                // Forces a multipart/form-data body so the JSON and the PDF are sent as file
                // parts.
                params.setForceMultipartEntityContentType(true);

                try {
                    final GlobalClass globalClass = (GlobalClass) getApplicationContext();
                    JSONObject jParams = new JSONObject();
                    jParams.put("token", globalClass.getToken());
                    jParams.put("reportId", reportID);
                    jParams.put("recom", recomText);

                    if (pdfAttachment != null) {
                        // Throws FileNotFoundException if the provider can no longer open the URI;
                        // the matching catch below reports it.
                        InputStream pdfStream = getContentResolver().openInputStream(pdfAttachment);
                        // Read to the end: a provider's stream need not know its size in advance.
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        try {
                            byte[] data = new byte[1024];
                            // For example, a 2500-byte file may come in reads of 1024, 1024 and
                            // 452 bytes, each copied up to nRead, before read returns -1.
                            for (int nRead; (nRead = pdfStream.read(data)) != -1; ) b.write(data, 0, nRead);
                        } finally {
                            // Closes the stream even when a read fails, before the IOException
                            // reaches the catch below.
                            pdfStream.close();
                        }
                        params.put("PDF", new ByteArrayInputStream(b.toByteArray()), "PDF", "application/pdf");

                        // The flag tells the server whether a PDF part is present in the request.
                        jParams.put("attachment", true);
                    } else {
                        jParams.put("attachment", false);
                    }

                    Log.i("rekom", jParams.toString());

                    // The JSON goes as a file part named jsonReq with file name jsonFile, after
                    // the optional PDF part.
                    params.put("jsonReq", new ByteArrayInputStream(jParams.toString().getBytes()), "jsonFile", "application/json");

                    String url = globalClass.getURL() + "/create_recom.php";
                    // Uploads get 90 seconds, compared with 30 seconds for the verify request.
                    httpClient.setTimeout(90000);
                    httpClient.post(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                            waitDialog.dismiss();
                            try {
                                // The body must be a JSON object with string resCode and resDesc,
                                // otherwise the catch below shows a generic error.
                                JSONObject respObj = new JSONObject(new String(responseBytes));
                                final String resCode = respObj.getString("resCode");
                                final String resDesc = respObj.getString("resDesc");

                                if (resCode.equals("00")) { // Sukses
                                    // Dialogs are posted to the main thread through handler rather
                                    // than shown from the worker thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            infoDialog("Verifikasi berhasil. Rekomendasi telah ditambahkan.", true);
                                        }
                                    });
                                } else if (resCode.equals("98")) { // Re Login
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            errBackLogin("Sesi login berakhir");
                                        }
                                    });
                                } else { // Error
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            infoDialog(resDesc, false);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        infoDialog("Unhandled server response", false);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            waitDialog.dismiss();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the action screen, a transport failure here keeps the
                                    // activity open so the user can send again.
                                    infoDialog("Error response from server", false);
                                }
                            });
                        }
                    });
                } catch (JSONException e) {
                    // Each of the three failures closes the loader and shows its own message; the
                    // request has not been sent in any of them.
                    e.printStackTrace();
                    waitDialog.dismiss();
                    postInfoDialog("Data Error");
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    waitDialog.dismiss();
                    postInfoDialog("File tidak ditemukan");
                } catch (IOException ex) {
                    ex.printStackTrace();
                    waitDialog.dismiss();
                    postInfoDialog("Gagal membaca file lampiran");
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread: Volley sends the request off it and calls both listeners back on
     * the main thread, so dialogs are shown directly without handler.
     */
    public void verifyReport(View v) {
        waitDialog.show();

        try {
            final GlobalClass globalClass = (GlobalClass) getApplicationContext();
            JSONObject postObj = new JSONObject();
            postObj.put("token", globalClass.getToken());
            postObj.put("reportId", reportID);

            String url = globalClass.getURL() + "/do_verify.php";

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    postObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            waitDialog.dismiss();
                            Log.i("action resl", response.toString());

                            try {
                                String resCode = response.getString("resCode");
                                String resDesc = response.getString("resDesc");

                                if (resCode.equals("00")) { // sukses
                                    infoDialog("Verifikasi berhasil", true);
                                } else if (resCode.equals("98")) { // re login
                                    errBackLogin("Sesi login berakhir");
                                } else { // other error
                                    infoDialog(resDesc, false);
                                }

                            } catch (JSONException e) {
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
                            Log.i("log error", String.valueOf(error.getMessage()));
                        }
                    }
            );

            // 30-second timeout and no retries, so a timed-out verification is never posted twice.
            objectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));

            ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(objectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            waitDialog.dismiss();
            // Only postObj.put can throw; nothing has been queued.
            infoDialog("Data error", false);
        }
    }

    /**
     * isFinishActivity picks the title and what OK does: true returns to ViewListReportActivity
     * with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen; false only closes the dialog.
     */
    public void infoDialog(String msg, final boolean isFinishActivity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        if (isFinishActivity) {
            alert.setTitle("Sukses");
        } else {
            alert.setTitle("Error");
        }

        alert.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        if (isFinishActivity) {
                            Intent result = new Intent(getApplicationContext(), ViewListReportActivity.class);
                            result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(result);

                            finish();
                        }
                    }
                });


        alert.create();
        alert.show();
    }

    /**
     * Shows an error infoDialog from the upload's worker thread, through handler on the main thread.
     */
    private void postInfoDialog(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                infoDialog(msg, false);
            }
        });
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TASK with FLAG_ACTIVITY_NEW_TASK starts MainActivity in a fresh task and
     * removes this screen and the rest of the back stack.
     */
    public void errBackLogin(String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Intent mainActivity = new Intent(getBaseContext(), MainActivity.class);
                        mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(mainActivity);
                        finish();
                    }
                });

        alert.create();
        alert.show();
    }
}
