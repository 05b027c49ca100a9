/*
 * Drives both player screens in one test: for each, it launches the activity through Host, clicks
 * the first row of the track list, and runs the loop until AudioService's player plays or a row
 * shows the download-failed text. It then prints the rows and whether playback started, and draws
 * the window's decor view into an ARGB bitmap written as PNG.
 */
package com.talrotix.djbadliar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The app's start under Robolectric, the Android host here (see the README): launches each player
 * screen, prints the tracks that it lists, taps the first one to play it from the media host, and
 * saves a picture of the screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Made once before the loop; each screen's picture is named after its class.
        new File("target/screens").mkdirs();
        for (Class<? extends Activity> screen : Arrays.asList(
                Audioplayer_1590681232_ac2c38a3b6.class, Audioplayer_1590708075_346ad776d7.class)) {
            Activity activity = host.launch(screen);
            System.out.println(activity.getTitle() + " (" + screen.getSimpleName() + ")");
            Host.list(activity).getChildAt(0).performClick();
            AudioService player = host.service(AudioService.class);
            // Stops on either outcome, so a failed download ends the wait as well as playback
            // does.
            host.runUntil(() -> player.player.isPlaying()
                    || Host.rows(activity).toString().contains(activity.getString(R.string.download_failed)));
            for (String row : Host.rows(activity)) {
                System.out.println("  " + row);
            }
            System.out.println(player.player.isPlaying() ? "  playing the first track" : "  not playing: is the media host up?");
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor's laid-out size, and draw paints the whole window into it
            // under the native graphics mode.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screens", screen.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + png);
        }
    }
}
