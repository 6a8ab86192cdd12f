/*
 * Collects an NPK and password, posts them as JSON to login.php under the base URL held by
 * GlobalClass, and routes the user by the response code. onCreate binds the two text views, hides
 * the action bar and asks at runtime for whichever listed permissions are not yet granted. doLogin
 * shows a non-cancelable loader, builds the request on a worker thread and hands it to the shared
 * ApiSingleton queue. The Volley listeners then dismiss the loader and either store the session or
 * pass the server's description, or a generic connection message, to errDialog.
 */
package com.renvolia.wecare;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Login screen. A "00" result stores the session in GlobalClass and replaces this screen with
 * MenuActivity.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Created once in onCreate and reused by the response listener to map the login JSON onto
     * modelLogin, so doLogin depends on onCreate having run first.
     */
    private Gson gson;
    /**
     * Every permission checked on start. Only those not yet granted go into the runtime request,
     * so a device that has granted all five sees no prompt.
     */
    private String[] permList = new String[]{
        Manifest.permission.INTERNET,
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Bound in onCreate. NPK_Text is read twice: once for the request body and again on success,
     * when its text is stored as the session NPK.
     */
    public TextView NPK_Text, password;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        gson = new GsonBuilder().create();

        NPK_Text = findViewById(R.id.NPK);
        password = findViewById(R.id.password);

        GlobalClass globalClass = (GlobalClass) getApplicationContext();

        try
        {
            // getSupportActionBar() returns null when the theme provides no action bar; the empty
            // catch absorbs that case so the screen still opens.
            getSupportActionBar().hide();
        }
        catch (NullPointerException e)
        {
        }

        /*** Request permission ***/
        List<String> permNotGranted = new ArrayList<>();
        // Keeps only the permissions whose check is not PERMISSION_GRANTED. For example, with just
        // CAMERA and WRITE_EXTERNAL_STORAGE missing, the request array holds exactly those two
        // entries.
        for(int i=0; i<permList.length; i++)
        {
            if(ContextCompat.checkSelfPermission(MainActivity.this, permList[i]) != PackageManager.PERMISSION_GRANTED)
            {
                permNotGranted.add(permList[i]);
            }
        }
        if(permNotGranted.size() > 0)
        {
            // 101 is the request code that comes back with the user's answer to this prompt.
            ActivityCompat.requestPermissions(MainActivity.this, permNotGranted.toArray(new String[permNotGranted.size()]), 101);
        }
    }

    public void doLogin(View v)
    {
        // The loader is built and shown before the worker starts and cannot be cancelled, so it
        // stays on screen until one of the listeners dismisses it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loader_dialog);
        dialog.setCancelable(false);
        dialog.show();

        // The worker thread only builds and queues the request. The network call runs inside the
        // Volley queue, and the outcome reaches the two listeners below.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final GlobalClass globalClass = (GlobalClass) getApplicationContext();

                    HashMap params = new HashMap();
                    params.put("NPK", NPK_Text.getText().toString());
                    params.put("pass", password.getText().toString());

                    // JSONObject(Map) turns the two entries into a request body of the form
                    // {"NPK": ..., "pass": ...}.
                    JSONObject jsObj = new JSONObject(params);

                    Log.i("tes", globalClass.getURL() + "/login.php");
                    String APIurl = globalClass.getURL() + "/login.php";
                    JsonRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, APIurl, jsObj,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // Gson maps the whole response onto modelLogin; resCode alone
                                    // selects between the success and failure branches.
                                    modelLogin Res = gson.fromJson(response.toString(), modelLogin.class);

                                    dialog.dismiss();

                                    if(Res.getResCode().equals("00"))
                                    {
                                        globalClass.setToken(Res.getToken());
                                        globalClass.setName(Res.getName());
                                        globalClass.setNPK(NPK_Text.getText().toString());

                                        // The three booleans from the response are stored in
                                        // GlobalClass alongside the token, name and NPK.
                                        globalClass.SET_ACTION(Res.isACTION());
                                        globalClass.SET_CREATE(Res.isCREATE());
                                        globalClass.SET_VERIFY(Res.isVERIFY());

                                        Intent newAct = new Intent(getBaseContext(), MenuActivity.class);
                                        startActivity(newAct);
                                        // finish() takes the login screen off the back stack, so
                                        // back from MenuActivity does not return here.
                                        finish();
                                    }
                                    else
                                    {
                                        // Any code other than "00" shows the server's resDesc as
                                        // the dialog title and leaves the user on the login screen
                                        // to retry.
                                        errDialog(Res.getResDesc());
                                        dialog.dismiss();
                                    }

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Every Volley failure ends here with the same message,
                                    // whether it is a connection failure, a timeout or an HTTP
                                    // error status.
                                    Log.i("res", "Error Koneksi");
                                    errDialog("Error Koneksi");
                                    dialog.dismiss();
                                }
                            });

                    ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(jsonRequest);
                    Log.i("res", "testetes");
                }
                catch (Exception e)
                {
                    // Exceptions while building or queuing the request are only printed and
                    // logged.
                    e.printStackTrace();
                    Log.i("login", e.getMessage());
                }
            }
        });
        th.start();
    }

    /**
     * Shows s as the title of an alert whose single OK button just closes it. Both failure paths
     * of doLogin use it.
     */
    public void errDialog(String s)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(s);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create();
        builder.show();
    }
}
