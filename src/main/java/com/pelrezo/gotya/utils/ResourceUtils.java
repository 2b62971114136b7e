package com.pelrezo.gotya.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceUtils {

    /**
     * Decodes with the platform default charset. Every line, including the last, ends with '\n'.
     * Returns null if reading fails. The stream is closed either way.
     */
    public static String readRawResource(Context context, int id) {
        String result = null;
        InputStream in = context.getResources().openRawResource(id);
        InputStreamReader inputStreamReader = new InputStreamReader(in);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while((line = bufferedReader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            result = sb.toString();
        } catch (IOException ignored) {
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException ignored) {
            }
        }
        return result;
    }

}
