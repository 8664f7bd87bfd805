/*
 * Stand-in for the store's licence library. The store's licence server is not here, so this
 * checker always refuses: every check answers "not licensed" (561) and no key, setting or date
 * changes that.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** The reason the store gives for an unlicensed application. */
    private static final int NOT_LICENSED = 561;

    /**
     * Keeps neither the policy nor the key, while the library's checker decodes the key here.
     */
    public LicenseChecker(Context context, l policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.b(NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
