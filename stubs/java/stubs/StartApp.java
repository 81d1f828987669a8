/*
 * Launches each launcher activity of the manifest in turn, in one Robolectric process sharing one
 * AndroidHost and one MusicHost, and waits at most ten seconds for each track list to show a row.
 * The titles it writes are only the rows the RecyclerView has laid out at that moment, not every
 * track in the list.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheService;
import com.dormeria.lagu_tiktok_2020_lengkap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's start command: starts each launcher entry of the manifest under Robolectric, the
 * app's Android host here, with the tracks served by MusicHost, and writes what each screen shows
 * under target/: its track titles (screen-NAME.txt, printed too) and a picture (screen-NAME.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (MusicHost music = new MusicHost()) {
            AndroidHost host = new AndroidHost();
            host.service(AudioCacheService.class);
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
                Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(app, info.activityInfo.name);
                Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                        .setup().get();
                RecyclerView tracks = screen.findViewById(R.id.tracks);
                host.runUntil(() -> tracks.getChildCount() > 0);
                shadowOf(Looper.getMainLooper()).idle();

                StringBuilder shown = new StringBuilder(screen.getTitle() + "\n");
                for (int i = 0; i < tracks.getChildCount(); i++) {
                    shown.append("  ").append(((TextView) tracks.getChildAt(i).findViewById(R.id.track_title)).getText()).append('\n');
                }
                String name = "target/screen-" + info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1);
                System.out.print(shown);
                Files.write(Paths.get(name + ".txt"), shown.toString().getBytes(StandardCharsets.UTF_8));
                View root = screen.getWindow().getDecorView();
                Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(picture));
                try (OutputStream out = new FileOutputStream(name + ".png")) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
    }
}
