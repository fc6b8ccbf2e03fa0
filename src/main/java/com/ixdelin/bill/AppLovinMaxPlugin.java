package com.ixdelin.bill;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.ggpoker.ixdelin.R;
import com.ixdelin.common.Cocos2dxActivityUtil;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.IxdeLinActivity;

/**
 * Wraps one AppLovin MAX rewarded ad unit. It reports ad availability to BillingPlugin under the
 * key "appLoving" and reports playback completion through playBillEndCallback.
 */
public class AppLovinMaxPlugin implements MaxRewardedAdListener
{
    private final String TAG="AppLovinMaxPlugin";

    private int retryAttempt;
    private MaxRewardedAd rewardedAd;
    public void initAppLovin(String adToken)
    {
        // The SDK is set up 100 ms later on the UI thread. The ad object is created only once the
        // SDK reports it is initialized.
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                AppLovinSdk.getInstance( IxdeLinActivity.getContext() ).setMediationProvider( "max" );
                AppLovinSdk.getInstance( IxdeLinActivity.getContext() ).setUserIdentifier( adToken );
                AppLovinSdk.initializeSdk( IxdeLinActivity.getContext(), new AppLovinSdk.SdkInitializationListener() {
                    @Override
                    public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
                    {
                        Log.d(TAG,"onSdkInitialized");
                        // AppLovin SDK is initialized, start loading ads
                        createRewardedAd();
                    }
                } );
            }
        },100);
    }


    public void createRewardedAd()
    {
        Log.d(TAG,"createRewardedAd");
        // rewardedAd is assigned only here, after SDK initialization. Every later loadAd and
        // isReady call uses this instance.
        rewardedAd = MaxRewardedAd.getInstance( IxdeLinActivity.getContext().getString(R.string.applovin_id), IxdeLinActivity.getContext() );
        rewardedAd.setListener( this );

        // Load the first ad
        rewardedAd.loadAd();
    }

    /**
     * Returns true only when an ad was ready and showAd was called. False means nothing was shown
     * and no end callback will follow.
     */
    public boolean onShowAdClicked()
    {
        Log.d(TAG,"onShowAdClicked, isReady="+rewardedAd.isReady());
        if (rewardedAd.isReady())
        {
            rewardedAd.showAd();
            return true;
        }
        return false;

    }

    //================================================== MaxRewardedAdListener ========================================================

    @Override
    public void onRewardedVideoStarted(final MaxAd ad)
    {
        Log.d(TAG,"onRewardedVideoStarted");

        // Rewarded ad video playback has begun
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd ad)
    {
        Log.d(TAG,"onRewardedVideoCompleted");
        // Rewarded ad video playback has ended
        // Completion "1" is sent when video playback completes, not from onUserRewarded.
        BillingPlugin.playBillEndCallback("1");
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward)
    {
        Log.d(TAG,"onUserRewarded");
    }

    @Override
    public void onAdLoaded(final MaxAd ad)
    {
        Log.d(TAG,"onAdLoaded");
        // A successful load resets the counter, so the next run of failures starts again at a 2 s
        // delay.
        retryAttempt = 0;
        IxdeLinActivity.getBillingPlugin().setHasBill("appLoving",1);

    }

    @Override
    public void onAdDisplayed(final MaxAd ad)
    {
        Log.d(TAG,"onAdDisplayed");
        // rewardedAd ad is displayed
    }

    @Override
    public void onAdHidden(final MaxAd ad)
    {
        Log.d(TAG,"onAdHidden");
        // rewardedAd ad is hidden pre-load the next ad
        rewardedAd.loadAd();
    }

    @Override
    public void onAdClicked(final MaxAd ad)
    {
        Log.d(TAG,"onAdClicked");
        // rewardedAd ad is clicked
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        Log.d(TAG,"onAdLoadFailed, retryAttempt="+retryAttempt);
        // After three retries each further failure reports "no ad", and loading goes on until a
        // load succeeds.
        if (retryAttempt>=3)
        {
            IxdeLinActivity.getBillingPlugin().setHasBill("appLoving",0);
        }


        retryAttempt++;
        // The delay is 2^min(6, attempt) seconds: attempt 1 gives 2000 ms, 2 gives 4000 ms, 3
        // gives 8000 ms, and from attempt 6 on every retry waits 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );
        Log.d(TAG,"onAdLoadFailed, delayMillis="+delayMillis);
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run()
            {
                rewardedAd.loadAd();
            }
        },delayMillis);
        // rewardedAd ad failed to load, retry with exponentially growing delays
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
    {
        Log.d(TAG,"onAdDisplayFailed");
        // rewardedAd ad failed to display, load the next ad
        rewardedAd.loadAd();
    }
}
