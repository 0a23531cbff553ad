/*
 * Reads a JSON file bundled in the app's assets and returns its whole text as one string.
 */
package com.ixtavik.project.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AssetsUtil {

    public static String getDefaultSceneConfJson(Context context) {
        // Try-with-resources closes both readers even if reading fails.
        try (InputStreamReader sceneConfJsonInputStreamReader = new InputStreamReader(context.getAssets().open("android_enc_scene_def.json"));
             BufferedReader bufferedReader = new BufferedReader(sceneConfJsonInputStreamReader)) {
            String line;
            StringBuilder sceneConfJsonBuffer = new StringBuilder();
            // readLine strips line breaks, so lines are joined with no newline between them.
            while ((line = bufferedReader.readLine()) != null) {
                sceneConfJsonBuffer.append(line);
            }
            return sceneConfJsonBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so a missing or unreadable asset yields an empty string
        // rather than an error.
        return "";
    }
}
