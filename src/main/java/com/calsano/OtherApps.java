/*
 * Shows a screen with two buttons, each opening a store listing by sending an ACTION_VIEW intent
 * with a market URI. The activity is the click listener for both buttons, and onClick tells them
 * apart by comparing the clicked view with the buttons found in onCreate.
 */
package com.calsano;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class OtherApps extends Activity implements View.OnClickListener {
    private Bundle inputExtras;

    private Button tinytorchButton;
    private Button pbxnoadsButton;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.otherapps_layout);

        //ボタン
        tinytorchButton = (Button) findViewById(R.id.tinytorch_market);
        pbxnoadsButton = (Button) findViewById(R.id.pbxnoads_market);

        tinytorchButton.setOnClickListener(this);
        pbxnoadsButton.setOnClickListener(this);

        Intent intent = getIntent();
        inputExtras = intent.getExtras();
    }

    //ボタンが押されたときの処理。
    @Override
    public void onClick(View v) {
        // The comparison is by reference, so it depends on the fields that onCreate set; any other
        // view that reaches onClick does nothing.
        if(tinytorchButton == v) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.tinytorch"));
            // If no installed app handles the market scheme, startActivity throws
            // ActivityNotFoundException.
            startActivity(intent);
        }

        if(pbxnoadsButton == v) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.pencilboxnoads"));
            startActivity(intent);
        }
    }


    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public synchronized void onPause() {
        super.onPause();

    }

    @Override
    public synchronized void onResume() {
        super.onResume();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
