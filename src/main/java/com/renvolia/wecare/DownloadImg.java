/*
 * Fetches one image from a URL on a background thread and sets the decoded bitmap on the given
 * ImageView on the UI thread.
 */
package com.renvolia.wecare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadImg extends AsyncTask<String, Void, Bitmap> {
    ImageView imgView;

    public DownloadImg(ImageView imgView){
        this.imgView = imgView;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        String url = strings[0];
        Bitmap bitmap = null;
        // try-with-resources closes the stream. The result stays null when the URL cannot be
        // opened or the data is not a decodable image.
        try (InputStream in = new URL(url).openStream()){
            bitmap = BitmapFactory.decodeStream(in);
        }catch (IOException e){
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // AsyncTask skips this method once the task is cancelled.
        imgView.setImageBitmap(result);
    }
}
