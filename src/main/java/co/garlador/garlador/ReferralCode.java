/*
 * Identifies a share by a user id plus a share id. When no usable user id was given, the id is
 * read from the app's stored preferences each time it is needed, so toString, equals and hashCode
 * can change once that preference is written.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

public class ReferralCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userId;
    private final String shareId;

    ReferralCode(@Nullable String userId, @Nullable String shareId) {
        // A user id shorter than 8 characters is dropped. For example, "abc" becomes null, and the
        // preference lookup is used instead.
        this.userId = userId != null && userId.length() >= 8 ? userId : null;
        this.shareId = shareId;
    }

    @Nullable
    private String resolveUserId() {
        if (userId != null) {
            return userId;
        } else {
            return AppComponents.getInstance().getPreferences().getString("garlador-referral-link", null);
        }
    }

    boolean hasUserId() {
        return resolveUserId() != null;
    }

    @Override
    public boolean equals(@Nullable Object rhs) {
        if (this == rhs) {
            return true;
        }
        if (rhs == null || ReferralCode.class != rhs.getClass()) {
            return false;
        }

        ReferralCode that = (ReferralCode) rhs;
        // Codes are equal when their joined ids match. For example, user "abcdefgh" with share
        // "42" gives "abcdefgh42".
        return this.toString().equals(that.toString());
    }

    @Keep
    @NonNull
    public String getShareId() {
        return shareId != null ? shareId : "";
    }

    @Keep
    @NonNull
    public String getUserId() {
        try {
            String resolvedUserId = resolveUserId();
            return resolvedUserId != null ? resolvedUserId : "";
        } catch (RuntimeException e) {
            Logger.logException(e);
            return "";
        }
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    @NonNull
    public String toString() {
        return toString(false);
    }

    @Keep
    @NonNull
    public String toString(boolean detailed) {
        if (!detailed) {
            // The compact form joins the ids with no separator. Share sends this value as the "_m"
            // query parameter.
            return getUserId() + getShareId();
        }
        return String.format(Locale.ENGLISH, "ReferralCode(userId=\"%s\", shareId=\"%s\")", getUserId(), getShareId());
    }
}
