/*
 * Launches the screen through the host, prints its title, the now-playing texts, whether play or
 * pause shows and each list row's title, then draws the whole window into a bitmap and saves it as
 * PNG.
 */
package com.cyrevik.anashedmaherzain;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the manifest's launcher screen as the system does, prints what it shows and
 * writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        SystemHost host = new SystemHost();
        Audio524329 activity = host.launch().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        System.out.println("Play shown: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE)
                + ", pause shown: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out as children are printed, not every playlist
        // entry.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            System.out.println("Row " + i + ": " + title.getText());
        }
        // Native graphics mode makes the draw produce real pixels; the bitmap takes the laid-out
        // window's size, and a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
