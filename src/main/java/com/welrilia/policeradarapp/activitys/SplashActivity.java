/*
 * Shows the splash screen and, when its next button is tapped, shows a loaded interstitial ad
 * before opening MapsActivity, or opens MapsActivity directly when no ad is ready. Both paths call
 * finish, so going back from the map does not return here.
 */
package com.welrilia.policeradarapp.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.welrilia.policeradarapp.R;

public class SplashActivity extends Activity {

    ImageButton next;
    private InterstitialAd mInterstitialAd;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //hide title bar and keep screen on
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Content is set only after the window feature request, because Android rejects that
        // request once content exists.
        setContentView(R.layout.splash_activity);

        //ad id set up
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.AdMobInterstitial));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // On the ad path, closing the ad is the only route to the map, so this listener must be in
        // place before the button can show the ad.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                Intent i = new Intent(SplashActivity.this, MapsActivity.class);
                startActivity(i);
                finish();
            }
        });

        // Next button setting
        next = findViewById(R.id.splash_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An ad that is still loading or failed to load is not waited for, and the user
                // goes straight to the map.
                if(mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }else{
                    Intent i = new Intent(SplashActivity.this, MapsActivity.class);
                    startActivity(i);
                    finish();
                }
            }
         });
    }
}
