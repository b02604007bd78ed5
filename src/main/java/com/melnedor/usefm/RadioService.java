/*
 * Plays the station's stream. TOGGLE starts it when stopped and stops it otherwise; every state
 * change, and every REQUEST_STATE, is broadcast as STATE_UPDATE with the state and the song now on
 * air. While the stream runs, the station's status is polled for the title on air.
 */
package com.melnedor.usefm;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Acts as its own MediaPlayer listener, moving the state among STOPPED, PREPARING, PLAYING,
 * BUFFERING and ERROR; callers reach it only through start intents and hear back only through
 * STATE_UPDATE broadcasts, since onBind returns null.
 */
public class RadioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {

    private static final String STREAM_URL = "http://radio.example/stream";
    /**
     * The JSON from this address is read down the path icestats, source, title by FetchStatusTask.
     */
    private static final String STATUS_URL = "http://radio.example/status-json.xsl";

    private MediaPlayer player;
    /**
     * Starts as STOPPED so that the first TOGGLE starts the stream.
     */
    private String state = "STOPPED";
    /**
     * Stays empty until a poll returns a title, and is emptied again by stopStream.
     */
    private String song = "";
    /**
     * The no-argument Handler uses the looper of the thread that builds the service, so both
     * runnables below run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Reposts itself every 5000 ms, so one post keeps polling until removeCallbacks stops it; each
     * run starts a new fetch without waiting for the one before.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            new FetchStatusTask().execute(STATUS_URL);
            handler.postDelayed(this, 5000);
        }
    };

    /**
     * Posted by onError 3000 ms after a failure when auto-reconnect is on, and builds a fresh
     * player.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            startStream();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches neither branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if ("com.melnedor.usefm.TOGGLE".equals(action)) {
            // ERROR counts as stopped, so a toggle after a failure retries; PREPARING, PLAYING and
            // BUFFERING all stop, and stopping during PREPARING also cancels a pending reconnect.
            if ("STOPPED".equals(state) || "ERROR".equals(state)) {
                startStream();
            } else {
                stopStream("STOPPED");
            }
        } else if ("com.melnedor.usefm.REQUEST_STATE".equals(action)) {
            broadcastState();
        }
        return START_NOT_STICKY;
    }

    private void startStream() {
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnInfoListener(this);
        player.setOnErrorListener(this);
        // PREPARING is broadcast before opening, so the screen shows loading even when opening
        // throws at once.
        setState("PREPARING");
        try {
            player.setDataSource(STREAM_URL);
            // Returns at once; playback begins only in onPrepared.
            player.prepareAsync();
        } catch (Exception e) {
            android.util.Log.e("RadioService", "Failed to open stream: " + e.getMessage());
            // An opening failure takes the same path as a player error: a retry after 3 s or the
            // ERROR state, as the preference says.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stopStream(String endState) {
        // Both runnables are removed before the release so that no late poll or reconnect runs
        // after the stop.
        handler.removeCallbacks(pollRunnable);
        handler.removeCallbacks(reconnectRunnable);
        releasePlayer();
        // Emptied before setState so the closing broadcast carries no song.
        song = "";
        setState(endState);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Null here is what onPostExecute checks to drop titles that arrive with no player.
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState("PLAYING");
        // Removing first keeps a single polling chain after a reconnect; otherwise each prepare
        // would add one more self-reposting chain.
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only buffering start and end change the state; every other info code is ignored but
        // still reported as handled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setState("BUFFERING");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setState("PLAYING");
        }
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read on each error, so a change in the options applies at once; a missing key means
        // true.
        boolean autoReconnect = getSharedPreferences(OptionsActivity.PREFS_NAME, MODE_PRIVATE)
                .getBoolean("auto_reconnect", true);
        if (autoReconnect) {
            // Polling keeps running here, but its titles are dropped while player is null; each
            // failure of the new player comes back to this method, so retries have no limit.
            releasePlayer();
            setState("PREPARING");
            handler.postDelayed(reconnectRunnable, 3000);
        } else {
            stopStream("ERROR");
        }
        // True marks the error handled, so the player does not go on to its completion listener.
        return true;
    }

    /**
     * Broadcasts even when the state is unchanged, for example PLAYING after PLAYING.
     */
    private void setState(String newState) {
        state = newState;
        broadcastState();
    }

    private void broadcastState() {
        Intent update = new Intent("com.melnedor.usefm.STATE_UPDATE");
        // Setting the package limits delivery to receivers in this app.
        update.setPackage(getPackageName());
        update.putExtra("state", state);
        update.putExtra("song", song);
        sendBroadcast(update);
    }

    /**
     * Reads the status on a background thread and hands the title to onPostExecute on the main
     * thread.
     */
    private class FetchStatusTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                // No charset is given, so the platform default decodes the reply.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped, which JSON tolerates between tokens.
                    buffer.append(line);
                }
                // Any missing key or non-object value throws, and like a network failure or 6 s
                // timeout it ends in null.
                return new JSONObject(buffer.toString()).getJSONObject("icestats")
                        .getJSONObject("source").getString("title");
            } catch (Exception e) {
                android.util.Log.e("RadioService", "Failed to read station status: " + e.getMessage());
                return null;
            } finally {
                try { if (reader != null) reader.close(); } catch (Exception ignored) {}
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String title) {
            // A title that arrives after the stream was stopped is dropped.
            if (title != null && player != null && !title.equals(song)) {
                // Only a changed title is broadcast, so repeated polls of the same song send
                // nothing.
                song = title;
                broadcastState();
            }
        }
    }
}
