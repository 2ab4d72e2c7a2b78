// Stand-in for the Play licensing library's obfuscator (not served here): it only keeps what it is
// given; nothing is obfuscated or stored.
package com.google.android.vending.licensing;

public class AESObfuscator {
    final byte[] salt;
    final String packageName;
    final String deviceId;

    /**
     * Unlike the library's, this derives no key and builds no ciphers.
     */
    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
