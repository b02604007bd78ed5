/*
 * Shows the schedule screen, brands its action bar with a logo and title, and wires each header
 * item so that a tap opens the matching screen. onCreate has to set the content view before
 * calling setupMenuClick, because the view lookups search that layout. Each header entry has a
 * second twin id, and both lead to the same target.
 */
package com.melnedor.usefm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class SchActivity extends Activity {

    /**
     * Ids missing from the current layout are skipped without error, so a layout variant without
     * some header items still loads.
     */
    private void setupMenuClick(int id, final Class<?> targetActivity) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SchActivity.this, targetActivity);
                    startActivity(intent);
                    // Passing zero for both animation resources turns off the enter and exit
                    // transitions, so the screen switches instantly.
                    overridePendingTransition(0, 0);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        if (getActionBar() != null) {
            // Any failure in the action bar setup is logged and ignored, so the screen still
            // opens.
            try {
                getActionBar().setLogo(R.drawable.mic_icon);
                getActionBar().setDisplayUseLogoEnabled(true);
                getActionBar().setDisplayShowHomeEnabled(true);
                getActionBar().setTitle("SCHEDULE");
            } catch (Exception e) {
                Log.e("ActionBar_Error", "Failed to setup ActionBar icon: " + e.getMessage());
            }
        }

        // Setup pro všechny navigační položky
        setupMenuClick(R.id.headerCredits, CreditsActivity.class);
        setupMenuClick(R.id.headerCredits2, CreditsActivity.class);
        setupMenuClick(R.id.headerStream, MainActivity.class);
        setupMenuClick(R.id.headerStream2, MainActivity.class);
        setupMenuClick(R.id.headerStream, MainActivity.class);
        setupMenuClick(R.id.headerStream2, MainActivity.class);
        setupMenuClick(R.id.headerRequest, RequestActivity.class);
        setupMenuClick(R.id.headerRequest2, RequestActivity.class);
        setupMenuClick(R.id.headerOptions, OptionsActivity.class);
        setupMenuClick(R.id.headerOptions2, OptionsActivity.class);
    }
}
