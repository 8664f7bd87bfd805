/*
 * Stand-in for the store's licence library: the callback that LicenseChecker answers.
 * a: allowed, b: not allowed, c: application error; each with the reason or error code.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void a(int policyReason);

    void b(int policyReason);

    void c(int applicationError);
}
