/*
 * Test helpers that play the device around the app under Robolectric. They register packages in
 * the shadow package manager, reset the app's static singletons by reflection, drive activities,
 * and feed in touches and permission answers. Each test should call newProcess first, since static
 * fields and the AppList instance survive from one test to the next. What the app started is read
 * back from the shadow application's queue of started activities.
 */
package pt.jalbezo.easylauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;

import pt.jalbezo.easylauncher.trial.AppList;
import pt.jalbezo.easylauncher.trial.BillingManager;
import pt.jalbezo.easylauncher.trial.PermissionHelper;
import pt.jalbezo.easylauncher.trial.PremiumState;
import pt.jalbezo.easylauncher.trial.SettingsManager;

/**
 * Sets up what the device would have for the app (installed apps, its install time), and clears
 * the app's per-process singletons, which outlive a test under Robolectric.
 */
public final class Device {
    private Device() {
    }

    public static Application app() {
        // The test application that Robolectric creates for the current test.
        return RuntimeEnvironment.getApplication();
    }

    public static ShadowPackageManager packages() {
        return shadowOf(app().getPackageManager());
    }

    /** A new process: the singletons start empty, and the app was installed this long ago. */
    public static void newProcess(long installedMillisAgo) throws Exception {
        // Static fields take null as the target. AppList is kept but its cached fields are nulled,
        // so getInstance still returns the same object.
        setField(BillingManager.class, null, "instance", null);
        setField(SettingsManager.class, null, "instance", null);
        setField(StartActivity.class, null, "billingDialogShown", false);
        setField(PermissionHelper.class, null, "contactsRequested", false);
        for (String name : new String[]{"packageNames", "packageManager", "sections"}) {
            setField(AppList.class, AppList.getInstance(), name, null);
        }
        // PremiumState keeps its own instance, so it is reset through its setter rather than
        // replaced.
        PremiumState.getInstance().setPremium(false);
        // The install time is counted back from now. For example, installedMillisAgo of one hour
        // makes the app look installed an hour ago to any code reading firstInstallTime.
        packages().getInternalMutablePackageInfo(app().getPackageName()).firstInstallTime =
                System.currentTimeMillis() - installedMillisAgo;
    }

    public static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        // Only fields declared by that exact class are found, not inherited ones; a missing name
        // throws NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Reads a private field of the object, declared by its own class. */
    public static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Installs an app with one activity answering MAIN and each given category. */
    public static void installApp(String packageName, String label, String... categories) {
        // The package and its activity share one ApplicationInfo, so both report the same package.
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        activity.applicationInfo = applicationInfo;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = applicationInfo;
        // The package is installed before the activity is added, and both come before the filter,
        // which refers to the activity by its component name.
        packages().installPackage(info);
        packages().addOrUpdateActivity(activity);
        // With no categories the filter answers MAIN alone; installLauncherApp adds LAUNCHER so
        // the app shows among launchable apps.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) {
            filter.addCategory(category);
        }
        packages().addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
    }

    public static void installLauncherApp(String packageName, String label) {
        installApp(packageName, label, Intent.CATEGORY_LAUNCHER);
    }

    /** Opens the home screen as the HOME intent does, and waits for the licence answer. */
    public static StartActivity startHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // setup takes the activity through create, start and resume, with the HOME intent as its
        // launch intent.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, home).setup().get();
        // Returns once the "dialog" fragment appears, or after the five-second limit with it still
        // missing; the caller gets the activity either way.
        waitFor(activity, "dialog");
        return activity;
    }

    /** The tile's card: the fragment's root view, which takes the fragment's id. */
    public static View card(Activity activity, int fragmentId) {
        // Here the fragment ids are the ids of the fragments' root views, so a plain view lookup
        // returns the card.
        return activity.findViewById(fragmentId);
    }

    /** Touches the card at x, y and returns the activity that it started, if any. */
    public static Intent tap(View card, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up land at the same point 10 ms apart, a short press that a click listener sees
        // as a tap.
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the looper for 100 ms of clock time lets the posted click handling run before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Takes the next started intent off the shadow queue, so a second call does not see it
        // again; null when nothing was started.
        return shadowOf(app()).getNextStartedActivity();
    }

    public static Intent tapMiddle(View card) {
        // For example, a card 200 wide and 100 high is touched at 100, 50.
        return tap(card, card.getWidth() / 2f, card.getHeight() / 2f);
    }

    /** Answers a permission request as the system's dialog does. */
    public static void answer(Activity activity, Intent request, String permission, int result) {
        // The two extras carry one permission name and one result, the arrays found in the reply
        // to a permission request, so each call answers a single permission.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** Runs the main looper until the fragment with this tag is shown, for at most five seconds. */
    public static Fragment waitFor(Activity activity, String tag) {
        // The deadline uses real time, so the wait also covers background threads that the idle
        // call alone does not run.
        long end = System.currentTimeMillis() + 5000;
        Fragment fragment;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            fragment = activity.getFragmentManager().findFragmentByTag(tag);
        } while (fragment == null && System.currentTimeMillis() < end && sleep());
        return fragment;
    }

    private static boolean sleep() {
        try {
            // Ten milliseconds between polls gives other threads time to post to the main looper.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }
}
