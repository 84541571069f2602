/*
 * Image helpers built on ZXing and BitmapFactory. generateQRCode draws a square QR bitmap of
 * QR_SIZE pixels. getBase64FromImageUri reads an image from a content Uri in two passes: the first
 * measures it and the second decodes it at a reduced size. It then returns the result as
 * compressed JPEG text.
 */
package com.talvovik.cardholder.android.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageUtil {
    private static final int QR_SIZE = 512;
    private static final int PHOTO_MAX_SIZE = 1024;

    public static Bitmap generateQRCode(String text) throws WriterException {
        return new BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
    }

    /**
     * The image as Base64 JPEG text, scaled down to at most PHOTO_MAX_SIZE pixels a side. Never
     * null: "" when there is no image or it cannot be read.
     */
    public static String getBase64FromImageUri(Context context, Uri uri) {
        if (context == null || uri == null) return "";
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This first pass reads only the image size and allocates no pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side fits. Example: 4000x3000 tries 1
            // (4000), then 2 (2000), then 4 (1000 ≤ 1024), so the image decodes at 1000x750.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > PHOTO_MAX_SIZE) {
                options.inSampleSize *= 2;
            }

            Bitmap bitmap;
            // The first stream has already been read, so the Uri is opened again for the real
            // decode.
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            if (bitmap == null) return "";

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // JPEG has no alpha channel, so transparent areas do not survive. Quality 85 trades
            // size against detail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
            // NO_WRAP leaves out line breaks, so the text can go into JSON as one value.
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
