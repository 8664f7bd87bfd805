/*
 * Stand-in for the store's licence library: the obfuscator the policy would keep its cached
 * answers with. The stand-in checker caches nothing, so it holds nothing.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
