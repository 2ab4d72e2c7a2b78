// Stand-in for the Play licensing library's checker and its licence server (neither can be had
// here), under the names its callers use: a(callback) checks, a() ends the checker. The stand-in
// server always refuses: every check answers a(Policy.NOT_LICENSED).
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {
    final Context context;
    final Policy policy;
    final String publicKey;
    private boolean ended;

    public LicenseChecker(Context context, Policy policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    public synchronized void a(LicenseCheckerCallback callback) {
        if (ended) {
            return;
        }
        Log.i("LicenseChecker", "check: not licensed");
        // Answers at once on the caller's thread and ignores policy and publicKey, while the
        // library answers asynchronously.
        callback.a(Policy.NOT_LICENSED);
    }

    public synchronized void a() {
        ended = true;
    }
}
