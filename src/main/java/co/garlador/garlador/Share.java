/*
 * Holds one share: a referral code, a relative URL, a metadata map, a state and two timestamps,
 * plus flags set later. The constructor keeps only the path, query and fragment of the given URL.
 * buildShareUrl later puts an https host and a base path in front and adds the referral code as a
 * query parameter. Shares sort newest first by creation time. The package-private setters let
 * ShareSerializer restore the saved fields after construction.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds data describing a share.
 */
public class Share implements Serializable, Comparable<Object> {

    private static final long serialVersionUID = 1L;

    @SerializedName(value = "id")
    @NonNull
    private ReferralCode referralCode;
    @SerializedName(value = "url")
    private Uri url;
    @SerializedName(value = "state")
    private ShareState state;
    @SerializedName(value = "isSubmitted")
    private boolean isSubmitted = false;
    @SerializedName(value = "createdAt")
    private Date createdAt;
    @SerializedName(value = "updatedAt")
    private Date updatedAt;
    @SerializedName(value = "gifState")
    private String gifState;
    @SerializedName(value = "mediaId")
    private String mediaId;
    @SerializedName(value = "data")
    private Map<String, Object> data;
    @SerializedName(value = "baseUrl")
    private String baseUrl;

    Share(@Nullable Uri url, @Nullable Map<String, Object> data, @NonNull ReferralCode referralCode) {

        this.referralCode = referralCode;
        this.state = ShareState.SENT;
        // Both timestamps start as the same Date, so a new share has updatedAt equal to createdAt.
        this.updatedAt = this.createdAt = FileUtils.now();

        // A null map becomes an empty HashMap, so a share built here always has a map to add to or
        // serialize.
        this.data = data == null ? new HashMap<String, Object>() : data;
        copyUrl(url);
    }

    /**
     * Keeps only the path, query and fragment of the passed in URL.
     * Falls back to "/" when there is no URL or it cannot be copied.
     * @param url the url to copy
     */
    private void copyUrl(@Nullable Uri url) {
        if (url == null) {
            this.url = Uri.parse("/");
            return;
        }
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.encodedPath(url.getEncodedPath());
            builder.encodedQuery(url.getEncodedQuery()).encodedFragment(url.getEncodedFragment());
            this.url = builder.build();
        } catch (RuntimeException e) {
            Logger.logException(e);
            this.url = Uri.parse("/");
        }
    }

    public int compareByCreatedAt(@NonNull Share other) {
        // The operands are reversed, so a newer share compares as smaller and sorting puts the
        // newest first.
        return other.createdAt.compareTo(this.createdAt);
    }

    @NonNull
    Uri buildShareUrl(@NonNull String baseUrl, @Nullable String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(baseUrl);
        // The caller's path starts the result, and the stored URL's path is appended after it.
        builder.encodedPath(path == null || path.isEmpty() ? "/" : path);

        // A stored path of "/" adds nothing. Otherwise its leading slash is removed before it is
        // appended. For example, base path "/p" plus stored "/a" gives "/p/a".
        String urlPath = this.url.getEncodedPath().equals("/") ? "" : this.url.getEncodedPath();
        if (urlPath.startsWith("/")) {
            urlPath = urlPath.substring(1);
        }
        if (!urlPath.isEmpty()) {
            builder.appendEncodedPath(urlPath);
        }

        // The stored query must be set before the referral parameter is appended, because
        // encodedQuery replaces the whole query. For example, query "x=1" with code "abcdefgh42"
        // gives "x=1&_m=abcdefgh42".
        if (this.url.getEncodedQuery() != null) {
            builder.encodedQuery(this.url.getEncodedQuery());
        }
        // The parameter is added only when a user id resolves; a code that has only a share id
        // adds nothing.
        if (referralCode.hasUserId()) {
            builder.appendQueryParameter("_m", referralCode.toString());
        }
        builder.encodedFragment(this.url.getEncodedFragment());
        return builder.build();
    }

    @NonNull
    String getShareId() {
        return referralCode.getShareId();
    }

    void updateBaseUrl(@NonNull Uri url) {
        this.baseUrl = url.getHost() + url.getPath();
    }

    void setState(ShareState state) {
        this.state = state;
    }

    void setBaseUrl(@NonNull String baseUrl) {
        this.baseUrl = baseUrl;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    void setSubmitted(boolean submitted) {
        isSubmitted = submitted;
    }

    void markAsFallback() {
        this.gifState = "fallback";
    }

    void setMediaId(@Nullable String mediaId) {
        this.mediaId = mediaId;
    }

    void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // A non-Share argument throws ClassCastException.
        return compareByCreatedAt((Share)o);
    }

    boolean isFallback() {
        // A share is a fallback only when gifState is exactly "fallback", the value markAsFallback
        // stores.
        return "fallback".equals(this.gifState);
    }

    String getBaseUrl() {
        return baseUrl;
    }

    @Keep
    @NonNull
    public Date getCreatedAt() {
        return createdAt;
    }

    @Keep
    @NonNull
    public Map<String, Object> getData() {
        return data;
    }

    @Keep
    @NonNull
    public String getDataAsJson() {
        return AppComponents.getInstance().getGson().toJson(data);
    }

    @Keep
    @NonNull
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Keep
    @NonNull
    public ShareState getState() {
        return state;
    }

    @Keep
    @NonNull
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    boolean isSubmitted() {
        return isSubmitted;
    }

    @Nullable
    String getMediaId() {
        return mediaId;
    }

    @Override
    @NonNull
    public String toString() {
        // A new ToStringDateFormat is made on each call. The referral code is printed in its
        // detailed form.
        final DateFormat dateFormat = new ToStringDateFormat();
        return String.format(
                Locale.ENGLISH,
                "Share(state=%s, referralCode=%s, url=\"%s\", data=%s, createdAt=%s, updatedAt=%s)",
                state,
                referralCode.toString(true),
                url,
                data,
                dateFormat.format(createdAt),
                dateFormat.format(updatedAt));
    }
}
