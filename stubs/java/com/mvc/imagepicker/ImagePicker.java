// Stand-in for the image picker library (com.mvc.imagepicker), which no registry serves: a chooser
// to pick an image, and the picked image decoded from the result.
package com.mvc.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImagePicker {
    private static int minWidth = 1;
    private static int minHeight = 1;

    /**
     * The picked image is scaled down no further than this size.
     */
    public static void setMinQuality(int width, int height) {
        minWidth = width;
        minHeight = height;
    }

    public static Intent getPickImageIntent(Context context, String chooserTitle) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        return Intent.createChooser(pick, chooserTitle);
    }

    /**
     * The picked image, or null when the pick was cancelled or can't be read.
     */
    public static Bitmap getImageFromResult(Context context, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, data.getData(), options);

            // Halve the size while both sides stay at least the minimum.
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= minWidth
                    && options.outHeight / (options.inSampleSize * 2) >= minHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return decode(context, data.getData(), options);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
