/*
 * Shows the song-request screen and sends the filled-in form to the station. A request without a
 * name or a song title is refused with a toast and nothing is sent.
 */
package com.melnedor.usefm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Each header tap starts a new activity on top of this one without an animation, while the send
 * button posts the form from a background task and reports the outcome in a toast.
 */
public class RequestActivity extends Activity {

    /**
     * Receives the request as a url-encoded POST form.
     */
    private static final String REQUEST_URL = "http://radio.example/request";

    private EditText etSenderName;
    private EditText etEmail;
    private EditText etSongTitle;
    private EditText etDescription;

    /**
     * A header view missing from the layout is skipped; the target starts without finishing this
     * screen, and overridePendingTransition(0, 0) switches with no animation.
     */
    private void setupMenuClick(int id, final Class<?> targetActivity) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RequestActivity.this, targetActivity);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);

        // Without an action bar the setup is skipped, and any exception in it is only logged.
        if (getActionBar() != null) {
            try {
                getActionBar().setLogo(R.drawable.meg);
                getActionBar().setDisplayUseLogoEnabled(true);
                getActionBar().setDisplayShowHomeEnabled(true);
                getActionBar().setTitle("REQUEST");
            } catch (Exception e) {
                Log.e("ActionBar_Error", "Failed to setup ActionBar icon: " + e.getMessage());
            }
        }

        // Each other screen has two header views and both are wired; this screen's own headers get
        // no listener, so tapping them starts nothing.
        setupMenuClick(R.id.headerStream, MainActivity.class);
        setupMenuClick(R.id.headerStream2, MainActivity.class);
        setupMenuClick(R.id.headerSchedule, SchActivity.class);
        setupMenuClick(R.id.headerSchedule2, SchActivity.class);
        setupMenuClick(R.id.headerOptions, OptionsActivity.class);
        setupMenuClick(R.id.headerOptions2, OptionsActivity.class);
        setupMenuClick(R.id.headerCredits, CreditsActivity.class);
        setupMenuClick(R.id.headerCredits2, CreditsActivity.class);

        etSenderName = findViewById(R.id.etSenderName);
        etEmail = findViewById(R.id.etEmail);
        etSongTitle = findViewById(R.id.etSongTitle);
        etDescription = findViewById(R.id.etDescription);

        findViewById(R.id.btnSendRequest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a name or title of only spaces counts as empty; email and
                // description may be empty.
                String name = etSenderName.getText().toString().trim();
                String song = etSongTitle.getText().toString().trim();
                if (name.isEmpty() || song.isEmpty()) {
                    Toast.makeText(RequestActivity.this, "Please enter your name and a song title.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The order name, email, song, description must match params[0] to params[3] in
                // doInBackground.
                new SendRequestTask().execute(name, etEmail.getText().toString().trim(), song,
                        etDescription.getText().toString().trim());
            }
        });
    }

    private class SendRequestTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                // Each value is encoded on its own so that &, = and % in the text cannot split
                // fields: "For Bob & Eve = 100%" becomes For+Bob+%26+Eve+%3D+100%25.
                String form = "name=" + URLEncoder.encode(params[0], "UTF-8")
                        + "&email=" + URLEncoder.encode(params[1], "UTF-8")
                        + "&song=" + URLEncoder.encode(params[2], "UTF-8")
                        + "&description=" + URLEncoder.encode(params[3], "UTF-8");
                connection = (HttpURLConnection) new URL(REQUEST_URL).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                // Output must be enabled before getOutputStream is called for the body.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
                // Waits for the reply; any 2xx code counts as sent, every other code as failed.
                int code = connection.getResponseCode();
                return code >= 200 && code < 300;
            } catch (Exception e) {
                Log.e("Request_Error", "Failed to send request: " + e.getMessage());
                return false;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // The form is emptied only on success, so after a failure the user can press send
            // again with the text kept.
            if (sent) {
                Toast.makeText(RequestActivity.this, "Your request was sent.", Toast.LENGTH_SHORT).show();
                etSenderName.setText("");
                etEmail.setText("");
                etSongTitle.setText("");
                etDescription.setText("");
            } else {
                Toast.makeText(RequestActivity.this, "Sending the request failed. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
