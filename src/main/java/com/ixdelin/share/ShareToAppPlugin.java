/*
 * Connects the Lua side of a Cocos2d-x game to Android sharing, app launching and file copying.
 * Two static fields hold the latest share info and the registered Lua callback handle.
 * setShareInfo and setInfoByIntent can come in either order, and the info reaches Lua on the GL
 * thread once both are set. The share methods build ACTION_SEND intents, either sent to a named
 * package that isCheckHasApp has confirmed or routed through a chooser, and on Android N and later
 * they wrap image file paths as FileProvider content URIs.
 */
package com.ixdelin.share;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.ixdelin.common.Cocos2dxActivityUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.IxdeLinActivity;

public class ShareToAppPlugin 
{
    private static final String TAG = "ShareToAppPlugin";

    /**
     * Static, so every instance shares it. Nothing clears it after delivery, so each later
     * listener that registers gets the same info again.
     */
    private static String shareInfo;
    /**
     * -1 means no listener is registered. Any other value is a Lua function handle from
     * Cocos2dxLuaJavaBridge, which must be released before it is replaced.
     */
    private static int infoByIntentCallback = -1;

    /**
     * Stores the info even when no listener exists yet, so a later setInfoByIntent call can still
     * deliver it.
     */
    public void setShareInfo(String info)
    {
        shareInfo = info;
        callGetInfoByIntent(info);
    }

    /**
     * Replaces the listener and releases the previous Lua handle first. For example, with 5
     * registered, a call with 7 releases 5, stores 7 and at once passes any stored info to 7.
     */
    public static void setInfoByIntent(int listener)
    {
        Log.d(TAG, "setInfoByIntent" + listener);
        // have a listerner。 a listener will be covered to next listener
        if (infoByIntentCallback != -1)
        {
            Log.d(TAG, "release lua function" + infoByIntentCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(infoByIntentCallback);

            infoByIntentCallback = -1;
        }
        infoByIntentCallback = listener;
        callGetInfoByIntent(shareInfo);
    }

    /**
     * Does nothing unless a listener and stored info both exist. The info then waits for the other
     * of setShareInfo or setInfoByIntent to trigger delivery.
     */
    private static void callGetInfoByIntent(final String info) {
        if (infoByIntentCallback == -1) {
            Log.d(TAG, "callGetInfoByIntent infoByIntentCallback:" + infoByIntentCallback);
            return;
        }
        if (shareInfo == null) {
            Log.d(TAG, "callGetInfoByIntent shareInfo:" + shareInfo);
            return;
        }

        Log.d(TAG, "callGetInfoByIntent, shareInfo:" + shareInfo);

        // With no activity context this delivery is skipped. The stored info stays and is tried
        // again on the next setShareInfo or setInfoByIntent call.
        if (IxdeLinActivity.getContext() == null)
        {
            return;
        }

        // 2.call the function saved whe lua set listerner to cocos thread 
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                
                // Lua callbacks run on the GL thread, queued only once the activity is resumed and
                // then delayed 50 ms. infoByIntentCallback is read when this runs, not when it is
                // queued, so a listener set in between receives the info.
                Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                    public void run() {
                        Log.d(TAG, "delay, call lua function infoByIntentCallback" + infoByIntentCallback + " ,info:" + info);
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(infoByIntentCallback, info);
                    }
                }, 50);  // delay 50ms
                
            }
        });


    }

    public void shareToFacebookInfo(String param) {
        String fbUrl ;
        try{
            int versionCode = IxdeLinActivity.getContext().getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
            Log.d(TAG, "versionCode=" + versionCode);
            if (versionCode >= 3002850) {
                fbUrl  = "fb://facewebmodal/f?href=https://www.facebook.com/" + param;
            } else {
                fbUrl  = "fb://page/" + param;
            }
        }catch (PackageManager.NameNotFoundException e){
            Log.d(TAG, "error message:" + e.getMessage());
            fbUrl = "https://www.facebook.com/" + param;
        }

        Log.d(TAG, "fbUrl=" + fbUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(fbUrl));
        // This is outside any try, so an exception from startActivity reaches the caller.
        IxdeLinActivity.getContext().startActivity(intent);
    }

    /**
     * Queries activities that accept a text/plain ACTION_SEND. MATCH_ALL is used on M and later so
     * that matches are not limited to default activities. It returns the package of the first
     * match whose lowercased package or activity class name contains pkgName, or null if none
     * does. pkgName itself is not lowercased, so "whatsapp" matches "com.whatsapp" but "WhatsApp"
     * does not.
     */
    private String getFullPackageName(String pkgName){
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        List<ResolveInfo> resInfo;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Log.d(TAG, "getFullPackageName SDK");
            resInfo = IxdeLinActivity.getContext().getPackageManager().queryIntentActivities(share,PackageManager.MATCH_ALL);
        }else{
            Log.d(TAG, "getFullPackageName other");
            resInfo = IxdeLinActivity.getContext().getPackageManager().queryIntentActivities(share,0);
        }

        Log.d(TAG, "getFullPackageName = " + pkgName + ", resInfo:" + resInfo.isEmpty());
        if(!resInfo.isEmpty()) {
            for(ResolveInfo info : resInfo) {
                Log.d(TAG, "getFullPackageName, info:" + info.activityInfo.packageName);
                if (!info.activityInfo.packageName.toLowerCase().contains(pkgName) && !info.activityInfo.name.toLowerCase().contains(pkgName)){
                    continue;
                }
                return info.activityInfo.packageName ;
            }
        }
        return null;
    }

    /**
     * If the package is missing, it falls back to the text chooser instead of failing. The text
     * goes in both EXTRA_TEXT and a custom "info" extra. Any failure from startActivity is caught
     * and only printed.
     */
    public void shareToSpecificInfo(String packName, String info) {
        if (!isCheckHasApp(packName)) {
            Log.d(TAG, "shareToSpecificInfo, 1 not has this app, packname=" + packName);
            shareToOtherInfo(info);
            return;
        } else {
            Log.d(TAG, "shareToSpecificInfo, packName=" + packName + ", info=" + info);
        }

        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setPackage(packName);
            share.putExtra(Intent.EXTRA_TEXT, info);
            share.putExtra("info", info);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("text/plain");

            IxdeLinActivity.getContext().startActivity(share);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the text variant, a missing package simply returns with no chooser fallback.
     */
    public void shareToSpecificImg(String packName, String uriImg) {
        if (!isCheckHasApp(packName)) {
            Log.d(TAG, "shareToSpecificImg, 1 not has this app, packname=" + packName);
            return;
        } else {
            Log.d(TAG, "shareToSpecificImg, packName=" + packName + ", message=" + uriImg);
        }

        try {
            // uriImg is a filesystem path, not a URI string.
            File imgFile = new File(uriImg);   
            Log.d(TAG, "imgFile:" + imgFile.toString());

            Uri imgUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // getUriForFile throws IllegalArgumentException for a file outside the provider's
                // configured paths. The catch below absorbs it, so nothing is shared.
                imgUri = FileProvider.getUriForFile(IxdeLinActivity.getContext(), "com.ggpoker.ixdelin.fileprovider", imgFile);
            } else {
                imgUri = Uri.fromFile(imgFile);
            }
            Log.d(TAG, "imgFile:" + imgUri.toString());
        
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setPackage(packName);
            share.putExtra(Intent.EXTRA_STREAM, imgUri);
            // The read grant lets the target app open the content URI it receives.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("image/*");

            IxdeLinActivity.getContext().startActivity(share);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void shareToSpecificApp(String packName, String uriImg, String message)
    {
        if (!isCheckHasApp(packName)) {
            Log.d(TAG, "shareToSpecificApp, 1 not has this app, packname=" + packName);
            return;
        } else {
            Log.d(TAG, "shareToSpecificApp, packName=" + packName + ", message=" + uriImg + ", info=" + message);
        }

        try {
            File imgFile = new File(uriImg);   
            Log.d(TAG, "imgFile:" + imgFile.toString());

            Uri imgUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imgUri = FileProvider.getUriForFile(IxdeLinActivity.getContext(), "com.ggpoker.ixdelin.fileprovider", imgFile);
            } else {
                imgUri = Uri.fromFile(imgFile);
            }
            Log.d(TAG, "imgFile:" + imgUri.toString());

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setPackage(packName);
            share.putExtra(Intent.EXTRA_TEXT, message);
            share.putExtra(Intent.EXTRA_STREAM, imgUri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("image/*"); 

            IxdeLinActivity.getContext().startActivity(share);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends through the system chooser titled "shared" rather than to a fixed package.
     * FLAG_ACTIVITY_NEW_TASK is set on the inner share intent.
     */
    public void shareToOtherInfo(String info) {
        try {
            Log.d(TAG, "shareToOtherApp, info=" + info);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, info);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.setType("text/plain");
            
            IxdeLinActivity.getContext().startActivity(Intent.createChooser(share, "shared"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooser form of shareToSpecificImg, using the same path-to-URI conversion but with no
     * read-grant flag.
     */
    public void shareToOtherImg(String uriImg) {
        try {
            File imgFile = new File(uriImg);   
            Log.d(TAG, "imgFile:" + imgFile.toString());

            Uri imgUri ;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imgUri = FileProvider.getUriForFile(IxdeLinActivity.getContext(), "com.ggpoker.ixdelin.fileprovider", imgFile);
            } else {
                imgUri = Uri.fromFile(imgFile);
            }

            Log.d(TAG, "shareToOtherImg, imgFile:" + imgUri.toString());
        
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, imgUri);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.setType("image/*"); 
            
            IxdeLinActivity.getContext().startActivity(Intent.createChooser(share, "shared"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooser form of shareToSpecificApp, sending the image and the text caption together.
     */
    public void shareToOtherApp(String uriImg, String message) {
        try {
            File imgFile = new File(uriImg);   
            Uri imgUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imgUri = FileProvider.getUriForFile(IxdeLinActivity.getContext(), "com.ggpoker.ixdelin.fileprovider", imgFile);
            } else {
            imgUri = Uri.fromFile(imgFile);
            }

            Log.d(TAG, "shareToOtherApp, imgFile:" + imgUri.toString());

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, message); 
            share.putExtra(Intent.EXTRA_STREAM, imgUri);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.setType("image/*");

            IxdeLinActivity.getContext().startActivity(Intent.createChooser(share, "shared"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // packname kiem tra xem app ton tai hay khong
    private boolean isCheckHasApp(String packName) {
        // A null or empty name returns false without querying the package manager.
        if (TextUtils.isEmpty(packName)) {
            Log.d(TAG, "isCheckHasApp, pakcname is nill");
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // yields false.
            IxdeLinActivity.getContext().getPackageManager().getPackageInfo(packName, 0);
            Log.d(TAG, "isCheckHasApp is Ok");

            return true;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the bundled raw resource share_scopa to filePath/fileName, where share methods can
     * then reference it by path.
     */
    public void copyShareScopa(String fileName, String filePath) {  
        Log.d(TAG, "copySharesCOPA");
        copyFilesFromRaw(com.ggpoker.ixdelin.R.raw.share_scopa, fileName, filePath);
    }

	/**
	 * Creates the whole directory chain if it is missing, then writes to filePath joined with
	 * fileName. For example, "/data/x" and "a.png" give "/data/x/a.png".
	 */
	public void copyFilesFromRaw(int srcId, String fileName, String filePath) {
		InputStream inputReader = IxdeLinActivity.getContext().getResources().openRawResource(srcId);
		File file = new File(filePath);

        if (!file.exists()) {// 判断文件夹是否存在
            file.mkdirs();// 创建多极目录
        }

		String tempPath = filePath + File.separator + fileName;
		readInputStream(tempPath, inputReader);
	}

	/**
	 * Writes only when the target file does not yet exist, so an existing copy is kept and never
	 * overwritten. The buffer is sized from available(), and reads repeat until read returns -1.
	 */
	public void readInputStream(String path, InputStream inputStream) {
		File file = new File(path);
		FileOutputStream fos;
		try 
		{
			if (!file.exists()) 
			{
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[inputStream.available()];
				int lenght = 0;
				while ((lenght = inputStream.read(buffer)) != -1) 
				{
					fos.write(buffer, 0, lenght);
				}
				fos.flush();
				fos.close();
				inputStream.close();
				Log.d(TAG, "readInputStream success");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Deleting the partly written file on an I/O error keeps the exists check from
			// preserving a truncated copy, so the next call writes it again.
			file.delete();
		}
	}

    /**
     * Parses key as a URI and opens it with ACTION_VIEW. A parse failure or a missing handler is
     * caught and only printed.
     */
    public void openRawWebView(String key) {
        try {
            Uri uri = Uri.parse(key);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            IxdeLinActivity.getContext().startActivity(intent);
            
            Log.d(TAG, "openRawWebView is Ok");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
