/*
 * Wraps one process-wide SharedPreferences file with typed reads and writes, and signals
 * BackupManager after the writes that call for a backup. It also binds the settings screen's
 * contacts switch to the "b1" key, so each toggle is written and backed up at once.
 */
package pt.jalbezo.easylauncher.trial;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.Switch;

import pt.jalbezo.easylauncher.R;

/**
 * Keeps the app's settings in the "settings" preferences, the file that PrefsBackupAgent backs up.
 */
public final class SettingsManager {


    /**
     * Created on the first getInstance call and kept for the process; tests clear it through
     * Device.newProcess.
     */
    private static SettingsManager instance = null;
    private final SharedPreferences preferences;
    private final BackupManager backupManager;

    private SettingsManager(Context context) {

        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        backupManager = new BackupManager(context);
    }

    public static SettingsManager getInstance(Context context) {

        if (instance == null) {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an activity.
            instance = new SettingsManager(context.getApplicationContext());
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public long getLong(String key) {
        // A missing key reads as 0.
        return preferences.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // read right after sees the new value.
        preferences.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /* Writes the value and tells the backup service that the settings changed */
    public void putBooleanAndBackup(String key, boolean value) {
        putBoolean(key, value);
        // The value is written first, so the backup that dataChanged schedules finds it.
        backupManager.dataChanged();
    }

    public boolean isPremium() {
        return getBoolean("b3", false);
    }

    /* "b1": the phone tile opens the contacts grid instead of the dialer */
    public void bindSwitches(Activity activity) {

        Switch phoneSwitch = (Switch) activity.findViewById(R.id.phoneContactsSwitch);
        // A switch never touched shows as on, since the default is true.
        phoneSwitch.setChecked(getBoolean("b1", true));
        phoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putBooleanAndBackup("b1", isChecked);
            }
        });
    }
}
