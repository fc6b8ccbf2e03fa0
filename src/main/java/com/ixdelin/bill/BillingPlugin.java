/*
 * Coordinates two rewarded-ad networks for the Lua game code. initBill records which networks are
 * enabled and starts each enabled plugin, and it must run before playBill because it creates
 * appLovinMaxPlugin. playBill tries Vungle first and falls back to AppLovin. The plugins report
 * load results to setHasBill, which tells Lua whether any ad is available once both networks have
 * an answer. The Lua callback ids live in static fields and are invoked later on the GL thread.
 */
package com.ixdelin.bill;

import android.util.Log;

import com.ixdelin.common.Cocos2dxActivityUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class BillingPlugin
{
    static private String TAG="BillingPlugin";
    static private int openVungle;
    static private int openAppLovin;

    static private VunglepubPlugin vunglepubPlugin;
    static private AppLovinMaxPlugin appLovinMaxPlugin;
    /**
     * Load states for each network: 0 means no report yet, 1 means no ad or network disabled, and
     * 2 means an ad is loaded.
     */
    static private int isLoadVun;
    static private int isLoadAppLovin;

    static public void initBill(String adToken, int isOpenVun, int isOpenApp)
    {
        openVungle     = isOpenVun;
        openAppLovin   = isOpenApp;
        Log.d(TAG,"initBill, isOpenVun="+isOpenVun+", isOpenApp="+isOpenApp);
        if (openVungle==1)
        {
            vunglepubPlugin = new VunglepubPlugin();
            vunglepubPlugin.initVun(adToken);
        }
        else
        {
            // A disabled network is marked as reported without an ad, so the gate in setHasBill
            // does not wait for it.
            isLoadVun = 1;
        }
        if(openAppLovin==1)
        {
            appLovinMaxPlugin = new AppLovinMaxPlugin();
            appLovinMaxPlugin.initAppLovin(adToken);
        }
        else
        {
            isLoadAppLovin = 1;
        }


    }

    static public void playBill()
    {
        Log.d(TAG,"playBill");
        if(openVungle==1)
        {
            // Vungle takes priority; a false return means nothing was shown and control falls
            // through to AppLovin.
            if (VunglepubPlugin.playVungle())
            {
                Log.d(TAG,"vun is play bill");
                return;
            }
        }

        if(openAppLovin==1)
        {
            Log.d(TAG,"appLovin is play bill");

            // playBill returns nothing to Lua; the end of playback arrives later through
            // playBillEndCallback.
            appLovinMaxPlugin.onShowAdClicked();
        }

    }

    /**
     * netType is "vungle" or "appLoving", spelled as the plugins send it; any other string changes
     * no state but still re-runs the gate below.
     */
    public void setHasBill(String netType,int sta)
    {
        if (netType.equals("vungle"))
        {
            if (sta == 1)
            {
                isLoadVun = 2;
            } else
            {
                isLoadVun = 1;
            }
        }
        else if (netType.equals("appLoving"))
        {
            if (sta == 1)
            {
                isLoadAppLovin = 2;
            } else
            {
                isLoadAppLovin = 1;
            }
        }


        // For example, with Vungle disabled (1) and AppLovin loaded (2), Lua gets "1"; if both are
        // 1, it gets "0"; while either is still 0, nothing is sent. Every later report sends the
        // result again.
        if (isLoadVun>0&&isLoadAppLovin>0)
        {
            if (isLoadVun == 2 || isLoadAppLovin == 2)
            {
                hasBillCallback("1");
            }
            else
            {
                hasBillCallback("0");
            }
        }
    }

    static private int hasBillCallbackMethodId = -1;
    static public void setHasBillCallback(int methodId)
    {
        // The old Lua function is released before its id is overwritten, so replacing a callback
        // frees the previous one.
        if(hasBillCallbackMethodId != -1)
        {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(hasBillCallbackMethodId);
            hasBillCallbackMethodId = -1;
        }


        hasBillCallbackMethodId = methodId;
    }

    private void hasBillCallback(final String sta)
    {
        Log.d(TAG,"hasBillCallback, sta="+sta);
        if (hasBillCallbackMethodId!=-1)
        {
            // The Lua call is queued through runOnResumed and then moved onto the GL thread, where
            // the Lua bridge is invoked.
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(hasBillCallbackMethodId, sta);
                        }
                    });
                }
            });
        }

    }

    static private int playBillEndCallbackMethodId = -1;
    static public void setPlayBillEndCallback(int methodId)
    {
        if(playBillEndCallbackMethodId != -1)
        {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(playBillEndCallbackMethodId);
            playBillEndCallbackMethodId = -1;
        }

        playBillEndCallbackMethodId  = methodId;
    }

    /**
     * Static so both ad plugins can call it directly; both callers pass "1".
     */
    static public void playBillEndCallback(final String sta)
    {
        Log.d(TAG,"playBillEndCallback, sta="+sta);
        if(playBillEndCallbackMethodId != -1)
        {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(playBillEndCallbackMethodId, sta);
                        }
                    });
                }
            });
        }

    }
}
