/*
 * Keeps the premium flag in the app's private preferences file, read with a default of false.
 */
package it.mm.android.relaxnoise;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in {@link SharedPreferences}.
 */
public class Preferences {
    private static final String KEY_PREMIUM = "premium";
    private final SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences("relaxnoise", Context.MODE_PRIVATE);
    }

    public boolean isPremium() {
        return sharedPreferences.getBoolean(KEY_PREMIUM, false);
    }

    public void setPremium(boolean premium) {
        // apply() writes to disk in the background, while the in-memory value reads back at once.
        sharedPreferences.edit().putBoolean(KEY_PREMIUM, premium).apply();
    }
}
