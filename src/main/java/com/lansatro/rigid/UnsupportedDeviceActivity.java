package com.lansatro.rigid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lansatro.director.R;
import com.lansatro.rigid.util.Analytics;

public class UnsupportedDeviceActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unsupported);
        
        Analytics.event("ui", "unsupported_screen", "unsupported_screen");
        
        Button btn = (Button)findViewById(R.id.download);
        btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Analytics.event("ui", "badge_clicked", "badge_clicked");
                Intent i = new Intent();
                // The intent has only data and no action; which activity resolves it depends on
                // the platform's handling of "market:" URIs, and with none the user is told so.
                i.setData(Uri.parse("market://details?id=com.example.otherapp"));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(UnsupportedDeviceActivity.this, "No app store found", Toast.LENGTH_LONG).show();
                }
                
            }
        });
    }
}
