package com.melnedor.usefm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The start, with Robolectric as the app's host: opens the launcher activity with the stub server
 * standing in for the outside hosts, runs the looper for a while, prints what the screen shows and
 * writes it to target/screen.png. Run by the README's start command, not by the tests.
 */
@Config(qualifiers = "w360dp-h640dp")
public class Start extends StubbedApp {
    @Test
    public void start() throws Exception {
        MainActivity main = launch().get();
        ImageView button = main.findViewById(R.id.btnToggle);
        ImageView album = main.findViewById(R.id.album);
        ImageView ad = main.findViewById(R.id.imageLogo);
        long end = System.currentTimeMillis() + Long.getLong("usefm.seconds", 5) * 1000;
        idleUntil(() -> System.currentTimeMillis() > end);

        System.out.println("title:  " + main.getActionBar().getTitle());
        System.out.println("song:   " + ((TextView) main.findViewById(R.id.textCurrentSong)).getText());
        System.out.println("button: " + (shows(button, R.drawable.ic_play) ? "ic_play"
                : shows(button, R.drawable.ic_stop) ? "ic_stop" : shows(button, R.drawable.ic_load) ? "ic_load" : "?"));
        System.out.println("cover:  " + (shows(album, R.drawable.noalbum) ? "noalbum" : "cover image"));
        System.out.println("ad:     " + (ad.getDrawable() != null ? "ad image" : "none"));

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
