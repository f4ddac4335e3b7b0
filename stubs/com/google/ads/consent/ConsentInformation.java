// Stand-in for the consent SDK's consent information (not served by any registry): a(context)
// gives the instance, b() tells whether the user is tagged as under the age of consent, which no
// one is here.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    public static ConsentInformation a(Context context) {
        return new ConsentInformation();
    }

    public boolean b() {
        return false;
    }
}
