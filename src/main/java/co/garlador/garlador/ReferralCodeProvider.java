package co.garlador.garlador;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.security.SecureRandom;

/**
 * Makes referral codes: the user id kept in the preferences plus a new share id.
 */
class ReferralCodeProvider {

    /**
     * Changing this key loses the stored user id, so every install gets a new one.
     */
    static final String PREF_USER_ID = "garlador-referral-link";
    private static final int USER_ID_LENGTH = 8;
    /**
     * 62 characters; nextInt draws each one with equal chance.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final SecureRandom random = new SecureRandom();
    private final SharedPreferences preferences;

    ReferralCodeProvider(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    private String randomId(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    @NonNull
    synchronized ReferralCode get() {
        String userId = preferences.getString(PREF_USER_ID, null);
        if (userId == null) {
            userId = randomId(USER_ID_LENGTH);
            preferences.edit().putString(PREF_USER_ID, userId).apply();
        }
        return new ReferralCode(userId, randomId(USER_ID_LENGTH));
    }

    /**
     * The inverse of ReferralCode.toString(): the first 8 characters are the user id, the rest
     * the share id; a shorter id is a share id alone.
     */
    @NonNull
    ReferralCode createFromId(@NonNull String id) {
        // An id of exactly 8 characters gives the user id and an empty share id.
        if (id.length() < USER_ID_LENGTH) {
            return new ReferralCode(null, id);
        }
        return new ReferralCode(id.substring(0, USER_ID_LENGTH), id.substring(USER_ID_LENGTH));
    }
}
