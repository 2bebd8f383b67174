/*
 * Runs as a single Robolectric test. It starts the site server, launches MainActivity, prints
 * every tab title, then moves the pager to page 1 and prints that tab's rows once they load. Last
 * it draws the window and saves it as a PNG. NATIVE graphics mode makes the drawing produce real
 * pixels.
 */
package com.ic.allinonecommuity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): does the host's part of starting the app and no more. It starts the
 * stand-in sites, launches the manifest's launcher activity under Robolectric, swipes to the first
 * board tab, prints the tab titles and the rows that tab shows, and saves the screen as
 * target/screen.png. Left out of the test run; run by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Harness.startSites();
        // No preferences are preset here, unlike the other tests, so the app starts as it does
        // with empty preferences.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder("tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(' ').append(tabs.getTabAt(i).getText());
        System.out.println(titles);

        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Page 1 is the tab after the bookmarks tab at 0. loadedList idles the looper until that
        // tab's first rows arrive.
        pager.setCurrentItem(1);
        RecyclerView list = Harness.loadedList(activity);
        System.out.println("rows of " + tabs.getTabAt(1).getText() + ":");
        for (String[] row : Harness.rows(list)) System.out.println("  " + String.join(" | ", row));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The decor view's size comes from the layout done by setup, so the bitmap matches the
        // window.
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target folder must already exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as target/screen.png");
    }
}
