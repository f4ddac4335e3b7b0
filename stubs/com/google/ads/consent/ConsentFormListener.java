// Stand-in for the consent SDK's form listener (not served by any registry). a() is "form loaded",
// a(ConsentStatus) "form closed" and b() "form error", the names that
// MivorioApplication.ConsentListener overrides.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void a() {
    }

    public void a(ConsentStatus consentStatus) {
    }

    public void b() {
    }
}
