/*
 * Stand-in for the store's licence library: the policy that the checker is given. The stand-in
 * checker always refuses, so the policy keeps no state.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class l {
    public l(Context context, AESObfuscator obfuscator) {
    }
}
