/*
 * Encodes camera frames and bitmaps as JPEG and makes square, center-cropped thumbnails as
 * compressed byte arrays. The byte-array thumbnail path decodes the image, then hands the bitmap
 * to the bitmap path, which crops, compresses and recycles it.
 */
package com.pelrezo.gotya.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ThumbnailUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    public static boolean compressYuvToJpeg(byte[] data, int imageFormat, Camera.Size size, int quality, OutputStream out) {
        if (data == null) return false;
        // Null strides let YuvImage work out row strides from the format and width; the rectangle
        // covers the whole frame, and the result is compressToJpeg's success flag.
        YuvImage yuvImage = new YuvImage(data, imageFormat, size.width, size.height, null);
        Rect rect = new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight());
        return yuvImage.compressToJpeg(rect, quality, out);
    }

    public static boolean compressBitmapToJpeg(Bitmap bitmap, int quality, OutputStream out) {
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
    }

    public static byte[] createThumbnail(byte[] data, Bitmap.CompressFormat format, int quality, int size) {
        // data must not be null; bytes that don't decode give a null bitmap and so a null result.
        // The decoded bitmap belongs only to this call, so it is recycled after cropping.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return createThumbnail(bitmap, format, quality, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static byte[] createThumbnail(Bitmap bitmap, Bitmap.CompressFormat format, int quality, int size, int options) {
        byte[] thumbnail = null;
        if (bitmap != null) {
            // Scales and crops to a size-by-size square, e.g. 800x600 with size 96 gives 96x96;
            // whether the caller's bitmap is recycled depends on options.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size, options);
            if (bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(format, quality, bos);
                // The thumbnail bitmap is recycled once compressed, so only the returned bytes
                // outlive the call.
                bitmap.recycle();
                thumbnail = bos.toByteArray();
                try {
                    bos.close();
                } catch (IOException ignored) {
                }
            }
        }
        return thumbnail;
    }

}
