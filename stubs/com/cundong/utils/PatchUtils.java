/*
 * Stand-in for the native bspatch library (stubs/): it hands the work on to jbsdiff, which applies
 * a bsdiff patch to the old file and writes the new one.
 */
package com.cundong.utils;

import android.util.Log;

import io.sigpipe.jbsdiff.Patch;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PatchUtils {
    private static final String TAG = "PatchUtils";

    /**
     * Returns 0 on success and -1 when the patch could not be applied.
     */
    public static int patch(String oldApkPath, String newApkPath, String patchPath) {
        try (OutputStream out = new FileOutputStream(newApkPath)) {
            Patch.patch(Files.readAllBytes(Paths.get(oldApkPath)), Files.readAllBytes(Paths.get(patchPath)), out);
            return 0;
        } catch (Exception e) {
            Log.d(TAG, "patch failed, " + e);
            return -1;
        }
    }
}
