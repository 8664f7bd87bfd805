/*
 * Asks for the contacts permission, using one static flag, shared by every activity in the
 * process, to remember that a request is pending.
 */
package pt.jalbezo.easylauncher.trial;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PermissionHelper {


    /* Set while a request is out, so the call that answers it does not ask again */
    private static boolean contactsRequested = false;

    private PermissionHelper() {

    }

    /**
     * True when the contacts may be read. Else asks for them with request code 1, once: the
     * second call, from onRequestPermissionsResult, only returns false after a refusal.
     */
    public static boolean requestContactPermissions(Activity activity) {

        // Runtime permissions start at level 23. Below it, or once granted, the flag is cleared so
        // that a later revoke leads to a fresh request.
        if (Build.VERSION.SDK_INT < 23
                || activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactsRequested = false;
            return true;
        }

        // Trace: the first denied call asks and sets the flag. The result callback's call clears
        // it without asking. The next call asks again.
        if (contactsRequested) {
            contactsRequested = false;
        } else {
            contactsRequested = true;
            activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }

        return false;
    }
}
