/*
 * Builds and sends a risk report. On start it fetches the work units and the risk categories from
 * the server. Choosing a unit loads its areas, and choosing a category loads its risk details;
 * both lists are cached per ID in maps so they are fetched only once. Choosing a detail decides
 * whether an extra value is needed, entered as free text or as one or several options. An optional
 * single picture comes from the gallery or the camera. onSendReport checks the choices in order
 * and uploads everything as one multipart POST. All of these steps share the selection fields and
 * the single loader dialog.
 */
package com.renvolia.wecare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateReportActivity extends AppCompatActivity {
    /**
     * Risk categories as returned by get_riskcat.php; radButtonRisk turns a checked radio button's
     * view ID into an index here.
     */
    private modelRiskCat[] riskCat;
    /**
     * The chosen risk detail. It is reset to null whenever the category changes, so onSendReport
     * can tell that no detail has been picked yet.
     */
    private modelRiskDet selectedRiskDet;
    private String selectedRiskID;
    /**
     * Cache of risk details keyed by risk category ID, filled by get_riskdetail.php answers, so a
     * category picked again is rebuilt without a request.
     */
    private HashMap<String, modelRiskDet[]> riskDetList = new HashMap<>();
    private Gson gson;
    private RadioGroup riskCatRadioGroup, riskDetRadioGroup, addValRadioGroup;
    /**
     * Maps the view ID generated for each category radio button to its index in riskCat; it is
     * filled once, when the categories arrive.
     */
    private HashMap<Integer, Integer> radButtonRisk = new HashMap<>();
    /**
     * Maps each detail radio button's view ID to its index in riskDetList.get(selectedRiskID); it
     * is cleared whenever the detail buttons are rebuilt.
     */
    private HashMap<Integer, Integer> radButtonRiskDet = new HashMap<>();
    /**
     * Loader dialog shared by every request; it is shown before a fetch or the upload and
     * dismissed in their callbacks.
     */
    private Dialog dialog;
    private modelUnitList[] unitList;
    /**
     * Cache of areas keyed by unit ID. onSendReport reads it with the selected unit's ID to turn
     * the area spinner position into an area ID.
     */
    private HashMap<String, modelAreaList[]> areaListMap = new HashMap<>();
    /**
     * Extra values chosen for the selected detail: one entry from the single-choice group, or any
     * number from the checkboxes, later joined with ", ".
     */
    private ArrayList<String> detAddValue = new ArrayList<>();
    /**
     * Set by the detail listener: isAddValReq means an extra value must be given, and
     * isAddValFreeText means it comes from the text field rather than from detAddValue.
     */
    private boolean isAddValReq = false, isAddValFreeText = false;
    private String addValFreeText;
    public Handler handler;

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    final int FILE_UPLOADER = 1, IMAGE_CAMERA = 2;
    /**
     * Holds at most one picture, because every add is preceded by a clear; its size is sent as the
     * "photo" count, 0 or 1.
     */
    private ArrayList<Bitmap> attachFile;
    private ViewGroup addValMultiList;
    /**
     * Absolute path of the file the camera writes to, set by imgCamera and read back when the
     * camera returns.
     */
    private String imgPhotoPath;

    /**
     * Success dialog builder, made once as not cancelable and filled in by successSubmitDialog.
     */
    public AlertDialog.Builder alertSuc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_report);
        this.setTitle("Buat Laporan");
        // After the activity is recreated, the camera path comes back from the saved state before
        // any result is delivered.
        if (savedInstanceState != null) imgPhotoPath = savedInstanceState.getString("imgPhotoPath");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        alertSuc = new AlertDialog.Builder(this);
        alertSuc.setCancelable(false);
        // Created on the main thread, so upload callbacks running on the worker thread post their
        // dialogs through it.
        handler = new Handler();
        attachFile = new ArrayList<>();

        riskCatRadioGroup = findViewById(R.id.risk_cat_radgroup);
        riskDetRadioGroup = findViewById(R.id.riskdet_radgroup);
        addValRadioGroup = findViewById(R.id.addval_radgroup);

        // These stay hidden until their data arrives: the area spinner after a unit's areas load,
        // the detail block after a category is picked, and the category group after the categories
        // load.
        findViewById(R.id.area_uker).setVisibility(View.GONE);
        findViewById(R.id.riskdet_layout).setVisibility(View.GONE);
        findViewById(R.id.risk_cat_radgroup).setVisibility(View.GONE);

        Spannable confText = new SpannableString("Dengan menekan tombol KIRIM LAPORAN, maka Anda menyatakan bahwa data pada laporan ini telah diisi dengan benar.");
        // Characters 22 to 35 are the words KIRIM LAPORAN. "Dengan menekan tombol " is 22
        // characters long, and the button name is 13 more, so the span ends at 35.
        confText.setSpan(new StyleSpan(Typeface.BOLD), 22, 35, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        ((TextView) findViewById(R.id.conf_info_label)).setText(confText);

        gson = new GsonBuilder().create();
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loader_dialog);
        dialog.setCancelable(false);
        // Shown before the first requests start. Only the category answer dismisses it on success;
        // the unit answer dismisses it only on error.
        dialog.show();

        //<editor-fold desc="RISK CAT Listener">
        riskCatRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // A new category makes any earlier detail and its extra-value inputs meaningless,
                // so they are hidden and their state is reset.
                findViewById(R.id.addval_single_layout).setVisibility(View.GONE);
                findViewById(R.id.addval_freetext_layout).setVisibility(View.GONE);
                findViewById(R.id.addval_multi_layout).setVisibility(View.GONE);

                detAddValue.clear();
                isAddValReq = false;
                isAddValFreeText = false;

                // i is the checked button's view ID; radButtonRisk turns it into the category
                // index.
                selectedRiskID = riskCat[radButtonRisk.get(i)].getRiskID();
                selectedRiskDet = null;

                // On a cache hit the detail buttons are rebuilt at once, with no request and no
                // loader.
                if (riskDetList.containsKey(riskCat[radButtonRisk.get(i)].getRiskID())) {
                    ViewGroup riskRad = findViewById(R.id.riskdet_radgroup);
                    riskRad.removeAllViews();
                    radButtonRiskDet.clear();
                    for (int n=0; n<riskDetList.get(selectedRiskID).length;n++) {
                        // Button order follows the array order, so the stored index n picks the
                        // matching detail later.
                        int getId = addRadioButton(riskRad, riskDetList.get(selectedRiskID)[n].getRiskDetName());
                        if (riskDetList.get(selectedRiskID)[n].getRiskDetOthVal() != null) Log.i("oth val", riskDetList.get(selectedRiskID)[n].getRiskDetName());
                        radButtonRiskDet.put(getId, n);
                    }

                    findViewById(R.id.riskdet_layout).setVisibility(View.VISIBLE);
                } else {
                    // The loader stays up until the answer, so the category can't change before it.
                    dialog.show();
                    // The ID is captured so the answer is cached under the category it was asked
                    // for.
                    final String riskId = selectedRiskID;
                    GlobalClass gC = ((GlobalClass) getApplicationContext());
                    Map<String, String> postParam = new HashMap<>();
                    postParam.put("token", gC.getToken());
                    postParam.put("riskId", selectedRiskID);

                    JSONObject riskReq = new JSONObject(postParam);

                    String reqURL = gC.getURL() + "/get_riskdetail.php";
                    JsonObjectRequest riskDetReq = new JsonObjectRequest(Request.Method.POST, reqURL, riskReq,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        String resCode = response.getString("resCode");

                                        // "00" is the success code and "98" sends the user back to
                                        // login; any other code shows the server's resDesc.
                                        if (resCode.equals("00")) {
                                            modelRiskDet[] newList = gson.fromJson(response.getJSONArray("data").toString(), modelRiskDet[].class);
                                            riskDetList.put(riskId, newList);
                                            Log.i("riskdet", Integer.toString(riskDetList.get(selectedRiskID).length));

                                            ViewGroup riskRad = findViewById(R.id.riskdet_radgroup);
                                            riskRad.removeAllViews();
                                            radButtonRiskDet.clear();
                                            for (int n=0; n<riskDetList.get(selectedRiskID).length;n++) {
                                                int getId = addRadioButton(riskRad, riskDetList.get(selectedRiskID)[n].getRiskDetName());
                                                if (riskDetList.get(selectedRiskID)[n].getRiskDetOthVal() != null) Log.i("oth val 0", riskDetList.get(selectedRiskID)[n].getRiskDetName());
                                                radButtonRiskDet.put(getId, n);
                                            }

                                            Log.i("riskdet", radButtonRiskDet.toString());
                                            findViewById(R.id.riskdet_layout).setVisibility(View.VISIBLE);
                                        } else if (resCode.equals("98")) {
                                            errBackLogin(response.getString("resDesc"));
                                        } else {
                                            errDialog(response.getString("resDesc"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        errDialog("Gagal mengambil data");
                                    }
                                    // Reached after every branch, including a JSON parse failure,
                                    // so the loader never stays up.
                                    dialog.dismiss();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    dialog.dismiss();
                                    errDialog("Error Koneksi");
                                }
                            });

                    // Volley hands this response to the main thread, so the callbacks may touch
                    // views.
                    ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(riskDetReq);
                }
            }
        });
        //</editor-fold>

        //<editor-fold desc="RISK DET Listener">
        riskDetRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                findViewById(R.id.addval_single_layout).setVisibility(View.GONE);
                findViewById(R.id.addval_freetext_layout).setVisibility(View.GONE);
                findViewById(R.id.addval_multi_layout).setVisibility(View.GONE);

                detAddValue.clear();
                isAddValReq = false;
                isAddValFreeText = false;

                Log.i("clickmulti", detAddValue.toString());

                // Looks up the detail through the button-ID map in the array cached for the
                // current category.
                selectedRiskDet = riskDetList.get(selectedRiskID)[radButtonRiskDet.get(i)];
                Log.i("risk det", selectedRiskDet.getRiskDetName());
                // The last two characters of the detail ID choose the input. An ID ending in "00"
                // asks for free text. Any other ending uses options only when riskDetOthVal is
                // set; with neither, no extra value is required.
                int x = selectedRiskDet.getRiskDetID().length();
                String addValOpsi = Character.toString(selectedRiskDet.getRiskDetID().charAt(x - 2)) + Character.toString(selectedRiskDet.getRiskDetID().charAt(x - 1));

                if (addValOpsi.equals("00")) {
                    findViewById(R.id.addval_freetext_layout).setVisibility(View.VISIBLE);
                    isAddValReq = true;
                    isAddValFreeText = true;
                } else if (selectedRiskDet.getRiskDetOthVal() != null) {
                    isAddValReq = true;
                    Log.i("risk det", "ada opsinya");

                    // A multiple-choice detail gets one checkbox per option, and a single-choice
                    // one gets radio buttons in addval_radgroup. Both fill detAddValue through
                    // their listeners.
                    if (selectedRiskDet.isRiskDetOthMultiple()) {
                        ViewGroup multCekBox = findViewById(R.id.addval_multi_list);
                        multCekBox.removeAllViews();
                        ((TextView) findViewById(R.id.addval_multi_label)).setText(selectedRiskDet.getRiskDetOthLabel());

                        for (int n = 0; n < selectedRiskDet.getRiskDetOthVal().length; n++) {
                            addCheckbox(multCekBox, selectedRiskDet.getRiskDetOthVal()[n]);
                        }

                        findViewById(R.id.addval_multi_layout).setVisibility(View.VISIBLE);
                    } else {
                        ViewGroup detOpsiVal = findViewById(R.id.addval_radgroup);
                        detOpsiVal.removeAllViews();

                        for (int n = 0; n < selectedRiskDet.getRiskDetOthVal().length; n++) {
                            addRadioButton(detOpsiVal, selectedRiskDet.getRiskDetOthVal()[n]);
                        }
                        ((TextView) findViewById(R.id.addval_single_label)).setText(selectedRiskDet.getRiskDetOthLabel());
                        findViewById(R.id.addval_single_layout).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        //</editor-fold>

        new Thread(new Runnable() {
            @Override
            public void run() {
                final GlobalClass gC = ((GlobalClass) getApplicationContext());

                //<editor-fold desc="ADD UNIT API">
                // FORM DATA //
                Map<String, String> postUnitParam = new HashMap<>();
                postUnitParam.put("token", gC.getToken());

                JSONObject unitJson = new JSONObject(postUnitParam);
                // END //

                // API SERVICES //
                String unitURL = gC.getURL() + "/get_unit.php";
                JsonObjectRequest getUnitRequest = new JsonObjectRequest(Request.Method.POST, unitURL, unitJson,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                String resCode;
                                try {
                                    Log.i("resp", response.toString());
                                    resCode = response.getString("resCode");
                                    if (resCode.equals("00")) {
                                        // The spinner lists units in unitList order, so the
                                        // listener's index and onSendReport's position minus one
                                        // both point into this array.
                                        unitList = gson.fromJson(response.getJSONArray("data").toString(), modelUnitList[].class);

                                        ArrayList<String> unitName = new ArrayList<>();
                                        for (int i=0;i<unitList.length;i++) unitName.add(unitList[i].getUnitName());

                                        MaterialSpinner spinner = findViewById(R.id.unit_kerja);
                                        populateSpinner(spinner, unitName);
                                        // The unit listener is attached only after the adapter is
                                        // set, and unitList is filled by then.
                                        spinner.setOnItemSelectedListener(unitListener);
                                    } else if (resCode.equals("98")) {
                                        // Meminta untuk membuka MainActivity
                                        dialog.dismiss();
                                        errBackLogin(response.getString("resDesc"));
                                    } else {
                                        dialog.dismiss();
                                        errDialog(response.getString("resDesc"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    dialog.dismiss();
                                    errDialog("Gagal mengambil data");
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dialog.dismiss();
                                Log.i("res", "Error Koneksi");
                                errDialog("Error Koneksi");
                            }
                        });
                //</editor-fold>

                //<editor-fold desc="ADD RISKCAT API">
                // FORM DATA //
                Map<String, String> postParam = new HashMap<>();
                postParam.put("token", gC.getToken());

                JSONObject riskCatJson = new JSONObject(postParam);
                // END //

                // API SERVICES //
                String url = gC.getURL() + "/get_riskcat.php";
                JsonObjectRequest getRiskCatRequest = new JsonObjectRequest(Request.Method.POST, url, riskCatJson,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                String resCode;

                                Log.i("risckat", response.toString());
                                try {
                                    resCode = response.getString("resCode");

                                    if (resCode.equals("00")) {
                                        // The category buttons are built once from this array, and
                                        // radButtonRisk records each button's index.
                                        riskCat = gson.fromJson(response.getJSONArray("data").toString(), modelRiskCat[].class);

                                        ViewGroup riskRad = findViewById(R.id.risk_cat_radgroup);
                                        riskRad.removeAllViews();
                                        for (int n=0; n<riskCat.length;n++) {
                                            int getId = addRadioButton(riskRad, riskCat[n].getRiskName());
                                            radButtonRisk.put(getId, n);
                                        }

                                        findViewById(R.id.risk_cat_radgroup).setVisibility(View.VISIBLE);
                                    } else if (resCode.equals("98")) {
                                        // Meminta untuk membuka MainActivity
                                        dialog.dismiss();
                                        errBackLogin(response.getString("resDesc"));
                                    } else {
                                        errDialog(response.getString("resDesc"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    errDialog("Gagal mengambil data");
                                }
                                // Dismisses the loader whatever the outcome, which also ends the
                                // loader shown at start.
                                dialog.dismiss();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dialog.dismiss();
                                Log.i("res", "Error Koneksi");
                                errDialog("Error Koneksi");
                            }
                        });
                //</editor-fold>

                ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(getUnitRequest);
                ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(getRiskCatRequest);
            }
        }).start();

        // ADD RADIO VAL LISTENER
        addValRadioGroup.setOnCheckedChangeListener(addValueSingleListener);
    }

    /**
     * The action bar's up arrow behaves like the back key.
     */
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

    /**
     * The message goes in the title, and the dialog can only be closed with OK.
     */
    public void errDialog(String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(msg);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Reuses the builder from onCreate. OK clears the task and opens MenuActivity, so back cannot
     * return to the sent form.
     */
    public void successSubmitDialog(String idLapor) {
        alertSuc.setTitle("Sukses");
        alertSuc.setMessage("Laporan berhasil dibuat dengan ID Lapor : "+idLapor);
        alertSuc.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Meminta untuk membuka MenuActivity
                Intent intent = new Intent(getBaseContext(), MenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
        alertSuc.create();
        alertSuc.show();
    }

    /**
     * Used for result code "98". OK clears the task and opens MainActivity.
     */
    public void errBackLogin(String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(msg);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Meminta untuk membuka MainActivity
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    //<editor-fold desc="ADD RADIO & CHECKBOX">
    private int addRadioButton(ViewGroup ll, String captionText) {
        RadioButton rb = new RadioButton(this);
        rb.setText(captionText);
        rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rb.setTextColor(Color.BLACK);
        ll.addView(rb);
        return rb.getId();
    }

    /**
     * Each checkbox keeps detAddValue in step with its state. The returned ID is not used by
     * callers.
     */
    private int addCheckbox(ViewGroup ll, String captionText) {
        CheckBox ch = new CheckBox(this);
        ch.setText(captionText);
        ch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ch.setTextColor(Color.BLACK);
        ll.addView(ch);

        ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking adds the caption, and unchecking calls remove with the button's text.
                if (b) detAddValue.add(compoundButton.getText().toString());
                else detAddValue.remove(compoundButton.getText());
                Log.i("clickmulti", Boolean.toString(b)+" "+compoundButton.getText());
                Log.i("clickmulti", detAddValue.toString());
            }
        });
        return ch.getId();
    }
    //</editor-fold>

    private RadioGroup.OnCheckedChangeListener addValueSingleListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            detAddValue.clear();
            detAddValue.add(((RadioButton)CreateReportActivity.this.findViewById(id)).getText().toString());
            Log.i("clicksingle", detAddValue.toString());
        }
    };

    /**
     * Fills the area spinner for the chosen unit, from the cache when possible and from
     * get_area.php otherwise. A negative index means the hint is selected, not a unit.
     */
    private AdapterView.OnItemSelectedListener unitListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long l) {
            if (i >= 0) {
                // On a cache hit the area list is rebuilt straight away, with no request.
                if (areaListMap.containsKey(unitList[i].getUnitID())) {
                    ArrayList<String> listArea = new ArrayList<>();
                    for (int x=0;x<areaListMap.get(unitList[i].getUnitID()).length;x++)
                        listArea.add(areaListMap.get(unitList[i].getUnitID())[x].areaName);

                    MaterialSpinner spinner = findViewById(R.id.area_uker);
                    populateSpinner(spinner, listArea);

                    findViewById(R.id.area_uker).setVisibility(View.VISIBLE);
                } else {
                    // The areas of the unit chosen before are dropped, so none of them can be sent
                    // with this unit if its areas fail to arrive.
                    populateSpinner(findViewById(R.id.area_uker), new ArrayList<String>());
                    // The loader covers the fetch and is dismissed in its callbacks.
                    dialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final GlobalClass gC = ((GlobalClass) getApplicationContext());
                            Map<String, String> postParam = new HashMap<>();
                            postParam.put("token", gC.getToken());
                            // i is final and captured, so the request and the cache key both use
                            // the unit chosen when the fetch began.
                            postParam.put("unitId", unitList[i].getUnitID());

                            JSONObject areaJson = new JSONObject(postParam);

                            String reqUrl = gC.getURL() + "/get_area.php";
                            JsonObjectRequest reqArea = new JsonObjectRequest(Request.Method.POST, reqUrl, areaJson,
                                    new com.android.volley.Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                String resCode = response.getString("resCode");
                                                if (resCode.equals("00")) {
                                                    modelAreaList[] areaList = gson.fromJson(response.getJSONArray("data").toString(), modelAreaList[].class);
                                                    areaListMap.put(unitList[i].getUnitID(), areaList);

                                                    ArrayList<String> listArea = new ArrayList<>();
                                                    for (int x=0;x<areaListMap.get(unitList[i].getUnitID()).length;x++)
                                                        listArea.add(areaListMap.get(unitList[i].getUnitID())[x].areaName);

                                                    MaterialSpinner spinner = findViewById(R.id.area_uker);
                                                    populateSpinner(spinner, listArea);


                                                    // The area detail label and field are first shown
                                                    // here, once a unit's areas have loaded.
                                                    findViewById(R.id.area_uker).setVisibility(View.VISIBLE);
                                                    findViewById(R.id.areadetail_label).setVisibility(View.VISIBLE);
                                                    findViewById(R.id.area_detail).setVisibility(View.VISIBLE);
                                                } else if (resCode.equals("98")) {
                                                    // Meminta untuk membuka MainActivity
                                                    dialog.dismiss();
                                                    errBackLogin(response.getString("resDesc"));
                                                } else {
                                                    dialog.dismiss();
                                                    errDialog(response.getString("resDesc"));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                errDialog("Gagal mengambil data");
                                            }
                                            // Runs after every branch, so the loader also closes
                                            // on a parse failure.
                                            dialog.dismiss();
                                        }
                                    },
                                    new com.android.volley.Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            dialog.dismiss();
                                            errDialog("Error Koneksi");
                                        }
                                    });

                            ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(reqArea);
                        }
                    }).start();


                }
            } else {
                // With no unit chosen, the area spinner is emptied and hidden.
                ArrayList<String> listArea = new ArrayList<>();
                MaterialSpinner spinner = findViewById(R.id.area_uker);
                populateSpinner(spinner, listArea);

                findViewById(R.id.area_uker).setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Replaces the whole adapter; an empty list leaves the spinner with no entries.
     */
    private void populateSpinner(MaterialSpinner spinner, ArrayList<String> listArea) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_item, listArea);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }

    //IMG PICKER

    public void onClickSelectImage(View view) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        Intent listIntent = Intent.createChooser(i, "Pilih Gambar");
        startActivityForResult(listIntent, FILE_UPLOADER);
    }

    /**
     * The camera is launched only if the target file was created; otherwise nothing happens beyond
     * the log.
     */
    public void onClickCameraImage(View view) {
        Intent icIntent = new Intent();
        icIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        File imgFile = null;

        try {
            imgFile = imgCamera();
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.i("clickcamera", ex.getMessage());
        }

        if (imgFile != null) {
            // FileProvider needs a content URI whose authority matches a provider declared for the
            // app. The camera writes the full-size photo to that URI.
            Uri imgURI = FileProvider.getUriForFile(this, "com.renvolia.wecare", imgFile);
            icIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgURI);
            startActivityForResult(icIntent, IMAGE_CAMERA);
        }
    }

    /**
     * The view argument is not used, so onActivityResult can call this with null to clear both the
     * list and the preview.
     */
    public void deletePic(View view) {
        if (!attachFile.isEmpty()) attachFile.clear();
        findViewById(R.id.img_upload_preview).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.img_upload_preview)).setImageResource(android.R.color.transparent);
    }

    /**
     * Makes an empty file in the app's external pictures folder. createTempFile adds random digits
     * between the timestamp prefix and ".jpg", and the path is kept for the result.
     */
    private File imgCamera() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageName = "JPEG_" + timeStamp + "_";
        File imgDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File img = File.createTempFile(imageName, ".jpg", imgDir);
        imgPhotoPath = img.getAbsolutePath();
        return img;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a content URI is handled; a cancelled chooser leaves the
        // current picture in place.
        if (requestCode == FILE_UPLOADER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Log.i("clickfile", data.getData().toString());
            Uri fileName = data.getData();
            try {
                if (!attachFile.isEmpty()) attachFile.clear();
                // The earlier picture is cleared first, so a new pick replaces it instead of
                // adding a second one.
                attachFile.add(MediaStore.Images.Media.getBitmap(getContentResolver(), fileName));
                ((ImageView) findViewById(R.id.img_upload_preview)).setImageBitmap(attachFile.get(0));
                Log.i("clickfile size", Integer.toString(attachFile.get(0).getWidth()) + "X" + Integer.toString(attachFile.get(0).getHeight()));
                findViewById(R.id.img_upload_preview).setVisibility(View.VISIBLE);
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.i("clickfile", "Error " + ex.getMessage());
                // The earlier picture is gone from attachFile, so its preview goes too.
                deletePic(null);
                errDialog("Gambar tidak dapat dibuka");
            }
        }

        // data is not checked, because with EXTRA_OUTPUT the camera writes to imgPhotoPath rather
        // than returning the image in the intent.
        if (requestCode == IMAGE_CAMERA && resultCode == RESULT_OK) {
            if (!attachFile.isEmpty()) attachFile.clear();
            Bitmap img = new RotateCameraImg(imgPhotoPath).getRotatedImg();
            attachFile.add(img);
            ((ImageView) findViewById(R.id.img_upload_preview)).setImageBitmap(attachFile.get(0));
            Log.i("clickfile size", Integer.toString(attachFile.get(0).getWidth()) + "X" + Integer.toString(attachFile.get(0).getHeight()));
            findViewById(R.id.img_upload_preview).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this activity; onActivityResult then reads the path back.
        outState.putString("imgPhotoPath", imgPhotoPath);
    }

    // SEND REPORT
    public void onSendReport(View view) {
        String areaID;

        String suggestText;
        TextInputLayout addValTexInputLayout = findViewById(R.id.addval_freetext_ly);
        TextInputLayout suggestInputLayout = findViewById(R.id.note_freetext_layout);

        // Clears errors left from an earlier attempt before checking again.
        addValTexInputLayout.setError(null);
        suggestInputLayout.setError(null);

        MaterialSpinner spinner = findViewById(R.id.unit_kerja);

        // Position 0 is the spinner's hint, so a real choice is at position minus one in unitList.
        // For example, position 2 selects unitList[1].
        if (spinner.getSelectedItemPosition() == 0) {
            spinner.setError("Harap pilih unit kerja");
            return;
        } else {
            Log.i("clicksubmit", unitList[spinner.getSelectedItemPosition() - 1].getUnitName());
            // areaID holds the unit ID for now, because that is the key into areaListMap; it is
            // overwritten with the area ID just below.
            areaID = unitList[spinner.getSelectedItemPosition() - 1].getUnitID();
        }

        spinner = findViewById(R.id.area_uker);

        if (spinner.getSelectedItemPosition() == 0) {
            spinner.setError("Harap pilih area kerja");
            return;
        } else {
            Log.i("clicksubmit", areaListMap.get(areaID)[spinner.getSelectedItemPosition() - 1].getAreaName());
            // Area position 3 with the unit's ID as the key gives areaListMap.get(unitId)[2],
            // whose area ID is what gets sent.
            areaID = areaListMap.get(areaID)[spinner.getSelectedItemPosition() - 1].getAreaID();
        }

        if (selectedRiskID == null) {
            errDialog("Kategori resiko belum dipilih");
            return;
        } else {
            Log.i("clicksubmit", selectedRiskID);
        }

        if (selectedRiskDet == null) {
            errDialog("Detail resiko belum dipilih");
            return;
        } else {
            Log.i("clicksubmit", selectedRiskDet.getRiskDetID()+" "+selectedRiskDet.getRiskDetName());
        }

        // The flags set by the detail listener decide which extra-value check applies. With
        // isAddValReq false, no extra value is checked or sent.
        if (isAddValReq) {
            if (isAddValFreeText) {
                addValFreeText = ((TextView) findViewById(R.id.addval_freetext)).getText().toString().trim();
                if (addValFreeText.equals("")) {
                    addValTexInputLayout.setError("Penjelasan belum diisi");
                    return;
                } else Log.i("clicksubmit", "Free Text "+addValFreeText);
            } else {
                if (detAddValue.isEmpty()) {
                    errDialog("Penjelasan belum dipilih");
                    return;
                } else Log.i("clicksubmit", "Option "+detAddValue.toString());
            }
        }

        suggestText = ((EditText) findViewById(R.id.note_freetext)).getText().toString().trim();

        final String areaDetail = ((EditText) findViewById(R.id.area_detail)).getText().toString().trim();

        if (attachFile.size() != 0) Log.i("clicksubmit", "Dengan Gamvar");
        else Log.i("clicksubmit", "Tanpa Gambar");

        dialog.show();

        // Copied into final locals so the upload thread can use them.
        final String finalAreaID = areaID;
        final String finalSuggestText = suggestText;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });

        //RUN UPLOAD
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread a Looper for the response handler made on it.
                Looper.prepare();
                final GlobalClass gC = ((GlobalClass) getApplicationContext());

                SyncHttpClient client = new SyncHttpClient();

                RequestParams params = new RequestParams();
                // Forces a multipart body, so the JSON and the optional image travel as separate
                // parts.
                params.setForceMultipartEntityContentType(true);

                JSONObject json = new JSONObject();
                try {
                    json.put("token", gC.getToken());
                    json.put("areaId", finalAreaID);
                    json.put("areaDetail", areaDetail);
                    json.put("riskdetId", selectedRiskDet.getRiskDetID());
                    // The extra value is either the free text or the chosen options joined with ",
                    // ". For example, ["A", "B"] becomes "A, B".
                    if (isAddValReq) {
                        if (isAddValFreeText) json.put("riskdet_addval", addValFreeText);
                        else json.put("riskdet_addval", TextUtils.join(", ", detAddValue));
                    }
                    json.put("note", finalSuggestText);
                    json.put("photo", attachFile.size());
                    json.put("isSubmit", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The JSON is sent as a file part named jsonFile with type application/json, not
                // as a plain form field.
                InputStream jsonStream = new ByteArrayInputStream(json.toString().getBytes());
                params.put("jsonReq", jsonStream, "jsonFile", "application/json");

                if (attachFile.size()!=0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG at quality 100, so the picture is compressed with as little loss as
                    // JPEG allows.
                    attachFile.get(0).compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imgByte = baos.toByteArray();
                    InputStream is = new ByteArrayInputStream(imgByte);

                    params.put("imgData0", is, "imgData0", "image/jpeg");
                }

                // A 90000 ms timeout, which is 90 seconds, leaves room for a large image upload.
                client.setTimeout(90000);
                client.post(gC.getURL()+"/create_report.php", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        dialog.dismiss();
                        try {
                            String resultStr = new String(responseBody);
                            JSONObject result = new JSONObject(resultStr);

                            // On "00" the server returns the new reportId, which the success
                            // dialog shows; any other code shows resDesc.
                            if (result.getString("resCode").equals("00")) {
                                final String IDLapor = result.getString("reportId");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        successSubmitDialog(IDLapor);
                                    }
                                });

                            } else {
                                Log.i("err", result.toString());
                                final String resDesc = result.getString("resDesc");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        errDialog(resDesc);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    errDialog("Respon error");
                                }
                            });
                        }
                        // Logs the raw body after the dialog has been posted, whatever the outcome
                        // of parsing.
                        Log.i("result", new String(responseBody));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Any HTTP or network failure ends here with one generic message.
                        dialog.dismiss();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                errDialog("Proses error");
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
