/*
 * Shows an empty ImageView that closes the activity when tapped, and on creation asks the Appnext
 * SDK to show its bubble and cache an ad, logging whether an ad loaded or none are available. The
 * static show method starts the activity from any Context.
 */
package ru.prinoto.stickman.editor2.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.NoAdsInterface;
import com.appnext.appnextsdk.OnAdLoadInterface;

public class AppnextAd extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView stub = new ImageView(this);
        stub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppnextAd.this.finish();
			}
		});
        setContentView(stub);
        doShowFullscreen(this);
    }

    public static void show(Context ctx) {
    	Intent i = new Intent(ctx, AppnextAd.class);
    	ctx.startActivity(i);
    }
  
    private void doShowFullscreen(Activity host) {
        Appnext module = new Appnext(host);
        module.setAppID("YOUR_APPNEXT_APP_ID");
        module.showBubble();
        module.setAdLoadInterface(new OnAdLoadInterface() {
			@Override
			public void adLoaded() {
				Log.v("mModule", "on ad load");
			}
		});
        module.setNoAdsInterface(new NoAdsInterface() {
            @Override
            public void noAds() {
                Log.v("mModule", "no ads");
            }
        });

        // Both listeners are set before caching starts, so they are in place for the load result.
        module.cacheAd();
     }
}
