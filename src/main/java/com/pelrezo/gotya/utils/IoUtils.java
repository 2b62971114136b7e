/*
 * File and stream helpers: temporary files in the app cache directory, whole-file reads into
 * memory, buffered stream copies and closing streams without exceptions.
 */
package com.pelrezo.gotya.utils;

import com.pelrezo.gotya.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    public static File createCacheFile(String prefix, String extension) throws IOException {
        if (prefix == null)
            prefix = "tmp";
        // File.createTempFile rejects prefixes shorter than three characters, so short ones are
        // padded with zeros, e.g. "ab" becomes "ab0"; a null prefix becomes "tmp".
        while (prefix.length() < 3)
            prefix += "0";
        File cacheDir = App.getContext().getCacheDir();
        return File.createTempFile(prefix, extension, cacheDir);
    }

    public static byte[] readFileBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        // read returns -1 at end of file, which ends the loop; each chunk of up to 8192 bytes is
        // appended in order.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        byte[] bytes = out.toByteArray();
        closeQuietly(in);
        closeQuietly(out);
        return bytes;
    }

    public static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }

    public static void copyStream(InputStream in, OutputStream out, boolean autoclose) throws IOException {
        byte[] buffer = new byte[4 * 1024];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        out.flush();
        // Without autoclose both streams stay open for the caller; the output is flushed either
        // way.
        if (autoclose) {
            closeQuietly(in);
            closeQuietly(out);
        }
    }


    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        copyStream(in, out, false);
    }


}
