/*
 * Decodes images from byte arrays, ByteBuffers or files in two passes: a bounds-only pass reads
 * the image size, calculateSampleSize turns that size into a power-of-two downscale, and a second
 * pass decodes the scaled bitmap with the same Options object.
 */
package com.galsario.xdisplay.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

public abstract class BitmapDecoder {

    /**
     * The ratio stays 1 unless the image exceeds the request in some dimension; otherwise it
     * doubles while either half-dimension divided by it is still above the request. Example:
     * 4000x3000 with a 1000x750 request gives halves 2000 and 1500, so ratio 1 becomes 2, then
     * 1000 and 750 no longer exceed the request, and the bitmap decodes at about 2000x1500.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int ratio = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while (halfHeight / ratio > reqHeight || halfWidth / ratio > reqWidth) {
                ratio *= 2;
            }
        }

        return ratio;
    }

    public static Bitmap decodeSampledBytes(byte[] data, int offset, int length, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, offset, length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferQualityOverSpeed = false;
        return BitmapFactory.decodeByteArray(data, offset, length, options);
    }

    public static Bitmap decodeSampledBuffer(ByteBuffer buffer, int reqWidth, int reqHeight) {
        // Passes the whole backing array from index 0 up to the capacity, so the buffer's position
        // and limit are not used.
        return decodeSampledBytes(buffer.array(), 0, buffer.capacity(), reqWidth, reqHeight);
    }

    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferQualityOverSpeed = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
