// Stand-in for the Play licensing library's callback (not served here), under the names its
// callers use: a() allow, a(int) don't allow with a Policy reason, b(int) application error.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void a();

    void a(int policyReason);

    void b(int applicationErrorCode);
}
