/*
 * Drives a single Vungle rewarded placement. initVun schedules Vungle.init on the UI thread after
 * 50 ms; on success it sets the user token and loads the placement. Load results go to
 * BillingPlugin.setHasBill as "vungle" with 1 or 0. The static playVungle, called by
 * BillingPlugin.playBill, plays only when the SDK is initialized and the placement is playable,
 * and it returns whether playback started. When playback ends, "1" is forwarded to Lua through
 * BillingPlugin.playBillEndCallback.
 */
package com.ixdelin.bill;

import android.util.Log;

import com.ggpoker.ixdelin.R;
import com.ixdelin.common.Cocos2dxActivityUtil;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import org.cocos2dx.lua.IxdeLinActivity;

public class VunglepubPlugin
{
    static private String TAG="VunglepubPlugin";
    /**
     * Loading, the canPlayAd check and playing all use this one id, so they all refer to the same
     * placement.
     */
    static private String rewardedVideo  = "IXDELIN_REWARD-7021276";
    public void initVun(String adToken)
    {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run()
            {
                Vungle.init(IxdeLinActivity.getContext().getString(R.string.vungle_app_id),IxdeLinActivity.getContext().getApplicationContext(), new InitCallback() {
                    @Override
                    public void onSuccess()
                    {
                        Log.d(TAG,"onSuccess");
                        // The token is set before loadVungle, so it is already in place when the
                        // first ad is requested.
                        Vungle.setIncentivizedFields(adToken,"", "", "", "");
                        loadVungle();
                    }

                    @Override
                    public void onError(VungleException msg)
                    {
                        // An init failure is only logged and setHasBill is never called, so
                        // Vungle's state stays 0 and BillingPlugin sends no hasBill result to Lua.
                        Log.d(TAG,"onError, msg="+msg.getLocalizedMessage());
                    }

                    @Override
                    public void onAutoCacheAdAvailable(String placementId)
                    {
                        Log.d(TAG,"onAutoCacheAdAvailable");
                    }
                });
            }
        },50);
    }

    public void loadVungle()
    {
        // Before init this does nothing and reports nothing.
        if (Vungle.isInitialized())
        {

            Vungle.loadAd(rewardedVideo, vungleLoadAdCallback);
        }
    }


    static public boolean playVungle()
    {
        Log.d(TAG,"playVungle");
        if (Vungle.isInitialized())
        {
            Log.d(TAG,"playVungle, init is ok");
            // canPlayAd gates playback on the placement actually being loaded, so playAd is not
            // called without an ad.
            if (Vungle.canPlayAd(rewardedVideo))
            {
                Log.d(TAG,"playVungle, rewardedVideo is can played");
                AdConfig adConfig = getAdConfig();
                Vungle.playAd(rewardedVideo, adConfig, vunglePlayAdCallback);
                return true;
            }
        }
        // Returning false lets BillingPlugin.playBill fall back to AppLovin.
        return false;
    }

    static private LoadAdCallback vungleLoadAdCallback = new LoadAdCallback()
    {
        // Load Ad Lifecycle Callbacks
        @Override
        public void onAdLoad(String id)
        {
            Log.d(TAG,"LoadAdCallback, onAdLoad, placementId="+id);
            // Reporting 1 moves Vungle to state 2 (ad loaded) in BillingPlugin.
            IxdeLinActivity.getBillingPlugin().setHasBill("vungle",1);
        }

        @Override
        public void onError(String id, VungleException e)
        {
            Log.d(TAG,"LoadAdCallback, onError, placementId="+id+", msg="+e.getLocalizedMessage());
            // Reporting 0 moves Vungle to state 1 (no ad), which still counts as an answer for the
            // hasBill gate.
            IxdeLinActivity.getBillingPlugin().setHasBill("vungle",0);
        }
    };

    static private PlayAdCallback vunglePlayAdCallback = new PlayAdCallback()
    {
        @Override
        public void creativeId(String creativeId)
        {
            Log.d(TAG,"PlayAdCallback, creativeId");
        }

        // Ad Lifecycle Callbacks
        @Override
        public void onAdStart(String id)
        {
            Log.d(TAG,"PlayAdCallback, onAdStart");
        }

        @Override
        public void onAdEnd(String id, boolean completed, boolean isCTAClicked)
        {
            // This overload only logs, including the completed flag; the Lua end notification is
            // sent from the one-argument onAdEnd below.
            Log.d(TAG,"PlayAdCallback, onAdEnd, 3, completed="+completed);
        }

        @Override
        public void onAdEnd(String id)
        {
            Log.d(TAG,"PlayAdCallback, onAdEnd");
            // The one-argument onAdEnd has no completion flag, so "1" is sent regardless of
            // whether the ad was watched to the end.
            BillingPlugin.playBillEndCallback("1");
        }

        @Override
        public void onAdClick(String id)
        {
            Log.d(TAG,"PlayAdCallback, onAdClick");
        }

        @Override
        public void onAdRewarded(String id)
        {
            Log.d(TAG,"PlayAdCallback, onAdRewarded");
        }

        @Override
        public void onAdLeftApplication(String id)
        {
            Log.d(TAG,"PlayAdCallback, onAdLeftApplication");
        }

        @Override
        public void onError(String id, VungleException exception)
        {
            // A playback error is only logged, and no end notification reaches Lua from this path.
            Log.d(TAG,"PlayAdCallback, onError");
        }

        @Override
        public void onAdViewed(String id)
        {
            Log.d(TAG,"PlayAdCallback, onAdViewed");
        }
    };
    /**
     * Each play gets a new config with the ad muted.
     */
    static private AdConfig getAdConfig() {
        AdConfig config = new AdConfig();
        config.setAdOrientation(2);
        config.setMuted(true);
        return config;
    }
}
