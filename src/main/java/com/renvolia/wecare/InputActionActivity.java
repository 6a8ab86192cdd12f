/*
 * Lets a user write a follow-up action for one report, optionally choose a work unit and attach
 * one picture, then uploads it. onCreate posts the session token to get_unit.php and fills the
 * unit spinner from the reply, keeping unitList so that a spinner position can be turned back into
 * a unit ID. The picture comes from the gallery or the camera through onActivityResult and is kept
 * as the only entry of attachFile, with a preview in an ImageView. onSendAction builds a multipart
 * request from a JSON part and the picture, posts it to create_action.php on a worker thread, and
 * routes the reply to dialogs through handler on the main thread.
 */
package com.renvolia.wecare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server replies carry a resCode: the code treats "00" as success, "98" as an ended session that
 * sends the user back to MainActivity, and any other value as an error shown with resDesc.
 */
public class InputActionActivity extends AppCompatActivity {
    private GlobalClass globalClass;
    private Gson gson;
    private Dialog waitDialog;
    /**
     * Null until get_unit.php answers "00"; entries keep the server's order, which is also the
     * order of the spinner labels built from them.
     */
    private modelUnitList[] unitList;

    /**
     * Taken from the launching intent and sent as reportId; stays null if the extra is absent.
     */
    private String reportID;
    private int itemPos;

    /**
     * Holds at most one bitmap: each add in onActivityResult follows a clear, and deletePic
     * empties it. Its size goes to the server as the photo count.
     */
    private ArrayList<Bitmap> attachFile;
    /**
     * Request codes for onActivityResult.
     */
    final int FILE_UPLOADER = 1;
    final int IMAGE_CAMERA = 2;
    /**
     * Absolute path of the file imgCamera created for the camera to write into; it is read again
     * when the camera result arrives.
     */
    private String imgPhotoPath;

    /**
     * Created in onCreate on the main thread, so Runnables posted from the upload thread run where
     * dialogs may be shown.
     */
    public Handler handler;

    private boolean isBackPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_action);
        setTitle("Input Tindakan");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        attachFile = new ArrayList<>();
        handler = new Handler();
        // Only a recreated activity has saved state; on a fresh start imgPhotoPath stays null
        // until imgCamera sets it.
        if (savedInstanceState != null) imgPhotoPath = savedInstanceState.getString("imgPhotoPath");

        // -1 when the launching intent has no itemPos extra.
        itemPos = getIntent().getIntExtra("itemPos", -1);
        reportID = getIntent().getStringExtra("reportID");

        globalClass = (GlobalClass) getApplicationContext();
        gson = new Gson();
        // Untitled loader dialog that the user cannot cancel; onSendAction shows it and each of
        // its reply paths dismisses it.
        waitDialog = new Dialog(this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.loader_dialog);
        waitDialog.setCancelable(false);

        // The request is only built on this thread; Volley's queue runs it and calls onResponse or
        // onErrorResponse on the main thread, which is why those listeners touch views and dialogs
        // directly.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject postParam = new JSONObject();
                    postParam.put("token", globalClass.getToken());
                    String url = globalClass.getURL() + "/get_unit.php";

                    JsonObjectRequest objectRequest = new JsonObjectRequest(
                            Request.Method.POST,
                            url,
                            postParam,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        String resCode = response.getString("resCode");

                                        if (resCode.equals("00")) { // response 00 = berhasil
                                            // Gson maps the data array straight to modelUnitList
                                            // objects, and the labels are added in the same order,
                                            // so label i always belongs to unitList[i].
                                            unitList = gson.fromJson(response.getJSONArray("data").toString(), modelUnitList[].class);

                                            ArrayList<String> listProps = new ArrayList<>();
                                            for (int i = 0; i < unitList.length; i++) {
                                                listProps.add(unitList[i].getUnitName());
                                            }

                                            MaterialSpinner mSpinner = findViewById(R.id.action_unit_kerja);
                                            populateSpinner(mSpinner, listProps);
                                        } else if (resCode.equals("98")) { // re login
                                            // The loader is closed before the re-login dialog
                                            // opens.
                                            waitDialog.dismiss();
                                            errBackLogin(response.getString("resDesc"));
                                        } else {
                                            // errDialog finishes the activity on OK, so a failed
                                            // unit load leaves this screen.
                                            errDialog(response.getString("resDesc"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        errDialog("Gagal mengambil data");
                                    }

                                    waitDialog.dismiss();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    waitDialog.dismiss();
                                    errDialog("Error Koneksi");
                                }
                            }
                    );

                    // 30-second timeout and zero retries, so a POST that timed out is not sent a
                    // second time.
                    objectRequest.setRetryPolicy(new DefaultRetryPolicy(
                            30000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    ));

                    ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(objectRequest);
                } catch (JSONException e) {
                    // Only building postParam can throw here; the error is just logged, no request
                    // is queued and the spinner stays empty.
                    e.printStackTrace();
                }
            }
        });
        th.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar Up arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this activity; onActivityResult then reads the path back.
        outState.putString("imgPhotoPath", imgPhotoPath);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isBackPress = true;
    }

    /**
     * Wraps the names in a plain ArrayAdapter with the platform's simple item and drop-down
     * layouts; the list order is kept as given.
     */
    private void populateSpinner(MaterialSpinner spinner, ArrayList<String> list) {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                getBaseContext(),
                android.R.layout.simple_spinner_item,
                list
        );

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerAdapter);
    }

    /**
     * isFinishActivity decides both the title (Sukses or Error) and what OK does: true returns to
     * ViewListReportActivity with FLAG_ACTIVITY_CLEAR_TOP, dropping activities above it, then
     * finishes this one; false only closes the dialog, so the user can correct input and retry.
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
                            Intent result = new Intent(getBaseContext(), ViewListReportActivity.class);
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
     * Shows msg as the title and finishes the activity on OK, unlike infoDialog with false, which
     * keeps the screen open.
     */
    public void errDialog(String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });

        alert.create();
        alert.show();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TASK with FLAG_ACTIVITY_NEW_TASK starts MainActivity in a fresh task,
     * removing this screen and the rest of the back stack.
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

    /**
     * Shows the loader, then runs the upload on a new thread because SyncHttpClient.post blocks
     * until the reply and calls its handler on the calling thread.
     */
    public void onSendAction(View v) {
        waitDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread a Looper before the HTTP client and its response
                // handler are created on it.
                Looper.prepare();

                String actionText = ((EditText) findViewById(R.id.action_input)).getText().toString();

                try {
                    SyncHttpClient httpClient = new SyncHttpClient();
                    RequestParams params = new RequestParams();
                    // Forces a multipart/form-data body so the JSON and picture go as file parts.
                    params.setForceMultipartEntityContentType(true);

                    final GlobalClass globalClass = (GlobalClass) getApplicationContext();
                    JSONObject jParams = new JSONObject();
                    jParams.put("token", globalClass.getToken());
                    jParams.put("reportId", reportID);
                    jParams.put("action", actionText);
                    // photo is the attachment count, 0 or 1 given how attachFile is filled.
                    jParams.put("photo", attachFile.size());

                    MaterialSpinner mUnit = findViewById(R.id.action_unit_kerja);
                    // With the hint selected nothing is sent as relatedUnit; choosing position 3,
                    // for example, sends the ID of unitList[2].
                    if (mUnit.getSelectedItemPosition() > 0) {
                        // position 0 is the spinner hint, so units start at 1
                        jParams.put("relatedUnit", unitList[mUnit.getSelectedItemPosition() - 1].getUnitID());
                    }

                    // The JSON travels as a file part named jsonReq, with file name jsonFile and
                    // type application/json, not as a plain form field.
                    params.put("jsonReq", new ByteArrayInputStream(jParams.toString().getBytes()), "jsonFile", "application/json");

                    if (attachFile.size() != 0) {
                        for (int i = 0; i < attachFile.size(); i++) {
                            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                            // The picture is re-encoded as JPEG at quality 100 into memory before
                            // being attached as part imgData0.
                            attachFile.get(0).compress(Bitmap.CompressFormat.JPEG, 100, tmp);
                            byte[] bytearray = tmp.toByteArray();

                            params.put("imgData0", new ByteArrayInputStream(bytearray), "imgData0", "image/jpeg");
                        }
                    }

                    String url = globalClass.getURL() + "/create_action.php";
                    // Uploads get 90 seconds, three times the 30 seconds given to the unit
                    // request.
                    httpClient.setTimeout(90000);
                    httpClient.post(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            waitDialog.dismiss();
                            try {
                                // The body must be a JSON object holding string resCode and
                                // resDesc; anything else lands in the catch below.
                                JSONObject respObj = new JSONObject(new String(bytes));
                                final String resCode = respObj.getString("resCode");
                                final String resDesc = respObj.getString("resDesc");

                                if (resCode.equals("00")) { // Sukses
                                    // Dialogs need the main thread, so each result is posted
                                    // through handler instead of shown from this worker thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            infoDialog("Input tindak lanjut berhasil", true);
                                        }
                                    });
                                } else if (resCode.equals("98")) { // Re Login
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A fixed message is shown here rather than the
                                            // server's resDesc.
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
                                    // errDialog finishes the activity on OK, so a transport
                                    // failure leaves this screen.
                                    errDialog("Error response from server");
                                }
                            });
                        }
                    });

                } catch (JSONException e) {
                    // Only jParams.put can throw here; nothing has been sent yet.
                    e.printStackTrace();
                    waitDialog.dismiss();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            infoDialog("Error format upload data", false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opens a chooser for any image type; the pick returns to onActivityResult under
     * FILE_UPLOADER.
     */
    public void onClickSelectImage(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Pilih Gambar"), FILE_UPLOADER);
    }

    /**
     * Creates the target file first and passes its URI as EXTRA_OUTPUT so the camera writes the
     * picture there; if the file cannot be created the camera is not opened at all.
     */
    public void onClickCameraImage(View v) {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        File imgFile = null;

        try {
            imgFile = imgCamera();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("clickcamera", e.getMessage());
        }

        if (imgFile != null) {
            // getUriForFile needs this authority to match a FileProvider registered for the app
            // and a path it exposes.
            Uri potoUri = FileProvider.getUriForFile(this, "com.renvolia.wecare", imgFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, potoUri);

            startActivityForResult(intent, IMAGE_CAMERA);
        }
    }

    /**
     * Also called with a null View from onActivityResult; it empties attachFile and hides the
     * preview, so the next send has photo 0.
     */
    public void deletePic(View v) {
        if (!attachFile.isEmpty())
            attachFile.clear();
        ((ImageView) findViewById(R.id.imgview_action)).setImageResource(android.R.color.transparent);
        findViewById(R.id.imgview_action).setVisibility(View.GONE);
    }

    /**
     * Builds a prefix from the local time, and createTempFile adds a unique part to it, so two
     * photos in the same second still get separate files in the app's external Pictures folder.
     * Stores the path in imgPhotoPath as a side effect.
     */
    private File imgCamera() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fName = "JPEG_" + timeStamp + "_";
        File storeDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                fName,
                ".jpg",
                storeDir
        );

        imgPhotoPath = image.getAbsolutePath();

        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pick from gallery
        if (requestCode == FILE_UPLOADER) {
            // A cancelled pick or a result without a URI leaves the current picture untouched.
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Log.i("clickfile", data.getData().toString());
                    Uri imgUri = data.getData();

                    try {
                        if (!attachFile.isEmpty())
                            attachFile.clear();
                        // getBitmap decodes the whole image behind the URI; the clear above makes
                        // it the only attachment.
                        attachFile.add(MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri));
                        ((ImageView) findViewById(R.id.imgview_action)).setImageBitmap(attachFile.get(0));
                        Log.i("clickfile size", Integer.toString(attachFile.get(0).getWidth()) + "X" + Integer.toString(attachFile.get(0).getHeight()));
                        findViewById(R.id.imgview_action).setVisibility(View.VISIBLE);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i("clickfile", "Error " + e.getMessage());
                        // The earlier picture is gone from attachFile, so its preview goes too.
                        deletePic(null);
                        infoDialog("Gambar tidak dapat dibuka", false);
                    }
                }
            }
        }

        // Pick from camera
        if (requestCode == IMAGE_CAMERA) {
            if (resultCode == RESULT_OK) {
                if (!attachFile.isEmpty())
                    attachFile.clear();

                // The bitmap comes from RotateCameraImg, built on the file the camera wrote to; it
                // replaces any earlier picture.
                RotateCameraImg rotate = new RotateCameraImg(imgPhotoPath);
                Bitmap rotatedBtm = rotate.getRotatedImg();

                attachFile.add(rotatedBtm);

                ((ImageView) findViewById(R.id.imgview_action)).setImageBitmap(attachFile.get(0));
                Log.i("clickfile size", Integer.toString(attachFile.get(0).getWidth()) + "X" + Integer.toString(attachFile.get(0).getHeight()));
                findViewById(R.id.imgview_action).setVisibility(View.VISIBLE);
            }
        }
    }
}
