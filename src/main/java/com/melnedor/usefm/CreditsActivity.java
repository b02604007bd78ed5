/*
 * Shows the credits screen, makes its header views open the other screens, and turns taps on one
 * image into a sequence of short toasts. onCreate sets the layout first, then styles the action
 * bar, then attaches click listeners. Each listener is attached only to a view that the layout
 * actually contains.
 */
package com.melnedor.usefm;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class CreditsActivity extends Activity {

   
    /**
     * Looks up the view by id and, if it is found, starts the target activity on every tap. An id
     * missing from the layout is skipped without error, so a layout can leave out either header
     * variant.
     */
    private void setupMenuClick(int viewId, final Class<?> targetActivity) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CreditsActivity.this, targetActivity);
                    startActivity(intent);
                    // Passing 0 for both the enter and exit animation turns the transition off, so
                    // moving between screens happens instantly.
                    overridePendingTransition(0, 0); 
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        
        // getActionBar returns null when the theme has no action bar, so the styling is skipped
        // then. Any exception during styling is logged, and onCreate goes on to wire the menu.
        if (getActionBar() != null) {
            try {
                getActionBar().setLogo(R.drawable.inf_icon); 
                getActionBar().setDisplayUseLogoEnabled(true);
                getActionBar().setDisplayShowHomeEnabled(true);
                getActionBar().setTitle("INFORMATION");
            } catch (Exception e) {
                Log.e("ActionBar_Error", "Failed to setup ActionBar icon: " + e.getMessage());
            }
        }
        
        // Each destination has two header ids, and both are wired to the same activity.
        setupMenuClick(R.id.headerStream, MainActivity.class);
        setupMenuClick(R.id.headerStream2, MainActivity.class);
        setupMenuClick(R.id.headerSchedule, SchActivity.class);
        setupMenuClick(R.id.headerSchedule2, SchActivity.class);
        setupMenuClick(R.id.headerOptions, OptionsActivity.class);
        setupMenuClick(R.id.headerOptions2, OptionsActivity.class);
        setupMenuClick(R.id.headerRequest, RequestActivity.class);
        setupMenuClick(R.id.headerRequest2, RequestActivity.class);



        // A one-element array lets the anonymous listener change the count, because a captured
        // local must be effectively final.
        final int[] eggClickCount = {0};
        View eggImageView = findViewById(R.id.easter_egg_image);

        if (eggImageView != null) {
            eggImageView.setOnClickListener(new View.OnClickListener() {
                private MediaPlayer mp;

                @Override
                public void onClick(View v) {
                    eggClickCount[0]++;
                    String[] messages = {"ngh... stop clicking..", "that was my abdomen :(", "ow","im gonna punch you", "um"};

                    // The count is 1-based, so the first tap shows messages[0] and the fifth shows
                    // messages[4]. The guard keeps the index inside the array.
                    if (eggClickCount[0] <= messages.length) {
                        Toast.makeText(v.getContext(), messages[eggClickCount[0] - 1], Toast.LENGTH_SHORT).show();
                    }

                    // On the fifth tap the last message shows and the count goes back to 0, so the
                    // next tap starts over at the first message.
                    if (eggClickCount[0] == 5) {
                        if (mp != null) {
                            mp.release();
                        }
                        eggClickCount[0] = 0;
                    }
                }
            });
        }
    }
}
