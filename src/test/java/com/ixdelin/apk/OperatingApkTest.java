/*
 * Robolectric tests of OperatingApkBridge. They cover handing an APK to the installer through a
 * content URI, rebuilding an APK from a bsdiff patch against the running package's own APK, and
 * unzipping archives into the files folder. Each case registers a Lua handle, then checks the
 * strings delivered to it, read with lua(handle), and the files left on disk.
 */
package com.ixdelin.apk;

import static org.apache.commons.codec.digest.DigestUtils.md5Hex;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lua.ActivityTestBase;
import org.junit.Test;

public class OperatingApkTest extends ActivityTestBase {

    /**
     * Writes the bytes into the activity's files folder and returns the path as a string.
     */
    private String file(String name, byte[] b) throws Exception {
        return Files.write(new File(activity.getFilesDir(), name).toPath(), b).toString();
    }

    /**
     * The patch leads from the package's own APK, getPackageResourcePath, to newBytes, so applying
     * it to the installed APK must give back exactly newBytes.
     */
    private byte[] patchFromApk(byte[] newBytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Diff.diff(Files.readAllBytes(new File(activity.getPackageResourcePath()).toPath()), newBytes, out);
        return out.toByteArray();
    }

    /**
     * Builds t.zip in the cache folder, where each file entry holds its own name as content and a
     * name ending in "/" becomes an empty folder entry. It then extracts the archive into
     * files/out/ and returns that folder with a trailing slash.
     */
    private String unzip(int handle, String... names) throws Exception {
        File f = new File(activity.getCacheDir(), "t.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String n : names) {
                z.putNextEntry(new ZipEntry(n));
                z.write(n.endsWith("/") ? new byte[0] : n.getBytes());
            }
        }
        File dir = new File(activity.getFilesDir(), "out");
        // The mkdir result is ignored; the folder may remain from an earlier call.
        dir.mkdir();
        OperatingApkBridge.setUnZipResult(handle);
        OperatingApkBridge.unZipFile(f.getPath(), dir + "/");
        return dir + "/";
    }

    @Test
    public void installStartsInstallerWithContentUri() throws Exception {
        launch();
        OperatingApkBridge.setInstallResult(101);
        OperatingApkBridge.startInstallApk(file("new.apk", new byte[] {1}));
        assertEquals(List.of("1"), lua(101));
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("content://com.ggpoker.ixdelin.fileprovider/files/new.apk", i.getDataString());
        // The read grant lets the installer open the content URI.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the package and its folder stay writable by the app alone
        for (File f : new File[] {new File(activity.getFilesDir(), "new.apk"), activity.getFilesDir()}) {
            assertFalse(Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        }
    }

    @Test
    public void installWithoutApkAnswersError() {
        launch();
        OperatingApkBridge.setInstallResult(102);
        // An empty path and a missing file each answer -1, and neither starts an activity.
        OperatingApkBridge.startInstallApk("");
        assertEquals(List.of("-1"), lua(102));
        OperatingApkBridge.startInstallApk(activity.getFilesDir() + "/missing.apk");
        assertEquals(List.of("-1", "-1"), lua(102));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mergeApkPatchesInstalledApk() throws Exception {
        launch();
        byte[] newBytes = {4, 5, 6};
        byte[] patch = patchFromApk(newBytes);
        String target = activity.getFilesDir() + "/merged.apk";
        OperatingApkBridge.setMergeApkResult(103);
        // The md5 values of the patch and of the expected output are both passed. Success answers
        // JSON with result 0 and the target path, written with escaped slashes (\/).
        OperatingApkBridge.startMergeApk(file("p", patch), target, md5Hex(patch), md5Hex(newBytes));
        assertEquals(List.of("{\"result\":0,\"newApkPath\":\"" + target.replace("/", "\\/") + "\"}"), lua(103));
        assertArrayEquals(newBytes, Files.readAllBytes(new File(target).toPath()));
    }

    @Test
    public void mergeApkErrorPaths() throws Exception {
        launch();
        byte[] patch = patchFromApk(new byte[] {7});
        String p = file("p", patch);
        String target = activity.getFilesDir() + "/m.apk";
        OperatingApkBridge.setMergeApkResult(104);
        // Four cases in order: a wrong patch md5, a missing patch file, and a file that is no
        // valid patch (even with its right md5) each answer "failed". A valid patch whose output
        // md5 does not match answers result -1 with the path.
        OperatingApkBridge.startMergeApk(p, target, "0", md5Hex(new byte[] {7}));
        OperatingApkBridge.startMergeApk(p + "x", target, md5Hex(patch), "");
        OperatingApkBridge.startMergeApk(file("bad", new byte[] {9}), target, md5Hex(new byte[] {9}), "");
        OperatingApkBridge.startMergeApk(p, target, md5Hex(patch), "0");
        assertEquals(List.of("failed", "failed", "failed",
                "{\"result\":-1,\"newApkPath\":\"" + target.replace("/", "\\/") + "\"}"), lua(104));
    }

    @Test
    public void unZipExtractsNestedFolders() throws Exception {
        launch();
        // Extraction must recreate sub/ and answer "1"; each extracted file holds its own entry
        // name.
        String dir = unzip(105, "a.txt", "sub/", "sub/b.txt");
        assertEquals(List.of("1"), lua(105));
        assertEquals("a.txt", Files.readString(new File(dir + "a.txt").toPath()));
        assertEquals("sub/b.txt", Files.readString(new File(dir + "sub/b.txt").toPath()));
    }

    @Test
    public void unZipRejectsEntryClimbingOut() throws Exception {
        launch();
        // "../evil.txt" resolves to files/evil.txt, outside out/. The expected answer is "0", and
        // the file must not appear.
        unzip(106, "../evil.txt");
        assertEquals(List.of("0"), lua(106));
        assertFalse(new File(activity.getFilesDir(), "evil.txt").exists());
    }
}
