/*
 * Connects the AppsFlyer library to Lua scripts running under Cocos2d-x, keeping attribution data
 * and a Lua callback handle in static fields that every call shares. Attribution values arrive
 * through setAppFlyerData and the Lua function handle arrives through setAppFlyerCall. Each of
 * these calls tries callAppFlyerResult, so the JSON message is delivered by whichever of the two
 * comes last, provided the status is non-empty. Every message to Lua is wrapped first in
 * Cocos2dxActivityUtil.runOnResumed and then in runOnGLThread, and the Lua function is invoked
 * inside the inner runnable. Other methods log events, build invite links, keep a uid/pid pair for
 * Lua to read back and store booleans in SharedPreferences.
 */
package com.ixdelin.aflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.CreateOneLinkHttpTask;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.ixdelin.common.Cocos2dxActivityUtil;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.IxdeLinActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFlyersPlugin {

    private static final String TAG = AppFlyersPlugin.class.getSimpleName();

    private static String af_agency = "";
    /**
     * af_pid and af_uid are set as a pair by setAFStatus and returned together by getAFStatus.
     */
    public static String af_pid = "";
    /**
     * While this is null or empty, callAppFlyerResult sends nothing, even if a callback is
     * registered.
     */
    private static String af_status = "";
    public static String af_uid = "";
    /**
     * -1 marks that no Lua function is registered; callAppFlyerResult and sendAppsFlyer return
     * early on it.
     */
    private static  int appFlyerCallbackId = -1;
    private static String media_source = "";
    public static final String STORE_NAME = "STORE_NAME";
    /**
     * Set to 1 inside getAFStatus and read by getIsAppsFlyer.
     */
    public static int isAppsFlyer = 0;

    public static void setAppFlyerCall(int call) {
        // A handle kept from an earlier call is released on the bridge before it is replaced, so
        // its Lua registry reference is freed.
        if (appFlyerCallbackId != -1){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(appFlyerCallbackId);
            appFlyerCallbackId = -1;
        }
        appFlyerCallbackId = call;
        Log.d(TAG, "setAppFlyerCall, methodId="+appFlyerCallbackId);

        // Delivers attribution data that may have arrived through setAppFlyerData before any
        // callback was registered.
        callAppFlyerResult();
    }

    //设置AF渠道
    public static void setAppFlyerData(final String status, final String media, final String agency, final String isFirstLaunch){
        af_status = status;
        media_source = media;
        af_agency = agency;
        // isFirstLaunch only affects this log line; it is compared with "true" and is not stored.
        Log.d(TAG, "setAppFlyerData, status="+status+", media="+media+", agency="+agency+", isFirst="+"true".equals(isFirstLaunch));

        callAppFlyerResult();
    }

    /**
     * Builds {af_cmd:"af_source", af_status, media_source, af_agency} and sends it to the
     * registered Lua function; nothing is sent without a callback or when the status is null or
     * empty.
     */
    private static void  callAppFlyerResult(){
        Log.d(TAG, "callAppFlyerResult, methodId="+appFlyerCallbackId+", status = "+af_status+", media = "+media_source+", af_agency="+af_agency);
        if (appFlyerCallbackId == -1) {
            return;
        }

        if(af_status!=null && !af_status.isEmpty()) {

            //处理为null 转为空""
            if(media_source == null)
                media_source = "";
            if(af_agency == null)
                af_agency = "";

            // JSONObject.put with a null value drops the key, so the null-to-empty step above
            // keeps media_source and af_agency present in every message.
            JSONObject msgJo = new JSONObject();
            try {
                msgJo.put("af_cmd", "af_source");
                msgJo.put("af_status", af_status);
                msgJo.put("media_source", media_source);
                msgJo.put("af_agency", af_agency);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The string is built now, so the values sent are the ones at this call even if the
            // fields change before the runnable runs.
            final String objStr = msgJo.toString();
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    //call function
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // appFlyerCallbackId is read when the runnable runs, so a callback
                            // registered in the meantime receives the message.
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(appFlyerCallbackId, objStr);
                        }
                    });
                }
            });
        }
    }

    //上报userId AF_UID
    public static void setAppFlyerUserId(final String uid){
        // Reads the customer user id that the AppsFlyer properties already hold under the key
        // "AppUserId".
        String appfuid = AppsFlyerProperties.getInstance().getString("AppUserId");
        Log.d(TAG,"setAppFlyerUserId, uid:" + appfuid+", id="+uid);
        // When no id is stored yet, the given uid is passed to the library; otherwise the uid
        // argument goes unused and Lua receives the af_uid command.
        if(TextUtils.isEmpty(appfuid) || "".equals(appfuid)){
            AppsFlyerLib.getInstance().setCustomerUserId(uid);
        }else{
            reportUidResult();
        }


    }

    /**
     * Sends {"af_cmd":"af_uid"}, carrying no value, to the registered Lua function by the same
     * two-step path as callAppFlyerResult.
     */
    private static void reportUidResult(){
        JSONObject msgJo = new JSONObject();
        try {
            msgJo.put("af_cmd", "af_uid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String objStr = msgJo.toString();
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                //call function
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(appFlyerCallbackId, objStr);
                    }
                });
            }
        });
    }

    //AF上报日志
    public static void reportAppFlyer(String name){
        Log.d(TAG, "reportAppFlyer, name="+name);
        // The event name doubles as the only parameter key, with value 1; for example, name
        // "level_up" logs event level_up with {level_up: 1}.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(name, 1);
        AppsFlyerLib.getInstance().logEvent(IxdeLinActivity.getContext(), name, map);
    }

    public static void reportAppFlyer(String name, float amount){
        Log.d(TAG, "reportAppFlyer, name="+name+", num="+amount);
        Map<String, Object> map = new HashMap<String, Object>();
        // Same as the one-argument form, except that the amount replaces 1 as the value and is
        // boxed into the map as a Float.
        map.put(name, amount);
        AppsFlyerLib.getInstance().logEvent(IxdeLinActivity.getContext(), name, map);
    }

    //高级推荐
    public static void createAFInviteUrl(final String channel, final String referrerUid, final int callback){
        Log.d("createAFInviteUrl" + channel + "uid:", referrerUid);
        Context context = IxdeLinActivity.getContext().getApplicationContext();
        // The generator gets the channel and the referrer uid before generateLink sends the
        // request; the listener then receives either the link or an error.
        LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(context);
        linkGenerator.setChannel(channel);
        linkGenerator.setReferrerUID(referrerUid);
        linkGenerator.generateLink(context, new CreateOneLinkHttpTask.ResponseListener() {
            @Override
            public void onResponse(String s) {
                //返回转换后的url
                Log.d("Invite Link", s);
                // The callback handle comes from the caller and is neither stored nor released
                // here, unlike appFlyerCallbackId.
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        //call function
                        Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, s);
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponseError(String s) {
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        //call function
                        Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // On error the Lua function receives the literal "failed" rather
                                // than the error text in s.
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, "failed");
                            }
                        });
                    }
                });
            }
        });
    }

    //设置AF状态
    public static void setAFStatus(final String uid, final String pid){
        Log.d("setAFStatus.uid" + uid + "pid:", pid);
        // Only stores the pair; getAFStatus reads it back.
        af_uid = uid;
        af_pid = pid;
    }

    public static int getIsAppsFlyer(){
        return isAppsFlyer;
    }

    /**
     * Sends the plain string "success", not JSON, to the same callback that receives attribution
     * messages, so that Lua function gets both forms.
     */
    public static void sendAppsFlyer(){
        if (appFlyerCallbackId == -1) {
            return;
        }
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                //call function
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(appFlyerCallbackId, "success");
                    }
                });
            }
        });
    }

    public static String getAFStatus() {
        Log.e(TAG, "getAFStatus.af_pid"+af_pid+"af_uid:"+af_uid + "isAppsFlyer:"+isAppsFlyer);
        // After any getAFStatus call, getIsAppsFlyer returns 1; the log line above shows the value
        // from before this change.
        isAppsFlyer = 1;
        JSONObject jsonObject = new JSONObject();
        try {
            // If both fields still hold their initial values, the result is
            // {"af_uid":"","af_pid":""}.
            jsonObject.put("af_uid",af_uid);
            jsonObject.put("af_pid", af_pid);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return jsonObject.toString();
    }

    public static boolean getBoolForKey(String name, boolean defaultRet){
        // Reads from the private SharedPreferences file named by STORE_NAME; defaultRet is
        // returned when the key is absent.
        SharedPreferences sharedPreferences = IxdeLinActivity.getContext().getApplicationContext().getSharedPreferences(STORE_NAME,Context.MODE_PRIVATE);
        boolean value = sharedPreferences.getBoolean(name, defaultRet);

        return value;
    }

    public static void setBoolForKey(String name, boolean value){
        SharedPreferences sharedPreferences = IxdeLinActivity.getContext().getApplicationContext().getSharedPreferences(STORE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(name, value);
        // commit writes synchronously on the calling thread, so a later getBoolForKey sees the new
        // value.
        editor.commit();
    }
}
