/*
 * Main menu shown after login. It greets the user with the NPK and name stored in GlobalClass and
 * lists three fixed entries whose id key decides what a tap does. onItemClick either opens the
 * report-creation screen, or resets the list filters in GlobalClass and opens the report list, or
 * starts the logout confirmation. confirmLogout, which the back key also reaches, posts the
 * session token to logout.php and on code "00" or "98" restarts the task at MainActivity; any
 * other outcome is shown through infoDialog. waitDialog is built once in onCreate and shown only
 * while the logout request runs.
 */
package com.renvolia.wecare;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * Non-cancelable loader reused for every logout attempt. It is shown when the request starts
     * and dismissed in each listener branch.
     */
    private Dialog waitDialog;
    TextView NPK_View, Name_View;
    String[] dataMenu;
    ListView menuList;
    /**
     * Rows backing the adapter, in display order. Each map holds id (the action key read in
     * onItemClick), itemName and ico.
     */
    ArrayList<HashMap<String, String>> availableMenu = new ArrayList<>();
    SimpleAdapter adapter;
    /**
     * Assigned in onCreate. onItemClick writes the report-list filter state into it.
     */
    GlobalClass globalClass;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        try
        {
            // Null when the theme has no action bar; the empty catch lets onCreate continue.
            getSupportActionBar().hide();
        }
        catch (NullPointerException e)
        {
        }

        //waiting dialog
        waitDialog = new Dialog(MenuActivity.this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.loader_dialog);
        waitDialog.setCancelable(false);

        /*******get Data********/
        globalClass = (GlobalClass) getApplicationContext();

        NPK_View = findViewById(R.id.NPK_txtview);
        Name_View = findViewById(R.id.name_txtview);
        // Both values are written by the login screen just before it starts this activity.
        NPK_View.setText(globalClass.getNPK());
        Name_View.setText("Selamat Datang, "+globalClass.getName());

        menuList = findViewById(R.id.menu_list);
        menuList.setOnItemClickListener(this);

        HashMap<String, String> map = new HashMap<>();
        map.put("id", "CREATE");
        map.put("itemName", "Buat Laporan");
        // ico is an android.resource URI string. SimpleAdapter sets it on the ImageView as a URI,
        // so the drawable name in the string must match an existing resource.
        map.put("ico", "android.resource://com.renvolia.wecare/drawable/write_rep_ico");
        availableMenu.add(map);

        map = new HashMap<>();
        map.put("id", "VIEW");
        map.put("itemName", "Lihat Laporan");
        map.put("ico", "android.resource://com.renvolia.wecare/drawable/see_rep_ico");
        availableMenu.add(map);

        map = new HashMap<>();
        map.put("id", "LOGOUT");
        map.put("itemName", "Keluar");
        map.put("ico", "android.resource://com.renvolia.wecare/drawable/logout_ico");
        availableMenu.add(map);

        // Only itemName and ico are bound to row views; id stays in the map for click handling.
        adapter = new SimpleAdapter(MenuActivity.this, availableMenu, R.layout.mainmenu_item, new String[] {"itemName", "ico"}, new int[] {R.id.menu_item, R.id.menu_image});
        menuList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        boolean goNext = false;
        // position indexes availableMenu directly because the adapter shows the rows in list
        // order. Tapping the second row, for example, reads "VIEW".
        String contextID = availableMenu.get(position).get("id");
        // Placeholder intent. It is only started when a case sets goNext, so the LOGOUT path never
        // launches it.
        Intent newAct = new Intent();
        switch(contextID)
        {
            case "CREATE" :
                newAct = new Intent(this, CreateReportActivity.class);
                goNext = true;
                break;
            case "VIEW" :
                newAct = new Intent(this, ViewListReportActivity.class);
                // Each VIEW tap resets the list options: descending sort, six status flags with
                // the first off and the other five on, all three categories on, and a date range
                // of {0, 0}.
                globalClass.setSortDesc(true);
                globalClass.setFilterStatus(new boolean[] {false, true, true, true, true, true});
                // Double-brace initialisation: an anonymous HashMap subclass whose instance
                // initialiser puts the three category keys.
                globalClass.setFilterCat(new HashMap<String, Boolean>()
                    {
                        {
                            put("NM", true);
                            put("UA", true);
                            put("UC", true);
                        }
                    }
                );
                globalClass.setFilterDate(new long[] {0, 0});

                goNext = true;
                break;
            // Last case, so no break follows. goNext stays false, and only the confirmation dialog
            // appears.
            case "LOGOUT" :
                confirmLogout();
                goNext = false;
        }
        // An id that matches no case also leaves goNext false, so nothing is started.
        if(goNext)
        {
            startActivity(newAct);
        }
    }

    /**
     * Asks for confirmation. YA sends the logout request, and TIDAK only closes the dialog.
     */
    private void confirmLogout()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Logout");
        builder.setPositiveButton("YA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                //request logout
                try
                {
                    // Shown before the request is built so the user cannot act while it runs.
                    waitDialog.show();

                    GlobalClass g = (GlobalClass) getApplicationContext();

                    JSONObject jsObj = new JSONObject();
                    // JSONObject.put can throw JSONException; the outer catch turns that into an
                    // info dialog without sending anything.
                    jsObj.put("token", g.getToken());

                    String APIUrl = g.getURL() + "/logout.php";

                    JsonRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, APIUrl, jsObj,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try
                                    {
                                        waitDialog.dismiss();
                                        String RCode = response.getString("resCode");

                                        // "00" and "98" both count as a finished logout. The task
                                        // is cleared, and a fresh MainActivity becomes its only
                                        // activity, so back cannot return to the menu.
                                        if(RCode.equals("00") || RCode.equals("98"))
                                        {
                                            Intent newAct = new Intent(getBaseContext(), MainActivity.class);
                                            newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(newAct);
                                            finish();
                                        }
                                        else
                                        {
                                            // Any other code keeps the user on the menu and shows
                                            // the server's resDesc.
                                            infoDialog(response.getString("resDesc"), false);
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        // Reached when resCode, or resDesc on the else path, is
                                        // missing from the response. The second dismiss call has
                                        // no effect on a dialog that is already closed.
                                        e.printStackTrace();
                                        waitDialog.dismiss();
                                        infoDialog("Gagal memuat data", false);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    waitDialog.dismiss();
                                    infoDialog("Error Koneksi", false);
                                }
                            });

                    ApiSingleton.getInstance(getBaseContext()).addToRequestQueue(jsonRequest);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    infoDialog("Data tidak valid", false);
                }

            }
        });

        builder.setNegativeButton("TIDAK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setMessage("Anda akan keluar. Lanjutkan?");

        builder.show();
    }

    @Override
    public void onBackPressed()
    {
        // Back never finishes the menu directly; it always goes through the logout confirmation.
        confirmLogout();
    }

    /**
     * Alert with msg as its title. A true endThisActivity also finishes the menu after OK, but
     * every call in this class passes false.
     */
    public void infoDialog(String msg, final boolean endThisActivity)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if(endThisActivity)
                {
                    finish();
                }
            }
        });
        builder.create();
        builder.show();
    }
}
