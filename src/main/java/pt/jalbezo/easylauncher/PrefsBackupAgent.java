/*
 * Registers the "settings" shared preferences file with Android backup under the key "prefs".
 */
package pt.jalbezo.easylauncher;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class PrefsBackupAgent extends BackupAgentHelper {
	@Override
	public void onCreate() {
		SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, "settings");
		addHelper("prefs", prefs);
	}
}
