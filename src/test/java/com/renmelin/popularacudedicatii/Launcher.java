/*
 * Starts the app the way a phone launcher does. It resolves this package's
 * ACTION_MAIN/CATEGORY_LAUNCHER activity and launches it through a Host, which settles main-thread
 * work and started services. It then prints the screen title, each playlist entry and the
 * now-playing title with the player state. Finally it draws the decor view into a PNG. The config
 * gives a 400 by 700 dp screen, and native graphics mode makes the drawing produce real pixels.
 */
package com.renmelin.popularacudedicatii;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program as a phone would, with Robolectric as its host: the stand-in stream server comes up, the
 * manifest's launcher activity starts, its playlist loads, and what the screen shows is printed and saved as
 * target/launcher.png. README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Launcher {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first matching activity is taken, and get(0) throws if the manifest declares no
        // launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = host.launch(type, main).get();

        System.out.println("Screen:  " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The cast assumes the recycler's adapter is a PlaylistAdapter.
            AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(i);
            System.out.println("Track " + (i + 1) + ": " + item.title + " (" + item.uri + ")");
        }
        System.out.println("Playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + " [" + host.audioService.getState() + "]");

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup() laid it out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        File file = new File("target/launcher.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
