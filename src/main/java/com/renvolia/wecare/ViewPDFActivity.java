/*
 * Downloads a PDF whose server path comes in the intent extra "pdfURL", appended to the base URL
 * from the application object, and reads the whole body into memory on a worker thread. The bytes
 * are then passed to the PDF view on the main thread, which shows pages swiped sideways and keeps
 * a "Halaman n/total" label up to date. A non-cancelable loader covers the download and is
 * dismissed in the finally block whatever the outcome.
 */
package com.renvolia.wecare;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ViewPDFActivity extends AppCompatActivity{
    private PDFView pdfView;
    private String PDFurl;
    private Dialog waitDialog;
    private TextView pageNum;

    //get global
    private GlobalClass globalClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pdf);

        //set title
        setTitle("Lampiran Rekomendasi");

        //set toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //create wait dialog
        waitDialog = new Dialog(this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.loader_dialog);
        waitDialog.setCancelable(false);
        waitDialog.show();

        //get intent
        Intent pdfIntent = getIntent();

        //get global
        globalClass = (GlobalClass) getApplicationContext();

        //get view
        PDFurl = globalClass.getURL() + pdfIntent.getStringExtra("pdfURL");
        pdfView = findViewById(R.id.pdfView);
        pageNum = findViewById(R.id.pageNum_pdf);
        pageNum.setText("");

        Log.i("PDF", globalClass.getURL() + pdfIntent.getStringExtra("pdfURL"));

        //start single thread to get PDF
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(PDFurl);
                    // For an HTTP error status, getInputStream throws an IOException, which ends
                    // in the toast branch below.
                    urlConnection = (HttpURLConnection) url.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    //read stream
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    // Copies in 1024-byte chunks until read returns -1, so a 3000-byte file takes
                    // reads of 1024, 1024 and 952 bytes.
                    int nRead;
                    byte[] data = new byte[1024];
                    while ((nRead = in.read(data)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                    // Final so the main-thread runnable below can capture it.
                    final byte[] result = buffer.toByteArray();

                    //PDF output, on the main thread that owns the view
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pdfView.fromBytes(result)
                                    .enableSwipe(true) // allows to block changing pages using swipe
                                    .swipeHorizontal(true)
                                    .onRender(new OnRenderListener() {
                                        @Override
                                        public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                                            // Starts the label at page 1 once the document first
                                            // renders, using the total page count.
                                            pageNum.setText("Halaman 1/" + Integer.toString(nbPages));
                                        }
                                    })
                                    .onPageChange(new OnPageChangeListener() {
                                        @Override
                                        public void onPageChanged(int page, int pageCount) {
                                            // page is zero-based, so 1 is added: page 0 of 5 shows
                                            // "Halaman 1/5".
                                            pageNum.setText("Halaman " + Integer.toString(page + 1) + "/" + Integer.toString(pageCount));
                                        }
                                    })
                                    .load();
                        }
                    });

                    //close all stream
                    in.close();
                } catch (MalformedURLException e) {
                    // MalformedURLException is a subclass of IOException caught first, so a bad
                    // URL shows no toast; only the loader is dismissed.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "Gagal memuat lampiran", Toast.LENGTH_SHORT).show();
                        }
                    });
                }finally {
                    // Runs on success and on the caught errors alike, and closes the connection.
                    if (urlConnection != null) urlConnection.disconnect();
                    waitDialog.dismiss();
                }
            }
        });
        thread.start();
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
}
