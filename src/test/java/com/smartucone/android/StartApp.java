package com.smartucone.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.smartucone.android.stubs.AndroidKeyStoreProvider;
import com.smartucone.android.stubs.XsiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the XSI stand-in server, lets Robolectric create the app
 * with the manifest's Application, launches the manifest's launcher activity, follows the screens
 * it opens, and saves a screenshot of each under target/screens/. It ends by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        XsiServer server = startServer();
        try {
            // The launch intent names the manifest's launcher activity, so the first screen is the
            // one a user would see first.
            Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            File dir = new File("target/screens");
            dir.mkdirs();
            // At most 10 screens are followed; the loop also ends once no further activity has
            // been started.
            for (int screen = 1; next != null && screen <= 10; screen++) {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                settle();
                // An activity that finishes while setting up, such as one that only forwards to
                // another, gets no screenshot, but the activity it started is still followed.
                if (!activity.isFinishing()) {
                    // The file name starts with the screen's number in the chain, so the files
                    // sort in the order they were shown.
                    File file = new File(dir, screen + "-" + type.getSimpleName() + ".png");
                    shoot(activity, file);
                    System.out.println("screen " + screen + ": " + type.getName() + " -> " + file);
                }
                // Each call returns the next recorded start, or null when none is left.
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Uses a server that is already listening (started by .ci/run), else starts one. */
    public static XsiServer startServer() throws Exception {
        try {
            // The xsi.port system property, when set, overrides the default port.
            return XsiServer.start(Integer.getInteger("xsi.port", XsiServer.DEFAULT_PORT));
        } catch (BindException e) {
            // Null tells the callers that the server already listening belongs to someone else and
            // must not be stopped.
            return null;
        }
    }

    private static void settle() throws InterruptedException {
        // About half a second in all: idling runs what is queued on the main thread, and the short
        // sleeps give background threads time to post more work.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void shoot(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Width and height are at least 1 because Bitmap.createBitmap rejects a size of zero,
        // which a view that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
