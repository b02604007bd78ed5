/*
 * Drives RadioService through the main screen's toggle button, with the stub server answering
 * status polls and Robolectric's MediaPlayer shadow standing in for the stream. Each shadow player
 * is recorded as it is made, so a test can fire buffering or error events on a chosen player and
 * count the players built. The assertions read the button's ic_load, ic_stop or ic_play icon, the
 * song text and the album image.
 */
package com.melnedor.usefm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class RadioTest extends StubbedApp {
    /**
     * The test expects this title with a cover whose pixel is #FBC02D, and the other one with the
     * noalbum image.
     */
    private static final String IN_CATALOGUE = "Nova Lights - Midnight Drive";
    private static final String NOT_IN_CATALOGUE = "Station Jingle - UseFM Live";

    /**
     * In creation order: index 0 is the first player, index 1 the one built by a reconnect.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ImageView button;
    private ImageView album;
    private TextView song;

    @Override
    protected File playlist() {
        try {
            File file = File.createTempFile("playlist", ".txt");
            // Replaces the shared playlist with these two titles, in this order; the first test
            // expects them on air in turn and then the first again.
            Files.write(file.toPath(), (IN_CATALOGUE + "|3\n" + NOT_IN_CATALOGUE + "|3\n").getBytes());
            return file;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void openMainScreen() throws Exception {
        // Set before launch so that the first player is caught too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = launch().get();
        button = main.findViewById(R.id.btnToggle);
        album = main.findViewById(R.id.album);
        song = main.findViewById(R.id.textCurrentSong);
    }

    /**
     * The click queues TOGGLE, runServices delivers it, PREPARING shows ic_load at once, and
     * ic_stop follows once the shadow's preparation delay passes.
     */
    private void play() throws Exception {
        button.performClick();
        runServices();
        assertTrue(shows(button, R.drawable.ic_load));
        idleUntil(() -> shows(button, R.drawable.ic_stop));
    }

    /**
     * Needs a bitmap that is not the placeholder and whose pixel at (1, 1) has the given colour.
     */
    private boolean showsCover(int color) {
        return album.getDrawable() instanceof BitmapDrawable && !shows(album, R.drawable.noalbum)
                && ((BitmapDrawable) album.getDrawable()).getBitmap().getPixel(1, 1) == color;
    }

    @Test
    public void playShowsTitlesOnAirWithTheirCoversAndStopResets() throws Exception {
        play();
        idleUntil(() -> song.getText().equals(IN_CATALOGUE) && showsCover(Color.parseColor("#FBC02D")));
        idleUntil(() -> song.getText().equals(NOT_IN_CATALOGUE) && shows(album, R.drawable.noalbum));
        idleUntil(() -> showsCover(Color.parseColor("#FBC02D")));

        button.performClick();
        runServices();
        assertTrue(shows(button, R.drawable.ic_play));
        assertTrue(shows(album, R.drawable.noalbum));
        assertEquals("Start UseFM to view song info.", song.getText().toString());
    }

    @Test
    public void bufferingShowsLoadAndAScreenResumedDuringPlayShowsPlaying() throws Exception {
        play();
        // Fired straight on the shadow: buffering start must show ic_load and buffering end
        // ic_stop again.
        players.get(0).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        runServices();
        assertTrue(shows(button, R.drawable.ic_load));
        players.get(0).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        runServices();
        assertTrue(shows(button, R.drawable.ic_stop));
        idleUntil(() -> !song.getText().toString().startsWith("Start"));

        // A freshly launched screen must pick up the running state and song, not the stopped
        // defaults.
        MainActivity again = launch().get();
        assertTrue(shows(again.findViewById(R.id.btnToggle), R.drawable.ic_stop));
        assertEquals(song.getText().toString(), ((TextView) again.findViewById(R.id.textCurrentSong)).getText().toString());
    }

    @Test
    public void playerErrorReconnectsOnlyWhenAutoReconnectIsOn() throws Exception {
        play();
        // With auto_reconnect at its default of true, the error shows ic_load, and after the 3 s
        // delay a second player reaches ic_stop.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        runServices();
        assertTrue(shows(button, R.drawable.ic_load));
        idleUntil(() -> players.size() == 2 && shows(button, R.drawable.ic_stop));

        // commit writes at once, so the service reads false on the next error.
        app.getSharedPreferences(OptionsActivity.PREFS_NAME, 0).edit().putBoolean("auto_reconnect", false).commit();
        players.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        runServices();
        assertTrue(shows(button, R.drawable.ic_play));
        assertTrue(shows(album, R.drawable.noalbum));
        // Ten seconds pass the 3 s reconnect delay, so still having two players proves no retry
        // was scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        runServices();
        assertEquals(2, players.size());
        assertTrue(shows(button, R.drawable.ic_play));
    }
}
