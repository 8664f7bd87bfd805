/*
 * Checks the settings screen, and the trial, billing and backup code behind it, on a clean process
 * for each test. Time is shifted by giving the install an age through Device.newProcess. The store
 * is reached by binding its billing service to a provided binder; with no store installed the bind
 * finds nothing. Purchase results are fed straight into onActivityResult, and toasts are read back
 * through ShadowToast.
 */
package pt.jalbezo.easylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import pt.jalbezo.easylauncher.trial.BillingManager;
import pt.jalbezo.easylauncher.trial.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One hour in milliseconds, the unit Device.newProcess takes.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Before
    public void setUp() throws Exception {
        // Each test starts with cleared singletons and an app installed just now; tests that need
        // an older install call newProcess again.
        Device.newProcess(0);
    }

    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling runs the work posted during setup before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Installs the store with its billing service answering through this stand-in. */
    private static void installStore(IInAppBillingService.Stub service) {
        Device.packages().addPackage("com.android.vending");
        // The intent must name the package. The shadow returns the given binder for any bind with
        // an equal intent.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(Device.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
    }

    @Test
    public void settingsShowTheTrialTickingTheInstallDateAndTheSwitch() throws Exception {
        // Installed an hour and 30 s ago, so 60 hours minus that leaves 58 h 59 m 30 s. That shows
        // as "2D 10H 59m " plus some seconds, which may already have ticked.
        Device.newProcess(HOUR + 30_000);
        // Read back from the package manager after newProcess moved it.
        long installed = Device.app().getPackageManager().getPackageInfo(Device.app().getPackageName(), 0).firstInstallTime;
        SettingsActivity activity = open();
        TextView timeLeft = activity.findViewById(R.id.timeLeft);
        String before = timeLeft.getText().toString();
        assertTrue(before, before.startsWith("2D 10H 59m "));
        Thread.sleep(1100); // the trial counts in real time
        // The sleep moves the real clock that the trial reads, and idling for the same span runs
        // the text refresh the activity posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(before.equals(timeLeft.getText().toString()));
        // The expected date drops the milliseconds, matching a start that is kept in whole
        // seconds.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(installed / 1000 * 1000),
                ((TextView) activity.findViewById(R.id.firstInstall)).getText().toString());

        Switch contacts = activity.findViewById(R.id.phoneContactsSwitch);
        assertTrue(contacts.isChecked());
        // The click toggles the switch, and its listener writes "b1" as false.
        contacts.performClick();
        assertFalse(SettingsManager.getInstance(activity).getBoolean("b1", true));

        Device.installLauncherApp("com.android.settings", "Settings");
        // AppList is reloaded so the newly installed settings app is in it before the menu item
        // looks it up.
        pt.jalbezo.easylauncher.trial.AppList.getInstance().init(Device.app());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // The menu item starts the launcher activity of the system settings package.
        assertEquals("com.android.settings", shadowOf(Device.app()).getNextStartedActivity().getComponent().getPackageName());
        // Navigating up finishes the activity rather than starting another one.
        activity.onNavigateUp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remainingTimeIsShownInWeeksDaysHoursMinutesAndSeconds() {
        BillingManager trial = BillingManager.getInstance(Device.app());
        // Nine days are 1 week and 2 days. The argument is 219 h 4 m 5 s, which is 788645 seconds.
        assertEquals("1W 2D 3H 4m 5s", trial.formatRemaining(((7 + 2) * 24 + 3) * 3600 + 4 * 60 + 5));
        // Zero units are left out: 3605 s is one hour and five seconds.
        assertEquals("1H 5s", trial.formatRemaining(3605));
        assertEquals("none", trial.formatRemaining(0));
    }

    @Test
    public void theTrialLastsSixtyHoursFromTheStoredStart() throws Exception {
        // 59 hours in, one hour of trial is left.
        Device.newProcess(59 * HOUR);
        assertTrue(BillingManager.getInstance(Device.app()).canUse());
        // newProcess keeps the preferences file, so it is cleared here; otherwise the start stored
        // by the first instance would carry over.
        Device.app().getSharedPreferences("settings", 0).edit().clear().commit();
        // 61 hours in, the trial is over.
        Device.newProcess(61 * HOUR);
        assertFalse(BillingManager.getInstance(Device.app()).canUse());

        // A stored start in the future is reset to the first install.
        SettingsManager.getInstance(Device.app()).putLong("f2", System.currentTimeMillis() / 1000 + 3600);
        // Only BillingManager is reset, so the next instance reads the future "f2" that the live
        // SettingsManager holds.
        Device.setField(BillingManager.class, null, "instance", null);
        assertFalse(BillingManager.getInstance(Device.app()).canUse());
        // "f2" holds seconds. After the reset it lies more than 60 hours back, since the install
        // was 61 hours ago.
        assertTrue(SettingsManager.getInstance(Device.app()).getLong("f2") < System.currentTimeMillis() / 1000 - 60 * 3600);
    }

    @Test
    public void unlockIsUnavailableWithoutTheStore() {
        // No store package is installed, so the billing bind finds no service and the button is
        // disabled with the unavailable text.
        Button unlock = open().findViewById(R.id.unlock_fullVersion_button);
        assertFalse(unlock.isEnabled());
        assertEquals(Device.app().getString(R.string.aa_billing_unavailable), unlock.getText().toString());
    }

    @Test
    public void withTheStoreUnlockIsEnabledAndAnUnpaidAccountStaysOnTrial() {
        // A service that overrides nothing, so no purchases come back.
        installStore(new IInAppBillingService.Stub());
        SettingsActivity activity = open();
        Button unlock = activity.findViewById(R.id.unlock_fullVersion_button);
        assertTrue(unlock.isEnabled());
        assertEquals(Device.app().getString(R.string.aa_billing_unlock_full_version), unlock.getText().toString());
        assertFalse(BillingManager.getInstance(activity).isPremium());
        unlock.performClick();
        // With this service the click must start nothing for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void anOwnedFreemiumFoundAtBindMakesItPremium() {
        installStore(new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle owned = new Bundle();
                // Lists "freemium" as owned under INAPP_PURCHASE_ITEM_LIST in the bundle returned
                // from getPurchases.
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("freemium")));
                return owned;
            }
        });
        SettingsActivity activity = open();
        assertTrue(BillingManager.getInstance(activity).isPremium());
        // The premium state also reaches the "b3" setting that SettingsManager.isPremium reads.
        assertTrue(SettingsManager.getInstance(activity).isPremium());
    }

    @Test
    public void purchaseResultsGiveTheirToastsAndOnlyAFreemiumWithThePayloadUnlocks() {
        SettingsActivity activity = open();
        View trial = activity.findViewById(R.id.trialContainer);
        // Toasts are checked after each result because only the latest one is read; a cancel keeps
        // the trial box shown.
        activity.onActivityResult(35283, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.aa_billing_canceled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, trial.getVisibility());

        // A freemium purchase with a different payload gives the error toast and no unlock.
        activity.onActivityResult(35283, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"freemium\",\"developerPayload\":\"other\"}"));
        assertEquals(activity.getString(R.string.aa_billing_error), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.getInstance(activity).isPremium());

        activity.onActivityResult(35283, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"freemium\",\"developerPayload\":\"YOUR_DEVELOPER_PAYLOAD\"}"));
        assertEquals(activity.getString(R.string.aa_billing_thanks_for_your_support), ShadowToast.getTextOfLatestToast());
        assertTrue(BillingManager.getInstance(activity).isPremium());
        // Unlocking hides the trial container.
        assertEquals(View.GONE, trial.getVisibility());
    }

    @Test
    public void theBackedUpSettingsFileIsTheOneKeptAndAFirstStartAsksForARestore() throws Exception {
        PrefsBackupAgent agent = new PrefsBackupAgent();
        agent.onCreate();
        // getDispatcher is public, but the dispatcher's helper map and the helper's group list are
        // private framework fields, read through Device.field.
        Object dispatcher = BackupAgentHelper.class.getMethod("getDispatcher").invoke(agent);
        Object helper = ((Map<?, ?>) Device.field(dispatcher, "mHelpers")).get("prefs");
        // The "prefs" helper must back up exactly the "settings" file, the one SettingsManager
        // writes.
        assertEquals(Arrays.asList("settings"), Arrays.asList((String[]) Device.field(helper, "mPrefGroups")));

        // Creating the billing singleton makes the restore request that logs the warning checked
        // below.
        BillingManager.getInstance(Device.app());
        // The backup service answers API 28 and up with this warning and restores at install instead.
        assertTrue(ShadowLog.getLogsForTag("BackupManager").get(0).msg.startsWith("requestRestore()"));
        // A new BackupManager is shadowed for each check, yet it reports the dataChanged call made
        // through SettingsManager's own instance, so the flag is not tied to one object.
        assertFalse(shadowOf(new BackupManager(Device.app())).isDataChanged());
        SettingsManager.getInstance(Device.app()).putBooleanAndBackup("x1", true);
        assertTrue(Device.app().getSharedPreferences("settings", 0).getBoolean("x1", false));
        assertTrue(shadowOf(new BackupManager(Device.app())).isDataChanged());
    }
}
