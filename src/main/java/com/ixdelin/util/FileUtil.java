/*
 * Handles common file chores on external storage: finding its root path, hashing a file to an MD5
 * hex string, reading a text file into one string, creating files and directories, copying an
 * input stream into a new file, and deleting files or whole directory trees. Most methods build a
 * File from the path they are given and report failure through a null, false or empty return value
 * after logging. createSDFile instead throws IOException, which write2SDFromInput catches. Only
 * SDPath is instance state, and deleteDir is static so it can recurse without an instance.
 */
package com.ixdelin.util;

import android.os.Environment;
import android.util.Log;

import org.apache.commons.codec.binary.Hex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Cached root path with a trailing slash. It stays null until getSDPath runs while external
     * storage is mounted, and it keeps its last value if storage is later unmounted.
     */
    private String SDPath;

    /**
     * 获取SD卡的根目录
     */
    public String getSDPath(){
        // When storage is not mounted the field is left untouched, so the result is null on a
        // first call and the previously cached path otherwise.
        if(isHasUserableSDCard()) {
            SDPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }
        return SDPath;
    }

    /**
     * @return SD卡是否可用
     */
    private boolean isHasUserableSDCard() {
        String state = Environment.getExternalStorageState();
        // Only the mounted state counts as usable; read-only mounts and every other state return
        // false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 取得文件的Md5
     */
    public String getFileMD5(File file) {
        if(file == null) {
            Log.d(TAG, "getFileMD5, file is null");
            return null;
        }
        // Directories and paths that do not exist both fail isFile, so they yield null without
        // logging.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Feeds the digest in chunks of at most 1024 bytes so a large file never has to fit in
            // memory. len is the count actually read, which can be smaller on the last chunk.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            Log.d(TAG, "getFileMD5 is error, errorMsg is " + e.getMessage());
            return null;
        }
        // The 16-byte digest becomes 32 lowercase hex characters.
        return new String(Hex.encodeHex(digest.digest()));
    }

    /**
     * 将文件转换成字符串
     */
    public String getFile2Str(File file) {
        // Null, non-file and failed reads all give an empty string rather than null.
        String result = "";
        if(file == null) {
            return result;
        }
        if (!file.isFile()) {
            return result;
        }
        try {
            InputStream instream = new FileInputStream(file);
            // No charset is given, so bytes are decoded with the platform default.
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line = "";
            StringBuilder total = new StringBuilder();
            // readLine drops each line terminator and a newline is appended after every line. CRLF
            // files therefore come back with plain newlines, and a non-empty file's result always
            // ends with a newline.
            while ((line = buffreader.readLine()) != null) {
                total.append(line).append("\n");
            }
            result = total.toString();
            instream.close();
        } catch (IOException e) {
            Log.d(TAG, "getFile2Str is error, errorMsg is " + e.getMessage());
        }
        return result;
    }

    /**
     * 在SD卡上创建文件
     *
     * @throws IOException
     */
    public File createSDFile(String fileName) throws IOException {
        // The name is used as given, relative or absolute; nothing here prefixes the storage root.
        File file = new File(fileName);
        // createNewFile returns false when the file already exists, and that result is ignored. An
        // existing file is returned as is, and only I/O errors throw.
        file.createNewFile();
        return file;
    }


    /**
     * 在SD 卡上创建目录
     */
    public File createSDDir(String dirName) {
        File dir = new File(dirName);
        // mkdirs also creates any missing parents. Its boolean result is ignored, so the returned
        // File may name a directory that was not created.
        dir.mkdirs();
        return dir;
    }

    /**
     * 判断文件是否存在
     */
    public boolean isFileExist(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * 将一个inputstream里面的数据写入到SD卡中
     */
    public File write2SDFromInput(String filePath,String fileName,InputStream input) {
        File file = null;
        OutputStream output = null;
        try {
            createSDDir(filePath);
            // filePath and fileName are joined without a separator, so filePath must end with a
            // slash, as getSDPath's result does.
            file = createSDFile(filePath + fileName);
            output = new FileOutputStream(file);
            // Copies one byte per read call until -1 marks the end of the stream. The input stream
            // is not closed here, so the caller keeps ownership of it.
            int temp = input.read();
            while (temp != -1) {
                output.write(temp);
                temp = input.read();
            }
            output.flush();
        } catch (Exception e) {
            Log.d(TAG, "write2SDFromInputis error, errorMsg is " + e.getMessage());
            // A failure in directory creation, file creation or copying makes the method return
            // null, even if a partly written file is left on disk.
            file = null;
        } finally {
            try {
                output.close();
            } catch (Exception e) {
                Log.d(TAG, "next write2SDFromInputis error, errorMsg is " + e.getMessage());
            }
        }
        return file;
    }

    /**
     * 删除文件
     */
    public boolean deleteFile(String fileName) {
        boolean flag = false;
        File file = new File(fileName);
        // Only regular files are deleted; a directory path returns false and is left alone.
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * 删除文件或目录
     */
    public static boolean deleteDir(File dir) {
        try {
            // Children are deleted depth-first, and the first failure stops the walk, leaving the
            // remaining entries in place.
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i=0; i<children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
            // Runs for plain files as well, and for a directory only after all its children are
            // gone, since delete refuses a non-empty directory.
            return dir.delete();
        } catch (Exception e) {
            Log.d(TAG, "deleteDir error, errogMsg is " + e.getMessage());
            return false;
        }
    }
}
