/*
 * Shows one report fetched from the server and lets the user verify it, add or validate a
 * follow-up action, reject it, or open related screens. onCreate reads the report ID and list
 * position from the intent, shows a blocking wait dialog and calls getReport, which posts to
 * get_report.php. On success, getReport parses the response's data object with Gson into the
 * report field, and viewReport fills each section and shows or hides it by status code and report
 * flags. doVerify and acceptAction post to the server the same way and, on success, return to the
 * report list with the item position. The other buttons start activities that carry the report or
 * action ID, and server failures end in errDialog or, for an expired session, errBackLogin.
 */
package com.renvolia.wecare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the loaded report and reuses one wait dialog across the load, verify and accept requests;
 * report stays null until getReport succeeds, so handlers that read it depend on a successful
 * load.
 */
public class ReportDetailActivity extends AppCompatActivity {

    private GlobalClass globalClass;
    private Gson gson;
    /**
     * ID from the launching intent; sent as reportId to get_report.php and do_verify.php and
     * forwarded to the activities started from here.
     */
    private String reportID;
    /**
     * Defaults to 0 when the intent has no itemPos extra; passed on unchanged to the
     * recommendation, action and list screens together with update set to true.
     */
    private int itemPos; // untuk listview
    /**
     * Filled by getReport from the response data object; null until then.
     */
    private modelDetailReport report;
    /**
     * Non-cancelable loader shown while a request is in flight; each response and error listener
     * dismisses it, because the user cannot close it.
     */
    private Dialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);
        setTitle("Detail Laporan");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The report body stays hidden until getReport has parsed and rendered the data, so empty
        // fields are never shown.
        findViewById(R.id.reportdet_view).setVisibility(View.GONE);
        Intent intent = getIntent();
        reportID = intent.getStringExtra("reportID");
        itemPos = intent.getIntExtra("itemPos", 0);


        // The cast holds only if the manifest's application class is GlobalClass, otherwise it
        // throws; it supplies the token and base URL for each request.
        globalClass = (GlobalClass) getApplicationContext(); //variabel global
        waitDialog = new Dialog(this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.loader_dialog);
        waitDialog.setCancelable(false);
        waitDialog.show();
        gson = new Gson();
        // gson must be assigned before getReport, because the response listener uses it to parse
        // the report.
        getReport();



    }
    /**
     * The up arrow enabled in onCreate arrives as android.R.id.home and is treated as a back
     * press; other items go to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void getReport(){
        // The thread only builds the JSON body and queues the request; Volley delivers the
        // listeners on the main thread, which lets them update views and show dialogs.
        new Thread(
                new Runnable(){
                    @Override
                    public void run(){
                        JSONObject inputData;
                        try {
                            inputData = new JSONObject();
                            inputData.put("token", globalClass.getToken());
                            inputData.put("reportId", reportID);

                            String URL = globalClass.getURL();
                            // Posts token and reportId to get_report.php under the base URL from
                            // GlobalClass.
                            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, URL + "/get_report.php", inputData,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // Dismissed first so the loader is gone whichever
                                            // branch follows.
                                            waitDialog.dismiss();
                                            try {
                                                String code = response.getString("resCode");
                                                if(code.equals("00")){
                                                    // resCodenya 00 = sukses

                                                    report = gson.fromJson(response.getJSONObject("data").toString(), modelDetailReport.class);
                                                    // report is assigned from the data object just
                                                    // above, so viewReport can read it; the body is made
                                                    // visible only after it is filled.
                                                    viewReport();
                                                    findViewById(R.id.reportdet_view).setVisibility(View.VISIBLE);

                                                }else if(code.equals("98")){

                                                    // session expired
                                                    errBackLogin(response.getString("resDesc"));
                                                }else{
                                                    // Any other code shows the server's resDesc; true
                                                    // makes OK close this screen, since there is no
                                                    // report to show.
                                                    errDialog(response.getString("resDesc"), true);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                // A response missing resCode, data or resDesc lands
                                                // here and also closes the screen.
                                                errDialog("Gagal memuat data", true);
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    waitDialog.dismiss();
                                    // Network failure or timeout also closes the screen after OK.
                                    errDialog("Error koneksi", true);
                                }
                            });
                            // 30-second timeout with zero retries, so a slow server yields one
                            // error callback instead of a repeated POST.
                            postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(postRequest);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            errDialog("Data error", true);
                        }
                    }
                }
        ).start();


    }

    /**
     * Reads report, so it depends on getReport having succeeded. When the report needs a
     * recommendation, verifying goes through InputRecomActivity and no request is made here;
     * otherwise do_verify.php is called directly.
     */
    public void doVerify(View v){
        if(report.isNeedRecom()){
            // redirect ke recom input

            Intent i = new Intent(getBaseContext(), InputRecomActivity.class);
            // update, itemPos and reportID match the extras doAction sends to InputActionActivity.
            i.putExtra("update", true);
            i.putExtra("itemPos", itemPos); // use in list
            i.putExtra("reportID", reportID);
            startActivity(i);
        }else{
            //show loader popup
            waitDialog.show();

            new Thread(
                    new Runnable(){

                        @Override
                        public void run(){
                            JSONObject inputData;
                            try{
                                inputData = new JSONObject();
                                inputData.put("token", globalClass.getToken());
                                inputData.put("reportId", reportID);


                                String URL = globalClass.getURL();
                                Log.i("viewreport ", reportID);
                                // Posts the same token and reportId body as getReport, to
                                // do_verify.php.
                                JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, URL + "/do_verify.php", inputData,

                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                waitDialog.dismiss();
                                                String code = null;
                                                try {
                                                    code = response.getString("resCode");
                                                    if(code.equals("00")){
                                                        // Success does not re-render this screen; the
                                                        // dialog's OK returns to the report list instead.
                                                        successVerifyDialog("Verifikasi laporan berhasil");
                                                    }else if(code.equals("98")){
                                                        // session expired
                                                        errBackLogin(response.getString("resDesc"));
                                                    }else{
                                                        // false keeps this screen open after OK, unlike load
                                                        // failures.
                                                        errDialog(response.getString("resDesc"), false);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    waitDialog.dismiss();
                                                    errDialog("Gagal memuat data", false);
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        waitDialog.dismiss();
                                        errDialog("Error koneksi", false);
                                    }
                                });
                                postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                // Adding request to request queue
                                ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(postRequest);
                            }catch (JSONException e){
                                e.printStackTrace();
                                waitDialog.dismiss();
                                errDialog("Data error", false);
                            }
                        }
                    }).start();

        }

    }

    /**
     * Opens the follow-up action form for this report with the same update and itemPos extras used
     * for the list.
     */
    public void doAction(View v){
        Intent i = new Intent(this, InputActionActivity.class);
        i.putExtra("update", true);
        i.putExtra("itemPos", itemPos); // use in listview
        i.putExtra("reportID", reportID);
        startActivity(i);
    }

    /**
     * Only reportID is passed; unlike doVerify and doAction, no itemPos or update flag goes to
     * RejectReasonActivity.
     */
    public void doReject(View v){
        Intent i = new Intent(this, RejectReasonActivity.class);
        i.putExtra("reportID", reportID);
        startActivity(i);

    }

    /**
     * Must run on the main thread after report is set. Status 1 adds the verify buttons when
     * allowed, status 2 and above add the verifier and action sections, and 3 or above except 4
     * adds the close section. Several views are made visible only in some branches and otherwise
     * keep their layout's default visibility.
     */
    private void viewReport(){
        final ImageView statusIV = findViewById(R.id.repdep_statusico);
        TextView statusTV = findViewById(R.id.repdep_statusdesc);
        TextView submitNpkView = findViewById(R.id.NPK_pelapor);
        TextView submitNameView = findViewById(R.id.nama_pelapor);
        TextView unitView = findViewById(R.id.unit_kerja);
        TextView areaView = findViewById(R.id.area_kerja);
        TextView detailAreaView = findViewById(R.id.area_detail);
        TextView riskCatView = findViewById(R.id.riskcat_view);
        TextView dateReportView = findViewById(R.id.date_report);
        TextView idLaporView = findViewById(R.id.reportid_view);
        TextView riskDetailView = findViewById(R.id.risk_detail);
        TextView riskDetailOtherView = findViewById(R.id.risk_detailoth);
        TextView suggestionView = findViewById(R.id.saran_view);
        TextView submitPhotoTitleView = findViewById(R.id.submitphoto_label);

        ImageView submitPhotoView = findViewById(R.id.submitphoto_view);
        View verifierLayout = findViewById(R.id.verifier_cardview); // layout for verifier detail
        View closeLayout = findViewById(R.id.closed_cardview); // layout for close detail
        TextView verifier_label = findViewById(R.id.verifier_label);
        TextView verifiedby_label = findViewById(R.id.verifiedby_label); // Ditutup oleh or Diverifikasi oleh
        TextView verifierNPK = findViewById(R.id.NPK_verifier);
        TextView verifierName = findViewById(R.id.nama_verifier);
        // Read once so every branch below tests the same value.
        final int STATUSCODE = report.getStatusCode();

        // recom
        TextView recomTitle = findViewById(R.id.rekomendasi_label); // recom (optional)
        TextView recomDescView = findViewById(R.id.verifier_recom); // recom (optional)
        View recomAttachLayout = findViewById(R.id.rekom_attachment); // recom (optional)

        // close and last action
        TextView executor_label = findViewById(R.id.executor_label);
        TextView closedby_NPK = findViewById(R.id.closedby_NPK);
        TextView closedby_name = findViewById(R.id.closedby_name);
        View lastActLayout = findViewById(R.id.lastact_cardview); // layout for last action detail
        TextView lastActNPK = findViewById(R.id.actinputby_NPK);
        TextView lastActName = findViewById(R.id.actinputby_name);
        TextView lastActSubmitDt = findViewById(R.id.actinputby_submitdate);
        TextView lastActDetail = findViewById(R.id.tindakan_detail);
        TextView lastActPhotoTitle = findViewById(R.id.tindakan_photo_label);

        ImageView lastActPhotoView = findViewById(R.id.actionphoto_view);
        View actValidateLayout = findViewById(R.id.actvalidate_layout);
        TextView actValidateDate = findViewById(R.id.actvalidate_date);
        TextView actValidateName = findViewById(R.id.actvalidateby_name);
        TextView actValidateNPK = findViewById(R.id.actvalidateby_NPK);
        TextView actValidateNoteTitle = findViewById(R.id.actvalidatenote_label);
        TextView actValidateNote = findViewById(R.id.actvalidatenote_detail);

        TextView actInputUnitRalatedTitle = findViewById(R.id.actinput_unitcc_label);
        TextView actInputUnitRalatedView = findViewById(R.id.actinput_unitcc);
        View actCheckHistoryView = findViewById(R.id.act_checkhistory_button);


        TextView rejectTitle = findViewById(R.id.reject_label);
        TextView rejectNoteView = findViewById(R.id.reject_view);

        // 3 and 4 share the closed icon; any other code leaves the icon the layout sets.
        switch (STATUSCODE){
            case 1: statusIV.setImageResource(R.drawable.open_ico); break;
            case 2: statusIV.setImageResource(R.drawable.progress_ico); break;
            case 3: statusIV.setImageResource(R.drawable.closed_ico); break;
            case 4: statusIV.setImageResource(R.drawable.closed_ico); break;
        }
        Log.i("status", Integer.toString(STATUSCODE));
        statusTV.setText(report.getStatusDesc());
        submitNpkView.setText(report.getSubmitNPK());
        submitNameView.setText(report.getSubmitName());
        unitView.setText(report.getUnitName());
        areaView.setText(report.getAreaName());
        // Only null hides the area detail; an empty string is shown as blank text.
        if(report.getAreaDetail()!=null){
            detailAreaView.setText(report.getAreaDetail());
            detailAreaView.setVisibility(View.VISIBLE);
        }else{
            detailAreaView.setVisibility(View.GONE);
        }

        riskCatView.setText(report.getRiskCat());
        dateReportView.setText(report.getSubmitDt());
        idLaporView.setText("ID Lapor "+reportID);
        riskDetailView.setText(report.getRiskDet());
        // Same null-only rule as the area detail.
        if(report.getRiskDetOth()==null){
            riskDetailOtherView.setVisibility(View.GONE);
        }else{
            riskDetailOtherView.setText(report.getRiskDetOth());
            riskDetailOtherView.setVisibility(View.VISIBLE);
        }

        // Null or empty hides both label and text; the non-empty branch sets the text but leaves
        // visibility to the layout.
        if(report.getSuggestion()==null || report.getSuggestion().equals("")){
            findViewById(R.id.saran_label).setVisibility(View.GONE);
            suggestionView.setVisibility(View.GONE);
        }else{
            suggestionView.setText(report.getSuggestion());
        }

        // Only the first photo path is loaded. The path is appended directly to the base URL with
        // no separator added. No path, null or an empty array, hides the photo.
        if(report.getSubmitPhoto()==null || report.getSubmitPhoto().length==0){
            submitPhotoTitleView.setVisibility(View.GONE);
            submitPhotoView.setVisibility(View.GONE);
        }else{
            new DownloadImg(submitPhotoView).execute(globalClass.getURL()+report.getSubmitPhoto()[0]);
            submitPhotoTitleView.setVisibility(View.VISIBLE);
            submitPhotoView.setVisibility(View.VISIBLE);
        }

        // verify_layout is set in both directions only for status 1; for other codes it keeps its
        // layout default.
        if(STATUSCODE==1){
            //status open
            if(report.isAllowVerify()){
                findViewById(R.id.verify_layout).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.verify_layout).setVisibility(View.GONE);
            }
        }
        // status proggress dan close
        if(STATUSCODE>=2){
            // A reject reason switches the verifier card to closed wording; the same verify date,
            // name and NPK fill it either way, and only the labels and reject note differ.
            if(report.getRejectReason()!=null){
                verifier_label.setText("Ditutup pada "+report.getVerifyDt());
                verifiedby_label.setText("Ditutup oleh :");
                verifierName.setText(report.getVerfiyName());
                verifierNPK.setText(report.getVerifyNPK());

                // show reject note
                rejectNoteView.setText(report.getRejectReason());
                rejectNoteView.setVisibility(View.VISIBLE);
                rejectTitle.setVisibility(View.VISIBLE);
            }else{
                verifier_label.setText("Terverifikasi pada "+report.getVerifyDt());
                verifiedby_label.setText("Diverifikasi oleh :");
                verifierName.setText(report.getVerfiyName());
                verifierNPK.setText(report.getVerifyNPK());

                rejectNoteView.setVisibility(View.GONE);
                rejectTitle.setVisibility(View.GONE);
            }




            // show rekom if any
            if(report.getRecommendation()==null || report.getRecommendation().equals("")){
                // A null or empty recommendation hides its title, text and attachment row
                // together.
                recomTitle.setVisibility(View.GONE);
                recomDescView.setVisibility(View.GONE);
                recomAttachLayout.setVisibility(View.GONE);
            }else{

                recomDescView.setText(report.getRecommendation());
                recomTitle.setVisibility(View.VISIBLE);
                recomDescView.setVisibility(View.VISIBLE);
                // The attachment row shows only when recomAttach is set and a recommendation
                // exists.
                if(report.isRecomAttach()){
                    recomAttachLayout.setVisibility(View.VISIBLE);
                }else{
                    recomAttachLayout.setVisibility(View.GONE);
                }
            }

            //doActionReport: user bisa menginput tindaklanjut
            if(!report.isAllowAction() ||    STATUSCODE==4){
                // Status 4 hides the action button even when actions are allowed.
                findViewById(R.id.doexecute_button).setVisibility(View.GONE);
            }
            // only show 1 option
            else{
                // Only one of the two is made visible here: actverify_layout when a submitted,
                // unchecked action waits for a user who may validate it, else the execute button.
                // Example: submitted true, checked false, allowValidateAct true gives
                // actverify_layout; flip any one of them and the button shows.
                if(!report.isActionSubmitted() || report.isLastActChecked() || !report.isAllowValidateAct()){
                    findViewById(R.id.doexecute_button).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.actverify_layout).setVisibility(View.VISIBLE);
                }
            }
            // The verifier card shows for every status of 2 or more.
            verifierLayout.setVisibility(View.VISIBLE);
            // show last action data if last act was provided
            if(report.isActionSubmitted()){

                // These fields are filled only when an action was submitted; otherwise the whole
                // last-action card is hidden below.
                lastActSubmitDt.setText(report.getLastActSubmitDT());
                lastActNPK.setText(report.getLastActSubmitNPK());
                lastActName.setText(report.getLastActSubmitName());
                lastActDetail.setText(report.getLastActDetail());


                // Same first-path-only photo loading as the submitted photo above.
                if(report.getLastActPhoto()==null || report.getLastActPhoto().length==0){
                    lastActPhotoTitle.setVisibility(View.GONE);
                    lastActPhotoView.setVisibility(View.GONE);
                }else{
                    new DownloadImg(lastActPhotoView).execute(globalClass.getURL()+report.getLastActPhoto()[0]);
                    lastActPhotoTitle.setVisibility(View.VISIBLE);
                    lastActPhotoView.setVisibility(View.VISIBLE);
                }

                // Null or empty hides the related-unit title and text together.
                if(report.getLastActUnitRelated()==null || report.getLastActUnitRelated().equals("")){
                    actInputUnitRalatedTitle.setVisibility(View.GONE);
                    actInputUnitRalatedView.setVisibility(View.GONE);

                }else{
                    actInputUnitRalatedView.setText(report.getLastActUnitRelated());
                    actInputUnitRalatedTitle.setVisibility(View.VISIBLE);
                    actInputUnitRalatedView.setVisibility(View.VISIBLE);
                }

                // jika terverifikasi
                if(report.isLastActChecked() && STATUSCODE==2){

                    // The validation block shows only for status 2 with a checked last action; for
                    // any other status it is hidden even if checked.
                    actValidateDate.setText(report.getLastActValidateDT());
                    actValidateName.setText(report.getLastActValidateName());
                    actValidateNPK.setText(report.getLastActValidateNPK());

                    // only show note if act not accepted
                    if(!report.isLastActAccepted() && report.isLastActChecked()){
                        // The validator's note shows only for an action that was checked and not
                        // accepted.
                        actValidateNote.setText(report.getLastActNote());
                        actValidateNoteTitle.setVisibility(View.VISIBLE);
                        actValidateNote.setVisibility(View.VISIBLE);
                    }else{
                        actValidateNoteTitle.setVisibility(View.GONE);
                        actValidateNote.setVisibility(View.GONE);
                    }
                    actValidateLayout.setVisibility(View.VISIBLE);
                }else{
                    actValidateLayout.setVisibility(View.GONE);
                }

                // The history button appears when there is more than one action: ttlAct 2 shows
                // it, 1 hides it.
                if(report.getTtlAct()>1){
                    actCheckHistoryView.setVisibility(View.VISIBLE);
                }else{
                    actCheckHistoryView.setVisibility(View.GONE);
                }

                lastActLayout.setVisibility(View.VISIBLE);
            }else{
                lastActLayout.setVisibility(View.GONE);
            }
        }else{
            // hide kedua view terkait ke tahap verifikasi
            verifierLayout.setVisibility(View.GONE);
            // For status below 2 both the verifier and last-action cards are hidden.
            lastActLayout.setVisibility(View.GONE);
        }

        // status close
        if(STATUSCODE>=3 && STATUSCODE!=4){
            // Runs for status 3 and any code above 4, but not 4. This block comes after the
            // action-button logic, so hiding doexecute_button here overrides any earlier show.
            executor_label.setText("Ditutup pada "+report.getCloseDt());

            closedby_name.setText(report.getCloseName());
            closedby_NPK.setText(report.getCloseNPK());
            closeLayout.setVisibility(View.VISIBLE);

            // hapus tombol laporan tindaklajut
            findViewById(R.id.doexecute_button).setVisibility(View.GONE);

        }else{

            closeLayout.setVisibility(View.GONE);
        }



    }

    /**
     * Shared by verify and accept; OK returns to ViewListReportActivity with update and itemPos,
     * and CLEAR_TOP reuses a list already in the back stack, closing the screens above it, before
     * this one finishes.
     */
    public void successVerifyDialog(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msg);
        // Not cancelable, so the only way out is OK.
        builder.setCancelable(false);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(getBaseContext(), ViewListReportActivity.class);
                        intent.putExtra("update", true); // flag for list;
                        intent.putExtra("itemPos", itemPos); // use in list
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * thisAct true finishes this activity after OK; getReport passes true because no report is
     * shown, while verify and accept failures pass false.
     */
    public void errDialog(String msg, final boolean thisAct){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if(thisAct){
                            finish();
                        }
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // for session expired
    public void errBackLogin(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent i = new Intent(getBaseContext(), MainActivity.class);
                        // CLEAR_TASK with NEW_TASK empties the task, so MainActivity becomes its
                        // only screen and back cannot return here.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Accepts the last submitted action by posting its actId with isAccept true to
     * do_validate_act.php. It reads report, so it needs a loaded report.
     */
    public void acceptAction(View v){
        waitDialog.show();

        new Thread(
                new Runnable(){

                    @Override
                    public void run(){
                        JSONObject inputData;
                        try{
                            inputData = new JSONObject();
                            inputData.put("token", globalClass.getToken());
                            inputData.put("actId", report.getLastActID());
                            inputData.put("isAccept", true);


                            String URL = globalClass.getURL();
                            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, URL + "/do_validate_act.php", inputData,

                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            waitDialog.dismiss();
                                            String code = null;
                                            try {
                                                code = response.getString("resCode");
                                                // On success the shared dialog sends the user back
                                                // to the list, as after verifying.
                                                if(code.equals("00")){
                                                    // resCodenya 00 = sukses
                                                    successVerifyDialog("Tindak lanjut berhasil divalidasi. Laporan telah ditutup.");


                                                }else if(code.equals("98")){
                                                    // session expired
                                                    errBackLogin(response.getString("resDesc"));
                                                }else{
                                                    errDialog(response.getString("resDesc"), false);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                errDialog("Gagal memuat data", false);
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    waitDialog.dismiss();
                                    errDialog("Error koneksi", false);
                                }
                            });
                            postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(postRequest);
                        }catch (JSONException e){
                            e.printStackTrace();
                            waitDialog.dismiss();
                            errDialog("Data error", false);
                        }
                    }
                }).start();
    }

    /**
     * Passes only the last action's ID to ActionRejectActivity.
     */
    public void rejectAction(View v){
        Intent i = new Intent(this, ActionRejectActivity.class);
        i.putExtra("actID", report.getLastActID());
        startActivity(i);
    }

    // Action recom pdf
    public void viewPDFAttachment(View v){
        Intent i = new Intent(this, ViewPDFActivity.class);
        i.putExtra("pdfURL", report.getRecomURL());

        startActivity(i);
    }

    /**
     * History is keyed by reportID, not by the last action ID.
     */
    public void viewHistoryAction(View v){
        Intent i = new Intent(this, HistoryActionActivity.class);
        i.putExtra("reportID", reportID);

        startActivity(i);
    }
}
