/*
 * Hands out increasing request codes from one process-wide counter. The counter is seeded once
 * from preferences or the clock and written back, so codes continue across runs.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {

    private static final AtomicInteger requestCodes = new AtomicInteger(0);
    private static int lastSavedCode = 0;

    public static int nextCode() {
        return requestCodes.incrementAndGet();
    }

    public static void loadCode(Context context) {
        // Seeds only while the counter is still 0. With no stored code, it uses the low 32 bits of
        // the current millisecond time, which may be negative as an int.
        if (requestCodes.get() == 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (preferences != null) {
                int code = preferences.getInt("last_request_code", 0);

                if (code != 0) {
                    requestCodes.set(code);
                } else {
                    code = (int) (System.currentTimeMillis() & 0xFFFFFFFFL);
                    requestCodes.set(code);
                }
            }
        }
    }

    public static void saveCode(Context context) {
        // Skips the write when nothing changed since the last save. A counter of 0 is bumped to 1
        // first, because loadCode treats a stored 0 as missing.
        if (requestCodes.get() == lastSavedCode) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences != null) {
            if (requestCodes.get() == 0) {
                requestCodes.incrementAndGet();
            }

            preferences.edit().putInt("last_request_code", requestCodes.get()).apply();
            lastSavedCode = requestCodes.get();
        }
    }
}
