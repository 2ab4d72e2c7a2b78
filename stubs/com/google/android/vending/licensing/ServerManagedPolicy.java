// Stand-in for the Play licensing library's server-managed policy (not served here): it holds the
// context and obfuscator; the stand-in server below decides alone.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    final Context context;
    final AESObfuscator obfuscator;

    /**
     * Unlike the library's, this loads no saved licence state.
     */
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
