/*
 * Checks each home tile and the helpers behind it: where taps go, what the tiles show and how they
 * fall back. Taps go through Device.tapMiddle or Device.tap, which return the intent a tap
 * started, or null when it started none. The battery view reads the sticky ACTION_BATTERY_CHANGED
 * broadcast, so the battery helper sends one and idles the main looper before the view is read.
 * AppList and BatteryStatus.settingsTouchArea are static, which is why tests re-run init after
 * installs and reset the touch area before relying on it.
 */
package pt.jalbezo.easylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import pt.jalbezo.easylauncher.customviews.BatteryStatus;
import pt.jalbezo.easylauncher.customviews.ContainerView;
import pt.jalbezo.easylauncher.phone.PhoneActivity;
import pt.jalbezo.easylauncher.trial.AppList;
import pt.jalbezo.easylauncher.trial.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class TilesTest {
    @Before
    public void setUp() throws Exception {
        Device.newProcess(0);
    }

    /**
     * level and scale are sent as raw extras and the view derives its percent from them: 45 of 50
     * gives 90.
     */
    private static void battery(int level, int scale, int status) {
        Device.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        // Receivers get the broadcast through the main looper, so the looper is drained before
        // fields are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clockTileOpensTheClockAppOrTheSettingsAndIgnoresItsEdge() {
        // Installing the clock package gives the tile an app to open.
        Device.installLauncherApp("com.android.deskclock", "Clock");
        StartActivity activity = Device.startHome();
        View card = Device.card(activity, R.id.clockFragment);
        // The first draw places the battery's settings dots.
        card.draw(new Canvas(Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888)));

        // A tap in the middle of the card opens the clock app.
        assertEquals("com.android.deskclock", Device.tapMiddle(card).getComponent().getPackageName());
        Rect dots = BatteryStatus.settingsTouchArea;
        assertTrue(dots.right > card.getWidth() * 4 / 5); // within the edge, where the dots win
        // Tapping the dots' top-right corner opens the settings, even though that point lies in
        // the edge band that otherwise ignores touches.
        assertEquals(SettingsActivity.class.getName(), Device.tap(card, dots.right, dots.top).getComponent().getClassName());
        // A tap at the corner and one two pixels above the bottom edge both start nothing.
        assertNull(Device.tap(card, 2, 2));
        assertNull(Device.tap(card, card.getWidth() / 2f, card.getHeight() - 2));
    }

    @Test
    public void clockShowsTheCurrentTime() {
        StartActivity activity = Device.startHome();
        // The first child's string form is split on ':' or '.', so "9:05" gives 9 * 60 + 5 = 545
        // minutes.
        String[] time = ((ViewGroup) Device.card(activity, R.id.clockFragment)).getChildAt(0).toString().split("[:.]");
        Calendar now = Calendar.getInstance();
        int shown = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
        // Calendar.HOUR is the 12-hour field (0 to 11). A difference of at most one minute allows
        // for the minute changing between drawing and reading.
        int expected = now.get(Calendar.HOUR) * 60 + now.get(Calendar.MINUTE);
        assertTrue(Math.abs(expected - shown) <= 1);
    }

    @Test
    public void batteryShowsTheStickyLevelAndAnimatesWhileCharging() throws Exception {
        // 45 of 50 is 90 percent, and the gradient colour at 90 differs from the one asserted at
        // 10 below.
        battery(45, 50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        BatteryStatus view = Device.startHome().findViewById(R.id.batteryStatus);
        assertEquals(90, Device.field(view, "percent"));
        assertEquals(Color.rgb(39, 0xBF, 0), Device.field(view, "gradientColor"));

        // A new sticky broadcast updates the live view without restarting the home.
        battery(10, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(10, Device.field(view, "percent"));
        assertEquals(Color.rgb(0xFF, 53, 0), Device.field(view, "gradientColor"));

        battery(10, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        // While charging, the level field moves on over time while percent stays at the battery's
        // 10. After 1.1 seconds, level reads 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(20, Device.field(view, "level"));
        assertEquals(10, Device.field(view, "percent"));

        // Once discharging again, level is back at the battery's 10 after the same wait.
        battery(10, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(10, Device.field(view, "level"));
    }

    @Test
    public void phoneTileAsksForTheContactsOnceThenOpensTheGridOrTheDialer() {
        StartActivity activity = Device.startHome();
        View card = Device.card(activity, R.id.phoneFragment);
        // The first tap without READ_CONTACTS starts the permission request, with request code 1.
        Intent request = Device.tapMiddle(card);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // On denial the tile falls back to the dialer and starts exactly one activity.
        Device.answer(activity, request, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_DENIED);
        assertEquals(Intent.ACTION_DIAL, shadowOf(Device.app()).getNextStartedActivity().getAction());
        assertNull(shadowOf(Device.app()).getNextStartedActivity());

        // A denial is not kept: the next tap asks again, and on a grant the contacts grid opens.
        request = Device.tapMiddle(card);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Device.answer(activity, request, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        assertEquals(PhoneActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneTileOpensTheGridWhenAllowedAndTheDialerWithTheSettingOff() {
        // With the permission already granted, no request is made and the grid opens straight
        // away.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        StartActivity activity = Device.startHome();
        View card = Device.card(activity, R.id.phoneFragment);
        assertEquals(PhoneActivity.class.getName(), Device.tapMiddle(card).getComponent().getClassName());

        // Setting "b1" to false through the shared SettingsManager switches the same card to the
        // dialer without a restart.
        SettingsManager.getInstance(activity).putBoolean("b1", false);
        assertEquals(Intent.ACTION_DIAL, Device.tapMiddle(card).getAction());
    }

    @Test
    public void messagesTileOpensTheDefaultSmsApp() {
        // The tile targets the messaging category, limited to the package Robolectric reports as
        // the default.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        StartActivity activity = Device.startHome();
        Intent sms = Device.tapMiddle(Device.card(activity, R.id.smsFragment));
        assertTrue(sms.hasCategory(Intent.CATEGORY_APP_MESSAGING));
        assertEquals("com.android.messaging", sms.getPackage());
    }

    @Test
    public void galleryTileOpensTheGalleryElseAnAppNamedSoElseATellsItIsMissing() {
        // With checkActivities on, Robolectric rejects started intents that no installed activity
        // matches, so the tile's toast fallback is reached when nothing is installed.
        shadowOf(Device.app()).checkActivities(true);
        Device.tapMiddle(Device.card(Device.startHome(), R.id.galleryFragment));
        assertEquals(Device.app().getString(R.string.aa_app_unavailable), ShadowToast.getTextOfLatestToast());

        // An app whose package ends in the name "gallery" is used when no app declares the gallery
        // category.
        Device.installLauncherApp("org.example.gallery", "Pictures");
        Intent byName = Device.tapMiddle(Device.card(Device.startHome(), R.id.galleryFragment));
        assertEquals("org.example.gallery", byName.getComponent().getPackageName());

        // Once an app declares CATEGORY_APP_GALLERY, it wins over the one found by name. Each step
        // starts a fresh home so the tile is built after the install.
        Device.installApp("org.example.photos", "Photos", Intent.CATEGORY_DEFAULT, Intent.CATEGORY_APP_GALLERY);
        Intent gallery = Device.tapMiddle(Device.card(Device.startHome(), R.id.galleryFragment));
        assertTrue(gallery.hasCategory(Intent.CATEGORY_APP_GALLERY));
    }

    @Test
    public void appListPrefersAndroidThenGooglePackagesAndAWholeNameSuffix() {
        // AppList is a singleton, so init is re-run after each install for it to see the new
        // packages.
        AppList apps = AppList.getInstance();
        Device.installLauncherApp("org.gallery", "A");
        Device.installLauncherApp("com.google.gallery", "B");
        apps.init(Device.app());
        // With no com.android package present, com.google wins over org.
        assertEquals("com.google.gallery", apps.getLaunchIntent("gallery", Device.app()).getComponent().getPackageName());
        Device.installLauncherApp("com.android.gallery", "C");
        apps.init(Device.app());
        // Now com.android wins over com.google.
        assertEquals("com.android.gallery", apps.getLaunchIntent("gallery", Device.app()).getComponent().getPackageName());

        Device.installLauncherApp("com.android.deskclock", "D");
        Device.installLauncherApp("org.example.clock", "E");
        apps.init(Device.app());
        // "deskclock" only ends in "clock", so org.example.clock, whose whole last segment is
        // "clock", is preferred despite the com.android prefix.
        assertEquals("org.example.clock", apps.getLaunchIntent("clock", Device.app()).getComponent().getPackageName());
        // With no match, the result is still an intent, but it has no component.
        assertNull(apps.getLaunchIntent("camera", Device.app()).getComponent());
    }

    @Test
    public void touchesWithinAFifthOfTheShorterSideOfTheEdgeAreOutside() {
        View view = new View(Device.app());
        // For a 100 by 200 view the shorter side is 100 and a fifth of it is 20, so x from 20 to
        // 80 and y from 20 to 180 count as inside.
        view.layout(0, 0, 100, 200);
        AppLauncherFragment tile = new AppLauncherFragment();
        float[][] inside = {{20, 20}, {80, 180}, {50, 100}};
        // Each of these points is one pixel past that band, on one of the four sides.
        float[][] outside = {{19, 100}, {81, 100}, {50, 19}, {50, 181}};
        for (float[] p : inside) {
            assertFalse(tile.isOutsideTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0)));
        }
        for (float[] p : outside) {
            assertTrue(tile.isOutsideTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0)));
        }
    }

    @Test
    public void aSettingsIconGivenByTheLayoutGetsTheTouchArea() {
        // settingsTouchArea is static and earlier draws may have set it, so it is emptied first.
        BatteryStatus.settingsTouchArea = new Rect();
        BatteryStatus view = new BatteryStatus(Device.app(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.settingsIcon, "@drawable/ic_star_black_32dp").build());
        view.layout(0, 0, 200, 200);
        // Drawing places the icon's touch area, and the point 190,10 near the top-right corner of
        // the 200-square view must fall inside it.
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertTrue(BatteryStatus.settingsTouchArea.contains(190, 10));
    }

    @Test
    public void aContainerHiddenByItsLayoutGetsItsFrameWhenShown() {
        // The layout attribute hides the container at construction. Making it visible must still
        // give it its background and top padding.
        ContainerView container = new ContainerView(Device.app(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.visibility, "gone").build());
        container.setVisibility(View.VISIBLE);
        assertNotNull(container.getBackground());
        assertTrue(container.getPaddingTop() > 0);
    }
}
