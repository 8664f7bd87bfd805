/*
 * Singleton that decides whether the app may be used: either premium or a trial period measured in
 * seconds. Construction reads and repairs the trial timestamps in SettingsManager, requests a
 * backup restore when preferences are empty, and binds the store's billing service if the store
 * app is installed. Once the service connects, queryPurchases sets the premium flag from owned
 * items, and canUse combines that flag with the remaining trial time. release unbinds and drops
 * the instance, so the next getInstance builds a new one.
 */
package pt.jalbezo.easylauncher.trial;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.text.DateFormat;
import java.util.ArrayList;

import pt.jalbezo.easylauncher.R;

public final class BillingManager {


    private final SettingsManager storage;
    private static BillingManager instance = null;

    /**
     * Field initializers, including checkPending = true and serviceConnection, run before this
     * body whatever their textual position.
     */
    private BillingManager(Context context) {

        packageManager = context.getPackageManager();
        packageName = context.getPackageName();
        resources = context.getResources();

        storage = SettingsManager.getInstance(context);

        initTrialState(context);

        if (isVendingInstalled()) {

            bindBillingService(context);

        }
    }

    private long readTimestamp(String prefName) {

        return storage.getLong(prefName);
    }


    public static BillingManager getInstance(Context context) {

        // Only the first call's Context is used; it must be an Activity when preferences are
        // empty, because the restore observer casts it.
        if (instance == null) {
            instance = new BillingManager(context);
        }
        return instance;
    }


    private void writeTimestamp(String prefName, long value) {

        storage.putLong(prefName, value);
    }


    private SharedPreferences prefs = null;

    private void bindBillingService(Context context) {

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // serviceBound records whether bindService accepted the request; billingService stays null
        // until onServiceConnected runs.
        serviceBound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private SharedPreferences getPrefs(Context context) {


        if (prefs == null) {

            prefs = SettingsManager.getInstance(context).getPreferences();
        }
        return prefs;
    }

    private void initTrialState(final Context context) {

        boolean fastStart = false;

        // Empty preferences mean no stored state, so a restore from backup is requested, and
        // fastStart then stops this run from calling dataChanged.
        if (getPrefs(context).getAll().isEmpty()) {

            RestoreObserver restoreObserver = new RestoreObserver() {
                @Override
                public void restoreFinished(int error) {
                    super.restoreFinished(error);
                    // After a successful restore the cached prefs are dropped, the activity passed
                    // in is finished and the process is killed, so the restored values are read on
                    // the next start.
                    if (error == 0) {

                        prefs = null; // Invalidate
                        ((Activity) context).finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            };

            BackupManager backupManager = new BackupManager(context);
            backupManager.requestRestore(restoreObserver);
            fastStart = true;


        }

        // All trial timestamps are in seconds since the epoch.
        long curTime = System.currentTimeMillis() / 1000;

        long initialInstall;

        try {

            initialInstall = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).firstInstallTime / 1000;

        } catch (PackageManager.NameNotFoundException e) {

            initialInstall = curTime;
        }


        boolean writeBack = false;

        firstInstall = readTimestamp("f1");
        // The stored first install may only move earlier: it is replaced when missing or later
        // than the package's firstInstallTime. A stored 900 with an install time of 1000 is kept;
        // a stored 1100 becomes 1000.
        if ((firstInstall == 0) || (firstInstall > initialInstall)) {
            firstInstall = initialInstall;
            writeTimestamp("f1", firstInstall);
            writeBack = true;
        }

        long trialState = readTimestamp("f2");

        // A start later than now is discarded and, like a missing one, replaced by firstInstall.
        if (trialState > System.currentTimeMillis() / 1000) {
            trialState = 0;
        }

        if (trialState == 0) {

            trialState = firstInstall;

            writeTimestamp("f2", trialState);

            if (!fastStart) writeBack = true;
        }

        this.trialStart = trialState;

        // setPremium returns whether the flag changed; a change or a repaired timestamp is
        // reported to the backup service unless fastStart is set.
        boolean premiumChanged = setPremium(storage.isPremium());

        if (premiumChanged || writeBack) {
            if (!fastStart) {
                BackupManager backupManager = new BackupManager(context);
                backupManager.dataChanged();
            }
        }

    }

    /**
     * Cleared after the first isVendingInstalled call so the package lookup runs only once per
     * instance.
     */
    private boolean checkPending = true;
    private boolean vendingInstalled = false;
    private boolean premium = false;

    private PackageManager packageManager = null;


    private Resources resources = null;
    private long trialStart = 0;
    private long firstInstall = 0;
    private long lastPurchaseCheck = 0;

    private IInAppBillingService billingService = null;

    private final String packageName;

    private boolean serviceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            queryPurchases();
        }
    };

    /**
     * Looks for the "freemium" item among purchases; a non-zero response code, a missing list or a
     * RemoteException leaves freemiumInstalled false, which then clears premium.
     */
    private void queryPurchases() {

        if (billingService != null) {
            Bundle ownedItems;

            boolean freemiumInstalled = false;
            try {

                ownedItems = billingService.getPurchases(3, packageName, "inapp", null);

                if (ownedItems.getInt("RESPONSE_CODE") == 0) {

                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");


                    if (ownedSkus != null) {

                        for (int i = 0; i < ownedSkus.size(); ++i) {


                            if (ownedSkus.get(i).equals("freemium")) {

                                freemiumInstalled = true;
                                break;
                            }

                        }
                    }
                }

                lastPurchaseCheck = System.currentTimeMillis();


            } catch (RemoteException e) {

            }

            setPremium(freemiumInstalled);
        }
    }

    private boolean hasTrialTimeLeft() {

        return (getTrialSecondsLeft() > 0);
    }


    private boolean isVendingInstalled() {
        if (checkPending) {
            checkPending = false;

            ApplicationInfo info = null;
            try {

                info = packageManager.getApplicationInfo("com.android.vending", 0);

            } catch (PackageManager.NameNotFoundException e) {
                vendingInstalled = false;
            }

            if (info != null) vendingInstalled = true;
        }

        return vendingInstalled;
    }

    public PendingIntent getBuyIntent() {


        PendingIntent buyIntent = null;
        if (billingService != null) {
            try {
                Bundle buyIntentBundle = billingService.getBuyIntent(
                        3, packageName, "freemium", "inapp",
                        "YOUR_DEVELOPER_PAYLOAD");
                buyIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
            } catch (RemoteException e) {

            }

        }
        return buyIntent;
    }

    public String formatRemaining(int trialTime) {

        String result = "";

        // Splits seconds into the largest units first and omits zero units: 694861 gives "1W 1D 1H
        // 1m 1s" and 3600 gives "1H ". Zero or a negative value yields the none string resource.
        int week = 60 * 60 * 24 * 7;
        int day = 60 * 60 * 24;
        int hour = 60 * 60;
        int min = 60;

        int count = trialTime / week;

        if (count > 0) {
            result += count + "W ";
            trialTime -= week * count;
        }

        count = trialTime / day;

        if (count > 0) {
            result += count + "D ";
            trialTime -= day * count;
        }

        count = trialTime / hour;

        if (count > 0) {
            result += count + "H ";
            trialTime -= hour * count;
        }

        count = trialTime / min;

        if (count > 0) {
            result += count + "m ";
            trialTime -= min * count;
        }

        if (trialTime > 0) {
            result += trialTime + "s";
        }

        if (result.isEmpty()) {
            result = (String) resources.getText(R.string.aa_trial_remaining_time_none);
        }

        return result;

    }

    public boolean setPremium(boolean premium) {

        // Writes to storage only when the value changes, and reports that change to the caller.
        if (premium != this.premium) {
            this.premium = premium;

            storage.putBoolean("b3", this.premium);

            return true;
        }

        return false;
    }

    public String getTrialStartDate() {

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        // firstInstall is in seconds, so it is scaled to milliseconds and formatted as a long date
        // in the default locale.
        return (dateFormat.format(1000L * firstInstall));
    }

    public void release(Context context) {

        if (serviceBound) {
            serviceBound = false;
       }


        // unbindService throws when the connection is not bound, which the catch absorbs.
        if (serviceConnection != null) {


            try {
                context.unbindService(serviceConnection);
            } catch (RuntimeException ignored) {
            }
        }

        // Drops the singleton so the next getInstance re-runs trial setup and binding.
        instance = null;

    }

    public int getTrialSecondsLeft() {

        /* The trial lasts 60 hours from its start */
        int timeLeft = (int) (trialStart + 60 * 60 * 60 - (System.currentTimeMillis() / 1000));
        // Expired trials report 0 rather than a negative count.
        if (timeLeft <= 0) timeLeft = 0;

        return timeLeft;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean canUse() {
        // Premium wins; otherwise use depends on seconds left in the trial.
        return (isPremium() || hasTrialTimeLeft());
    }

    public boolean isServiceBound() {
        return serviceBound;
    }
}
