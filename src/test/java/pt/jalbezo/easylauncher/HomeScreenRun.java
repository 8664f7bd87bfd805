/*
 * Starts the home screen once as a fresh install, logs which tiles are on screen, and draws the
 * screen with any open dialogs into one PNG. A battery level is made available before the start,
 * and each tile fragment is looked up by id. The dialog fragments draw in separate windows, so
 * they are painted onto the same bitmap, centred over the screen.
 */
package pt.jalbezo.easylauncher;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: opens the home screen under Robolectric as the HOME intent would on
 * a device where the app was just installed, prints what shows and writes target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenRun {
    @Test
    public void start() throws Exception {
        Device.newProcess(0);
        // Sent sticky, so any later registration for ACTION_BATTERY_CHANGED gets it at once as
        // level 80 of scale 100.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100);
        Device.app().sendStickyBroadcast(battery);
        StartActivity activity = Device.startHome();

        for (int id : new int[]{R.id.clockFragment, R.id.phoneFragment, R.id.smsFragment,
                R.id.galleryFragment, R.id.appsFragment}) {
            Fragment tile = activity.getFragmentManager().findFragmentById(id);
            // isShown is true only when the view and every ancestor are visible.
            System.out.println("tile: " + tile.getClass().getSimpleName()
                    + (tile.getView().isShown() ? " (showing)" : " (hidden)"));
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode makes draw
        // fill it with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Dialogs live in their own windows outside the activity's decor view, so they are drawn
        // onto the canvas one by one.
        for (String tag : new String[]{"dialog", "billingDialog"}) {
            Fragment dialog = activity.getFragmentManager().findFragmentByTag(tag);
            if (dialog != null) {
                System.out.println("dialog: " + dialog.getClass().getSimpleName());
                View window = ((DialogFragment) dialog).getDialog().getWindow().getDecorView();
                canvas.save();
                // Centres the dialog. For example, a screen 480 wide and a dialog 400 wide shift
                // it right by 40.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                        (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                // Restoring drops the translation, so the next dialog starts from the origin
                // again.
                canvas.restore();
            }
        }
        // The target directory must already exist, or FileOutputStream throws; the quality value
        // 100 has no effect on a PNG.
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/home-screen.png");
    }
}
