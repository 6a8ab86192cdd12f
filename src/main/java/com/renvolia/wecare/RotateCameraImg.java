/*
 * Reads a photo file once, keeping its decoded bitmap and its EXIF data, and returns that bitmap
 * turned by the angle the EXIF orientation tag gives, so a picture saved sideways by the camera
 * shows upright. The constructor fills both fields that getRotatedImg reads.
 */
package com.renvolia.wecare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class RotateCameraImg {
    private Bitmap currBitmap;
    private ExifInterface exif;

    public RotateCameraImg(String filePath) {
        try {
            exif = new ExifInterface(filePath);
            currBitmap = BitmapFactory.decodeFile(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new bitmap from the whole source through a rotation matrix, so a 90 degree turn of
     * a 400x300 source gives a 300x400 result.
     */
    private Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    public Bitmap getRotatedImg() {
        Bitmap out; // final bitmap after rotation

        // get exif attribute
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        // A missing tag reads as ORIENTATION_UNDEFINED and, like any other value, returns the
        // decoded bitmap itself rather than a copy.
        switch (orientation) {
            // Only these three tags rotate; mirrored or transposed orientations also fall to the
            // default branch.
            case ExifInterface.ORIENTATION_ROTATE_90:
                out = rotateImage(currBitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                out = rotateImage(currBitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                out = rotateImage(currBitmap, 270);
                break;
            default:
                out = currBitmap;
                break;
        }
        return out;
    }
}
