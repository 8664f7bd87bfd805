/*
 * Drives the home activity through Robolectric to check its five tiles, its back-key handling and
 * the dialogs it raises at start. Each test resets state with Device.newProcess, whose argument is
 * a time in milliseconds: at 0 the dialog tagged "dialog" shows, while 59 and 61 hours fall on
 * either side of the point where the dialog tagged "billingDialog" appears. Dialog buttons are
 * pressed through the shared helpers, which idle the main looper so that started activities,
 * finishing and fragment removal can be asserted right after.
 */
package pt.jalbezo.easylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Milliseconds in one hour, so 61 * HOUR is 219,600,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Before
    public void setUp() throws Exception {
        Device.newProcess(0);
    }

    /**
     * Finds the DialogFragment under the tag and returns its AlertDialog. An absent tag makes this
     * chain throw a NullPointerException rather than return null, so absence is checked with
     * findFragmentByTag directly.
     */
    private static AlertDialog dialog(StartActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Clicks the button and then drains the main looper, because the click's work, such as
     * starting an activity or finishing, may be queued and would otherwise not be visible to the
     * asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTheFiveTiles() {
        StartActivity activity = Device.startHome();
        // ids and tiles are paired by index: each container id must hold the fragment class at the
        // same position and must be on screen.
        int[] ids = {R.id.clockFragment, R.id.phoneFragment, R.id.smsFragment, R.id.galleryFragment, R.id.appsFragment};
        Class<?>[] tiles = {ClockFragment.class, PhoneFragment.class, SmsFragment.class, GalleryFragment.class, AppsFragment.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(tiles[i], activity.getFragmentManager().findFragmentById(ids[i]).getClass());
            assertTrue(activity.findViewById(ids[i]).isShown());
        }
    }

    @Test
    public void backDoesNothingOnlyWhileThisAppIsTheDefaultHome() {
        StartActivity activity = Device.startHome();
        // While this app is the default home, back leaves the activity running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Registering another app as the preferred home for MAIN with HOME and DEFAULT means this
        // app is no longer the default, so the same back press now finishes.
        Device.installApp("com.other.home", "Other", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        Device.app().getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName("com.other.home", "com.other.home.Main"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenceRefusalShowsTheDialogAndDownloadOpensTheMarket() {
        StartActivity activity = Device.startHome();
        AlertDialog dialog = dialog(activity, "dialog");
        assertTrue(dialog.isShowing());
        // The positive button must both open the market page for this package and finish the home.
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        Intent market = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://market.android.com/details?id=pt.jalbezo.easylauncher", market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenceQuitOrDismissCloses() {
        StartActivity activity = Device.startHome();
        press(dialog(activity, "dialog"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        StartActivity second = Device.startHome();
        // Cancelling counts as quitting too. A second home is started because the first one is
        // already finishing.
        dialog(second, "dialog").cancel();
        // The cancel callback arrives through the looper, so it is drained before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void noBillingDialogWithinTheTrial() throws Exception {
        // 59 hours is still inside the trial, so no billing dialog fragment exists at all.
        Device.newProcess(59 * HOUR);
        StartActivity activity = Device.startHome();
        assertNull(activity.getFragmentManager().findFragmentByTag("billingDialog"));
    }

    @Test
    public void afterTheTrialOkOpensTheSettings() throws Exception {
        Device.newProcess(61 * HOUR);
        StartActivity activity = Device.startHome();
        press(dialog(activity, "billingDialog"), AlertDialog.BUTTON_POSITIVE);

        Intent settings = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // OK must also remove the fragment, not just start the settings.
        assertNull(activity.getFragmentManager().findFragmentByTag("billingDialog"));
    }

    @Test
    public void afterTheTrialQuitClearsTheDefaultHomeAndCloses() throws Exception {
        Device.newProcess(61 * HOUR);
        // This app is made the preferred home first, so the test can see quit clear it.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = Device.app().getPackageManager();
        pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(Device.app(), StartActivity.class));
        StartActivity activity = Device.startHome();
        assertNotNull(dialog(activity, "billingDialog"));

        press(dialog(activity, "billingDialog"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Zero preferred activities left for this package means the default-home choice was
        // cleared.
        assertEquals(0, pm.getPreferredActivities(new ArrayList<IntentFilter>(), new ArrayList<ComponentName>(),
                Device.app().getPackageName()));
    }
}
