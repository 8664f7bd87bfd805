package pt.jalbezo.easylauncher;

public class KeyHolder {


    /* Salt for the license data obfuscator; replace with your own random bytes */
    static final byte[] keyBytes = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0
    };
}
