/*
 * Does the file work behind OperatingApkBridge. It hands a downloaded APK to the system installer,
 * rebuilds a new APK from the installed one plus a patch file with MD5 checks on both, and
 * extracts a zip archive into a directory. Every outcome goes back to Lua through the bridge's
 * result methods rather than as return values. Install and merge share the static result field,
 * which each call sets to kResultSuccess first and then changes to an error or patch code as
 * checks fail.
 */
package com.ixdelin.apk;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cundong.utils.PatchUtils;
import com.ixdelin.common.Cocos2dxActivityUtil;
import com.ixdelin.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.cocos2dx.lua.IxdeLinActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatingApkPlugin {
    private static final String TAG = "OperatingApkPlugin";
    private static final int kResultSuccess     = 1;
    private static final int kResultError       = -1;

    /**
     * Written by startInstallApk, by the runnable it posts and by startMergeApk; the field is
     * static, so every instance shares one value.
     */
    private static int result;

    public void startInstallApk(final String apkPath) {
        result = kResultSuccess;
        // An empty or null path reports kResultError at once through the final call below, without
        // touching the UI thread.
        if (TextUtils.isEmpty(apkPath)) {
            result = kResultError;
        } else {
            try {
                // The file work runs in a runnable posted to the UI thread, and the result is
                // reported from inside it; the return after posting keeps the final call below
                // from reporting a second time.
                Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "startInstallApk, apkPath=" + apkPath);
                        Log.d(TAG, "fileDirs:" + IxdeLinActivity.getContext().getFilesDir() );
                        File apkFile = new File(apkPath);
                        Log.d(TAG, "getAbsoluteFile=" + apkFile.getAbsolutePath() + ", length:" + apkFile.length());

                        // Each chmod runs as a separate process, and waitFor blocks until it ends;
                        // a failing command is only logged and the install still goes ahead.
                        String permission = "755";
                        try {
                            // 设置目录权限
                            String[] command = {"chmod", permission, apkFile.getParent()};
                            new ProcessBuilder(command).start().waitFor();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // 设置文件权限
                        try {
                            String[] command = {"chmod", permission, apkFile.getPath()};
                            new ProcessBuilder(command).start().waitFor();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A missing file sets kResultError and skips the intent; otherwise result
                        // stays kResultSuccess.
                        if(apkFile.exists()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri contentUri;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                contentUri = FileProvider.getUriForFile(IxdeLinActivity.getContext(), "com.ggpoker.ixdelin.fileprovider", apkFile);
                                Log.d(TAG, "contenUri:" + contentUri.toString() + ", version:" + Build.VERSION_CODES.N);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                            } else {
                                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                            }
                            // Starting the activity only opens the installer, so the
                            // kResultSuccess reported below means the intent was sent, not that
                            // installation finished.
                            IxdeLinActivity.getContext().startActivity(intent);
                        } else {
                            result = kResultError;
                        }
                        OperatingApkBridge.installApkResult(result);
                    }
                });
                return;
            } catch (Exception e) {
                e.printStackTrace();
                result = kResultError;
            }
        }
        OperatingApkBridge.installApkResult(result);
    }

    public void startMergeApk(final String patchPath, final String newApkPath, final String patchMd5, final String newApkMd5) {
        result = kResultSuccess;
        // getPackageResourcePath gives the path of the APK currently installed, which serves as
        // the base the patch is applied to.
        String oldApkPath = IxdeLinActivity.getContext().getApplicationContext().getPackageResourcePath();     // 以前的apk绝对路径
        File oldApkFile = new File(oldApkPath);
        if (!oldApkFile.exists()) {
            Log.d(TAG, "找不到旧的apk包, oldApkPath=" + oldApkPath);
            result = kResultError;
            // Early failures send the plain string "failed", not JSON.
            OperatingApkBridge.mergeApkResult("failed");
            return;
        }

        FileUtil fileUtil = new FileUtil();

        File patchFile = new File(patchPath);
        String md5 = fileUtil.getFileMD5(patchFile);

        Log.d(TAG, "patch md5=" + md5 + ", patchMd5=" + patchMd5);
        // The patch must exist and its MD5 must equal patchMd5 exactly; String.equals is
        // case-sensitive.
        if (!patchFile.exists() || !md5.equals(patchMd5)) {
            Log.d(TAG, "文件不存在  or md5 is not match, patchMd5=" + patchMd5);
            result = kResultError;
            OperatingApkBridge.mergeApkResult("failed");
            return;
        }

        // PatchUtils.patch signals success with 0, so from here on result holds the patch code,
        // not kResultSuccess.
        result = PatchUtils.patch(oldApkPath, newApkPath, patchPath);
        Log.d(TAG, "执行命令打新包结果, result:" + result);
        if (result != 0) {
            Log.d(TAG, "执行命令打新包失败");
            result = kResultError;
            OperatingApkBridge.mergeApkResult("failed");
            return;
        }

        File newApkFile = new File(newApkPath);
        String newApkFileMd5 = fileUtil.getFileMD5(newApkFile);
        // A failed check only changes result to kResultError, and the JSON is still sent; for
        // example, patch code 0 with a matching MD5 gives {"result":0,"newApkPath":...}, while a
        // mismatch gives "result":-1.
        if (!newApkFile.exists() || !newApkFileMd5.equals(newApkMd5)) {
            Log.d(TAG, "新包不存在 or 新包md5 is not match, md5=" + newApkFileMd5 + ", newApkMd5=" + newApkMd5);
            result = kResultError;
        }

        JSONObject msgJo = new JSONObject();
        try {
            msgJo.put("result", result);
            msgJo.put("newApkPath", newApkPath);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        OperatingApkBridge.mergeApkResult(msgJo.toString());
    }

    /**
     * Any exception from unZipFile, including an entry that resolves outside filePath, is reported
     * to Lua as 0; success is reported as 1 from inside unZipFile.
     */
    public void unZip(String zipPath, final String filePath) {
        try {
            unZipFile(zipPath, filePath);
        } catch (Exception e) {
            OperatingApkBridge.unZipResult(0);
            Log.d(TAG, "unZip, message=" + e.getMessage());
        }
    }

    private void unZipFile(String zipPath, String filePath) throws ZipException, IOException {
        Log.d(TAG, "unZipFile");
        File zip = new File(zipPath);
        Log.d(TAG, "unZipFile, filePath=" + filePath);

        ZipFile zipFile = new ZipFile(zip);

        Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();

        ZipEntry entry = null;
        // Every file entry is copied through this one 1024-byte buffer.
        byte[] read = new byte[1024];

        while (zipEnum.hasMoreElements()) {
            entry = zipEnum.nextElement();

            if (entry.isDirectory())
            {
                Log.d(TAG, "unZipFile, ze.getName() = " + entry.getName());
                String dirstr = filePath + entry.getName();
                dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");      // 这句代码不加，则有可能创建的目录为乱码
                Log.d(TAG, "unZipFile, dirstr = " + dirstr);
                File f = new File(dirstr);
                // The check runs on the re-encoded path, which is the one actually created, and
                // the zip is closed before throwing.
                if (!isInsideDir(filePath, f)) {
                    zipFile.close();
                    throw new IOException("Zip entry outside target dir: " + entry.getName());
                }
                // mkdir creates a single level, and its false result, for example when the
                // directory already exists, is ignored.
                f.mkdir();
                continue;
            }

            Log.d(TAG, "unZipFile, filePath = " + filePath + ", ze.getName() = " + entry.getName());
            // filePath is joined to entry names by plain concatenation, so it must end with "/";
            // for example, "/x/out" plus "a.txt" gives "/x/outa.txt", which isInsideDir rejects,
            // failing the whole extraction.
            if (!isInsideDir(filePath, new File(filePath + entry.getName()))) {
                zipFile.close();
                throw new IOException("Zip entry outside target dir: " + entry.getName());
            }
            // File names are used as read, without the encoding step applied to directories;
            // getRealFileName first creates any missing parent directories.
            OutputStream os = new BufferedOutputStream(new FileOutputStream(getRealFileName(filePath, entry.getName())));
            InputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
            int readLen = 0;
            // read returns -1 at the end of the entry, and each pass writes exactly the readLen
            // bytes it read.
            while ((readLen = is.read(read, 0, 1024)) != -1) {
                os.write(read, 0, readLen);
            }
            is.close();
            os.close();
        }
        zipFile.close();
        Log.d(TAG, "unZipFile, finish");
        // Success is reported only after every entry is written and the zip is closed.
        OperatingApkBridge.unZipResult(1);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. With base "/data/out" the
     * prefix is "/data/out/": "/data/out/a" passes, "/data/out/../x" resolves to "/data/x" and
     * fails, and "/data/outer/a" fails because of the added separator.
     */
    private static boolean isInsideDir(String baseDir, File target) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    //给定根目录，返回一个相对路径所对应的实际文件名.
    private File getRealFileName(String baseDir, String absFileName) {
        // Example: baseDir "/x/" and name "a/b/c.txt" give dirs [a, b, c.txt]. The loop creates
        // "/x/a/" and then "/x/a/b/", each after its parent, and the method returns /x/a/b/c.txt.
        // A name without "/" skips the loop and is joined to baseDir directly.
        String dirs[] = absFileName.split("/");

        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                baseDir = baseDir + dirs[i] + "/";
                File dir = new File(baseDir);
                if (!dir.exists()) {
                    dir.mkdir();
                    Log.d(TAG, "getRealFileName, create dir = " + baseDir + "/" + dirs[i]);
                }
            }
            File ret = new File(baseDir, dirs[dirs.length - 1]);
            Log.d(TAG, "getRealFileName, ret = " + ret);
            return ret;
        }
        return new File(baseDir, absFileName);
    }
}
