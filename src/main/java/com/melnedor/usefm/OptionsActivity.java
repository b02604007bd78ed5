/*
 * Settings screen that writes two boolean flags to the UseFMPreferences file as soon as a checkbox
 * changes, and links to the other screens through the header views. MainActivity reads
 * keep_screen_on from the same file each time it resumes.
 */
package com.melnedor.usefm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class OptionsActivity extends Activity {
	private SharedPreferences prefs;
    /**
     * MainActivity opens its preferences through this constant, so both screens always read and
     * write the same file.
     */
    public static final String PREFS_NAME = "UseFMPreferences";

	private void setupMenuClick(int id, final Class<?> targetActivity) {
		View view = findViewById(id);
		if (view != null) {
        	view.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
                	Intent intent = new Intent(OptionsActivity.this, targetActivity);
                	startActivity(intent);
                	overridePendingTransition(0, 0);
            	}
        	});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_options);
    
        if (getActionBar() != null) {
		   try {
              getActionBar().setLogo(R.drawable.cog_icon);
              getActionBar().setDisplayUseLogoEnabled(true);
              getActionBar().setDisplayShowHomeEnabled(true);
              getActionBar().setTitle("SETTINGS");
		   } catch (Exception e) {
              android.util.Log.e("ActionBar_Error", "Failed to setup ActionBar icon: " + e.getMessage());
		   }
		}
    
    	setupMenuClick(R.id.headerCredits, CreditsActivity.class);
		setupMenuClick(R.id.headerCredits2, CreditsActivity.class);
    	setupMenuClick(R.id.headerSchedule, SchActivity.class);
    	setupMenuClick(R.id.headerSchedule2, SchActivity.class);
    	// The Stream header returns to the player screen; this screen has no link to itself.
    	setupMenuClick(R.id.headerStream, MainActivity.class);
    	setupMenuClick(R.id.headerStream2, MainActivity.class);
    	setupMenuClick(R.id.headerRequest, RequestActivity.class);
		setupMenuClick(R.id.headerRequest2, RequestActivity.class);

    	prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		CheckBox checkAutoReconnect = findViewById(R.id.checkAutoReconnect);
    	CheckBox checkKeepScreenOn = findViewById(R.id.checkKeepScreenOn);

    	// The defaults are auto_reconnect true and keep_screen_on false; the false matches the
    	// default MainActivity uses when it reads keep_screen_on.
    	checkAutoReconnect.setChecked(prefs.getBoolean("auto_reconnect", true));
    	checkKeepScreenOn.setChecked(prefs.getBoolean("keep_screen_on", false));

    	// The listeners are attached after setChecked, so loading the saved values does not
    	// trigger a write.
    	checkAutoReconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// commit() writes synchronously, so the value is on disk before the listener
            	// returns.
            	prefs.edit().putBoolean("auto_reconnect", isChecked).commit();
        	}
    	});

    	checkKeepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	prefs.edit().putBoolean("keep_screen_on", isChecked).commit();
        	}
    	});
	}
}
