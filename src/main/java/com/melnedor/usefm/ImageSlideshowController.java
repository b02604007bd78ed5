/*
 * Downloads an HTML directory listing from a folder URL, pulls out links to jpg, png and gif
 * files, then picks one at random, downloads it and shows it in an ImageView. start runs
 * FetchDirectoryTask in the background. Its onPostExecute runs on the main thread, stores the link
 * list and posts a runnable that picks an image and hands it to DownloadImageTask. Every stage
 * reads the shared isRunning flag. stop clears it, and a download that finishes after stop is not
 * displayed.
 */
package com.melnedor.usefm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageSlideshowController {

    /**
     * onError is called from inside doInBackground, which runs on a worker thread. An
     * implementation that touches views therefore has to post that work to the main thread.
     */
    public interface OnImageChangeListener {
        void onImageLoading(String url);
        void onImageLoaded(String url);
        void onError(String error);
    }

    private ImageView targetImageView;
    private String folderUrl;
    private int minDelayMs = 10000; 
    private OnImageChangeListener listener;
    
    private List<String> imageList = new ArrayList<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the controller. Build
     * the controller on the main thread so posted runnables run there.
     */
    private Handler handler = new Handler();
    private Runnable loopRunnable;
    private Random random = new Random();
    private boolean isRunning = false;

    public ImageSlideshowController(ImageView imageView, String folderUrl) {
        this.targetImageView = imageView;
        // The trailing slash lets relative names be joined directly: "pics" plus "a.jpg" becomes
        // "pics/a.jpg".
        this.folderUrl = folderUrl.endsWith("/") ? folderUrl : folderUrl + "/";
    }

    /**
     * Returns this, as setListener does, so configuration calls can be chained before start.
     */
    public ImageSlideshowController setInterval(int minMs, int maxMs) {
        this.minDelayMs = minMs;
        return this;
    }

    public ImageSlideshowController setListener(OnImageChangeListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        // The guard stops repeated start calls from launching parallel directory fetches.
        if (!isRunning) {
            isRunning = true;
            new FetchDirectoryTask().execute(folderUrl);
        }
    }

    public void stop() {
        isRunning = false;
        // Removing callbacks cancels only a runnable that has not run yet. A task that is already
        // running still finishes, and isRunning decides whether its result is used.
        if (handler != null && loopRunnable != null) {
            handler.removeCallbacks(loopRunnable);
        }
    }

    private void beginSlideshowLoop() {
        // A fetch from before a stop and start leaves its loop posted; the newest fetch replaces it.
        if (loopRunnable != null) handler.removeCallbacks(loopRunnable);
        loopRunnable = new Runnable() {
            @Override
            public void run() {
                // Does nothing when the controller has been stopped or when no image links were
                // found.
                if (!isRunning || imageList.isEmpty()) return;

                // nextInt(size) returns 0 to size-1, so a list of 3 gives 0, 1 or 2. The same
                // image can be picked again.
                int randomIndex = random.nextInt(imageList.size());
                String selectedUrl = imageList.get(randomIndex);
                
                if (listener != null) listener.onImageLoading(selectedUrl);
                new DownloadImageTask().execute(selectedUrl);
                handler.postDelayed(this, minDelayMs);
            }
        };
        handler.post(loopRunnable);
    }

    private class FetchDirectoryTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected List<String> doInBackground(String... params) {
            List<String> foundLinks = new ArrayList<>();
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                // The 8-second connect and read timeouts make a stalled server end in the catch
                // block instead of hanging the task.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.connect();
                
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder htmlBuffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine removes line breaks, so the whole listing is joined into one string
                    // before matching.
                    htmlBuffer.append(line);
                }

                // Collect image links from the directory listing; relative ones are resolved against the folder URL
                Pattern p = Pattern.compile("href=\"(.*?\\.(?:jpg|png|gif))\"", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(htmlBuffer.toString());

                while (m.find()) {
                    String fileName = m.group(1);
                    // A link starting with "http" is kept as it is. Anything else is resolved
                    // against the folder URL: "x.jpg" inside the folder, "/x.jpg" from the host's root.
                    if (!fileName.startsWith("http")) {
                        foundLinks.add(new URL(url, fileName).toString());
                    } else {
                        foundLinks.add(fileName);
                    }
                }
            } catch (Exception e) {
                // After an error the list gathered so far is still returned. If it is empty,
                // onPostExecute also reports that no links were found.
                if (listener != null) listener.onError("Failed to parse index: " + e.getMessage());
            } finally {
                try { if (reader != null) reader.close(); } catch (Exception ignored) {}
                if (connection != null) connection.disconnect();
            }
            return foundLinks;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // A non-empty result replaces the stored list before the runnable is posted, so the
            // runnable always picks from the newest fetch.
            if (result != null && !result.isEmpty()) {
                imageList = result;
                beginSlideshowLoop();
            } else {
                if (listener != null) listener.onError("No image links found in target folder.");
            }
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private String currentUrl;

        @Override
        protected Bitmap doInBackground(String... params) {
            // The URL is kept on the task so onPostExecute can report which image finished
            // loading.
            currentUrl = params[0];
            Bitmap bitmap = null;
            HttpURLConnection conn = null;
            InputStream is = null;

            try {
                URL url = new URL(currentUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.connect();
                is = conn.getInputStream();
                // decodeStream returns null when the data cannot be decoded as an image.
                // onPostExecute skips a null result.
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                if (listener != null) listener.onError("Failed image download: " + e.getMessage());
            } finally {
                try { if (is != null) is.close(); } catch (Exception ignored) {}
                if (conn != null) conn.disconnect();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The bitmap is dropped if stop was called while it was downloading.
            if (result != null && isRunning) {
                targetImageView.setImageBitmap(result);
                if (listener != null) listener.onImageLoaded(currentUrl);
            }
        }
    }
}
