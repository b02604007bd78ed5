/*
 * Runs the player screen. The toggle button sends TOGGLE intents to RadioService, and the service
 * answers with STATE_UPDATE broadcasts; updateUIState turns these into the button icon, the song
 * text and, for a new title while playing, a Deezer cover lookup. The receiver, the keep-screen-on
 * flag and the slideshow are switched on in onResume and off in onPause, and onResume asks the
 * service to send its state again. A Handler loop shows a random image from imageList every 10
 * seconds once a directory listing has filled that list. Each new cover fetch, reset or destroy
 * cancels the pending cover task first.
 */
package com.melnedor.usefm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private ImageButton btnToggle;
    private TextView textCurrentSong;
    private ImageView imageLogo;
    private ImageView album;
    
    /**
     * True only in the PLAYING state; it gates cover lookups, so titles that arrive while
     * preparing, buffering or stopped never start a download.
     */
    private boolean isStreamActive = false;
    /**
     * Set in onResume and cleared in onPause; startImageLoop reads it to decide whether to post
     * the new loop at once.
     */
    private boolean isActivityResumed = false;
    /**
     * Stays null until startImageLoop first runs, which is why every lifecycle method checks it
     * before posting or removing callbacks.
     */
    private Runnable imageRunnable;
    private FetchAlbumArtTask currentArtTask;
    private ImageSlideshowController slideshow;
    private List<String> imageList = new ArrayList<String>();
    private Handler imageHandler = new Handler();
    private Random random = new Random();
    private static final String FOLDER_URL = "http://adserver.example/test/cdn/appad/";
    
    /**
     * The title a cover lookup was last started for. An empty value means the next playing title
     * will always trigger a fetch.
     */
    private String lastFetchedSong = "";

    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused are lost; the
     * REQUEST_STATE sent in onResume makes up for that.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.melnedor.usefm.STATE_UPDATE".equals(intent.getAction())) {
                String state = intent.getStringExtra("state");
                String songTitle = intent.getStringExtra("song");
                updateUIState(state, songTitle);
            }
        }
    };
        
    /**
     * Views missing from the layout are skipped, so a layout lacking one of a paired set of header
     * ids does not crash. overridePendingTransition(0, 0) turns off the switch animation.
     */
    private void setupMenuClick(int id, final Class<?> targetActivity) {
		View view = findViewById(id);
		if (view != null) {
        	view.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
                	Intent intent = new Intent(MainActivity.this, targetActivity);
                	startActivity(intent);
                	overridePendingTransition(0, 0);
            	}
        	});
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        if (getActionBar() != null) {
		   try {
              getActionBar().setLogo(R.drawable.note_icon);
              getActionBar().setDisplayUseLogoEnabled(true);
              getActionBar().setDisplayShowHomeEnabled(true);
              getActionBar().setTitle("USE FM");
		   } catch (Exception e) {
              android.util.Log.e("ActionBar_Error", "Failed to setup ActionBar icon: " + e.getMessage());
		   }
		}
        
		// Each destination is wired to two header ids; whichever of them exists in the current
		// layout gets the listener.
		setupMenuClick(R.id.headerCredits, CreditsActivity.class);
		setupMenuClick(R.id.headerCredits2, CreditsActivity.class);
    	setupMenuClick(R.id.headerSchedule, SchActivity.class);
		setupMenuClick(R.id.headerSchedule2, SchActivity.class);
    	setupMenuClick(R.id.headerOptions, OptionsActivity.class);
		setupMenuClick(R.id.headerOptions2, OptionsActivity.class);
    	setupMenuClick(R.id.headerRequest, RequestActivity.class);
		setupMenuClick(R.id.headerRequest2, RequestActivity.class);

        btnToggle = findViewById(R.id.btnToggle);
        textCurrentSong = findViewById(R.id.textCurrentSong);
        imageLogo = findViewById(R.id.imageLogo);
        album = findViewById(R.id.album);

        // The click does not change the UI itself; the icon changes only when the service
        // broadcasts its new state.
        btnToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serviceIntent = new Intent(MainActivity.this, RadioService.class);
                serviceIntent.setAction("com.melnedor.usefm.TOGGLE");
                startService(serviceIntent);
            }
        });

        slideshow = new ImageSlideshowController(imageLogo, FOLDER_URL);
    }    

    @Override
    protected void onResume() {
        super.onResume();
        isActivityResumed = true;
        
        IntentFilter filter = new IntentFilter("com.melnedor.usefm.STATE_UPDATE");
        registerReceiver(stateReceiver, filter);
        
		// Read on every resume, so a change made in OptionsActivity takes effect when the user
		// comes back here.
		SharedPreferences prefs = getSharedPreferences(OptionsActivity.PREFS_NAME, MODE_PRIVATE);
		boolean keepScreenOn = prefs.getBoolean("keep_screen_on", false);
		if (keepScreenOn) {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

        // This must come after registerReceiver above; otherwise the service's reply to
        // REQUEST_STATE could arrive before anyone is listening.
        Intent serviceIntent = new Intent(this, RadioService.class);
        serviceIntent.setAction("com.melnedor.usefm.REQUEST_STATE");
        startService(serviceIntent);
        slideshow.start();

        // Restarts the ad loop that onPause removed, so only the one posted runnable is pending.
        if (!imageList.isEmpty() && imageRunnable != null) {
            imageHandler.post(imageRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityResumed = false;
        // Pairs with the registration in onResume; an unbalanced unregister throws
        // IllegalArgumentException.
        unregisterReceiver(stateReceiver);
        slideshow.stop();

        if (imageHandler != null && imageRunnable != null) {
            imageHandler.removeCallbacks(imageRunnable);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageHandler != null && imageRunnable != null) {
            imageHandler.removeCallbacks(imageRunnable);
        }
        // Cancelling stops a cover download that is still running from delivering its result to a
        // destroyed screen.
        if (currentArtTask != null) {
            currentArtTask.cancel(true);
        }
    }

    /**
     * Example: PLAYING with a title that differs from lastFetchedSong sets the stop icon, shows
     * the text, stores the title and fetches its cover. The same broadcast again only sets the
     * text. BUFFERING with a new title shows it but fetches nothing and leaves lastFetchedSong
     * unchanged, so the fetch runs once PLAYING arrives.
     */
    private void updateUIState(String state, String songTitle) {
        if (state != null) {
            if ("PLAYING".equals(state)) {
                btnToggle.setImageResource(R.drawable.ic_stop);
                isStreamActive = true;
            } else if ("PREPARING".equals(state) || "BUFFERING".equals(state)) {
                btnToggle.setImageResource(R.drawable.ic_load);
                isStreamActive = false;
            } else if ("ERROR".equals(state)) {
                btnToggle.setImageResource(R.drawable.ic_play);
                isStreamActive = false;
                resetToDefaultCover();
            } else {
                btnToggle.setImageResource(R.drawable.ic_play);
                textCurrentSong.setText("Start UseFM to view song info.");
                isStreamActive = false;
                resetToDefaultCover();
            }

            if (songTitle != null && !songTitle.isEmpty()) {
                textCurrentSong.setText(songTitle);
                if (!songTitle.equals(lastFetchedSong) && isStreamActive) {
                    // The title is stored before fetching, so repeated broadcasts of the same song
                    // do not restart the lookup, even if this one fails.
                    lastFetchedSong = songTitle; 
                    fetchCoverArt(songTitle);
                }
            }
        }
    }

    /**
     * Clearing lastFetchedSong makes the same song fetch again after an error or stop. Cancelling
     * the task keeps a late result from replacing the default cover.
     */
    private void resetToDefaultCover() {
        lastFetchedSong = "";
        if (currentArtTask != null) {
            currentArtTask.cancel(true);
        }
        if (album != null) {
            album.setImageResource(R.drawable.noalbum);
        }
    }

    /**
     * cancel(true) interrupts the old task, and onPostExecute checks isCancelled, so a stale cover
     * cannot overwrite a newer one.
     */
    private void fetchCoverArt(String query) {
        if (currentArtTask != null) {
            currentArtTask.cancel(true);
        }
        currentArtTask = new FetchAlbumArtTask();
        currentArtTask.execute(query);
    }

    private class FetchAlbumArtTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            String query = params[0];
            HttpURLConnection urlConnection = null;
            HttpURLConnection imgConn = null;
            BufferedReader reader = null;
            InputStream imageStream = null;
            try {
                // The title is URL-encoded so spaces and symbols survive, and limit=1 means only
                // the first search hit is ever used.
                String searchUrl = "http://api.deezer.com/search?q=" + URLEncoder.encode(query, "UTF-8") + "&limit=1";

                URL url = new URL(searchUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(6000);
                urlConnection.setReadTimeout(6000);
                urlConnection.connect();

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                JSONObject json = new JSONObject(buffer.toString());
                JSONArray dataArray = json.optJSONArray("data");
                if (dataArray != null && dataArray.length() > 0) {
                    JSONObject firstResult = dataArray.getJSONObject(0);
                    if (firstResult.has("album")) {
                        JSONObject albumObj = firstResult.getJSONObject("album");
                        
                        // cover_big is preferred and cover_medium is the fallback; if both are
                        // absent or empty, nothing is downloaded and null is returned.
                        String imgUrl = albumObj.optString("cover_big", "");
                        if (imgUrl.isEmpty()) {
                            imgUrl = albumObj.optString("cover_medium", "");
                        }

                        if (!imgUrl.isEmpty()) {
                            imgUrl = imgUrl.replace("https://", "http://");
                            imgConn = (HttpURLConnection) new URL(imgUrl).openConnection();
                            imgConn.setConnectTimeout(6000);
                            imgConn.setReadTimeout(6000);
                            imgConn.connect();
                            imageStream = imgConn.getInputStream();
                            // Returning from inside the try still runs the finally block, which
                            // closes the reader, the stream and both connections. decodeStream
                            // yields null when the data is not an image.
                            return BitmapFactory.decodeStream(imageStream);
                        }
                    }
                }
            } catch (Exception e) {
                // Network errors, timeouts and bad JSON all end here and fall through to return
                // null.
                android.util.Log.e("Deezer_Debug", "Failed to load album art: " + e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {}
                }
                if (imageStream != null) {
                    try {
                        imageStream.close();
                    } catch (Exception ex) {}
                }
                if (urlConnection != null) urlConnection.disconnect();
                if (imgConn != null) imgConn.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap resets the view to noalbum, so a failed lookup does not leave the
            // previous song's cover showing.
            if (!isCancelled()) {
                if (bitmap != null && album != null) {
                    album.setImageBitmap(bitmap);
                } else if (album != null) {
                    album.setImageResource(R.drawable.noalbum);
                }
            }
        }
    }

    // --- Automatic ad image rotation ---
    private void startImageLoop() {
        // The runnable reposts itself, so once posted it runs until removeCallbacks is called.
        // With an empty list it keeps rescheduling without downloading anything.
        imageRunnable = new Runnable() {
            @Override
            public void run() {
                if (!imageList.isEmpty()) {
                    // nextInt(size) gives 0 to size-1; with 3 URLs the index is 0, 1 or 2, and the
                    // same image can be picked twice in a row.
                    int randomIndex = random.nextInt(imageList.size());
                    String selectedUrl = imageList.get(randomIndex);
                    // Each tick starts an independent task that is never cancelled, so a slow
                    // download can finish after a newer one and replace it.
                    new DownloadAdImageTask().execute(selectedUrl);
                }
                // Show the next random image in 10 seconds
                imageHandler.postDelayed(this, 10000);
            }
        };
        // A list that arrives while paused waits for onResume to post the loop.
        if (isActivityResumed) {
            imageHandler.post(imageRunnable);
        }
    }

    /**
     * Downloads one image URL; a null result keeps whatever imageLogo already shows.
     */
    private class DownloadAdImageTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.connect();
                input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ex) {}
                }
                if (connection != null) connection.disconnect();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null && imageLogo != null) {
                imageLogo.setImageBitmap(result);
            }
        }
    }

    /**
     * Fetches the page at params[0] and collects every href that ends in jpg, png or gif, in any
     * letter case.
     */
    private class FetchDirectoryTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected List<String> doInBackground(String... params) {
            List<String> urls = new ArrayList<String>();
            BufferedReader reader = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.connect();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                // Regex to catch image links in standard HTML directory listings
                String html = buffer.toString();
                // Lines were joined without separators, so a link split across lines is still
                // matched. The lazy group stops at the first closing quote.
                Pattern pattern = Pattern.compile("href=\"(.*?\\.(?:jpg|png|gif))\"", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(html);
                while (matcher.find()) {
                    String relativePath = matcher.group(1);
                    // Values that start with "http" are kept as they are; others are resolved
                    // against the listing URL, so "img/a.png" lands under the listing's folder and
                    // "/a.png" under the host root.
                    if (!relativePath.startsWith("http")) {
                        urls.add(new URL(url, relativePath).toString());
                    } else {
                        urls.add(relativePath);
                    }
                }
            } catch (Exception e) {
                // The list is returned even after a failure, so it may hold only the links found
                // before the error.
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {}
                }
                if (connection != null) connection.disconnect();
            }
            return urls;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // An empty or failed result leaves the previous list and loop untouched.
            if (result != null && !result.isEmpty()) {
                // The runnable reads this field on each tick, so it picks up the new list without
                // being rebuilt.
                imageList = result;
                // Start the 10-second rotation loop
                startImageLoop();
            }
        }
    }
}
