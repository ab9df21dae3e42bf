package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder for configuring a share.
 */
public class ShareConfig extends ImmutableShareConfig {

    @Keep
    public ShareConfig() {}

    /**
     * Creates an `ImmutableShareConfig` by overriding fields present in the original `ImmutableShareConfig` with the fields present in the `ShareConfig`.
     * Nested fields, e.g. the custom payload, are merged.
     * A new ImmutableShareConfig object is always created.
     */
    @NonNull
    ImmutableShareConfig merge(@Nullable ShareConfig overrides) {

        // Always returns a new object, so neither this config nor overrides is changed by later
        // edits to the result.
        final ImmutableShareConfig mergedImmutableShareConfig = new ImmutableShareConfig();

        // data
        if (this.data != null) {
            // The data map is copied, not shared, so putAll below cannot alter this.data.
            mergedImmutableShareConfig.data = new HashMap<>();
            mergedImmutableShareConfig.data.putAll(this.data);
        }

        if (overrides == null) {
            mergedImmutableShareConfig.recordingId = this.recordingId;
            mergedImmutableShareConfig.fallbackImage = this.fallbackImage;
            mergedImmutableShareConfig.fallbackImageAsset = this.fallbackImageAsset;
            mergedImmutableShareConfig.url = this.url;
            mergedImmutableShareConfig.strategy = this.strategy;
            mergedImmutableShareConfig.message = this.message;
            mergedImmutableShareConfig.modalTitle = this.modalTitle;
            return mergedImmutableShareConfig;
        }

        // puts all other simple fields
        mergedImmutableShareConfig.recordingId = overrides.recordingId == null ? this.recordingId : overrides.recordingId;
        // fallbackImage is checked against null, so a value of 0 set in overrides still
        // overrides.
        mergedImmutableShareConfig.fallbackImage = overrides.fallbackImage == null ? this.fallbackImage : overrides.fallbackImage;
        mergedImmutableShareConfig.fallbackImageAsset = overrides.fallbackImageAsset == null ? this.fallbackImageAsset : overrides.fallbackImageAsset;
        mergedImmutableShareConfig.url = overrides.url == null ? this.url : overrides.url;
        mergedImmutableShareConfig.strategy = overrides.strategy == null ? this.strategy : overrides.strategy;
        mergedImmutableShareConfig.message = overrides.message == null ? this.message : overrides.message;

        // data
        if (overrides.data != null) {
            if (mergedImmutableShareConfig.data == null) {
                mergedImmutableShareConfig.data = new HashMap<>();
            }
            // Keys in overrides replace equal keys from this config; other keys from both
            // are kept, e.g. {a:1,b:2} merged with {b:3} gives {a:1,b:3}.
            mergedImmutableShareConfig.data.putAll(overrides.data);
        }

        mergedImmutableShareConfig.modalTitle = overrides.modalTitle == null ? this.modalTitle : overrides.modalTitle;

        return mergedImmutableShareConfig;
    }

    /**
     * Set (domain-specific) metadata for a share.
     *
     * @param data   metadata for this share
     */
    @Keep
    public ShareConfig data(@Nullable Map<String, Object> data) {
        // The map is stored by reference, so later changes by the caller are seen here.
        this.data = data;
        return this;
    }

    /**
     * Set (domain-specific) metadata for a share from a JSON string.
     *
     * @param data   metadata as a JSON string for this share
     */
    @Keep
    public ShareConfig dataAsJson(@Nullable String data) {
        // A null string clears the data; malformed JSON makes Gson throw.
        this.data = data == null ? null : AppComponents.getInstance().getGson().fromJson(data, ShareSerializer.dataMapType);
        return this;
    }

    /**
     * Set the fallback image to be used for this share.
     *
     * @param fallbackImage resource for fallback image
     */
    @Keep
    public ShareConfig fallbackImage(@DrawableRes int fallbackImage) {
        this.fallbackImage = fallbackImage;
        return this;
    }

    /**
     * Set the fallback image asset to be used for this share.
     *
     * @param fallbackImageAsset the fallback image asset
     */
    @Keep
    public ShareConfig fallbackImageAsset(@Nullable String fallbackImageAsset) {
        this.fallbackImageAsset = fallbackImageAsset;
        return this;
    }

    /**
     * Set a custom message when sharing.
     * @param message used as message when sharing
     */
    @Keep
    public ShareConfig message(@Nullable String message) {
        this.message = message;
        return this;
    }

    /**
     * Set a custom modal title
     * @param modalTitle used as modal title when opening the modal
     */
    @Keep
    public ShareConfig modalTitle(@Nullable String modalTitle) {
        this.modalTitle = modalTitle;
        return this;
    }


    /**
     * Set the recording id for this share.
     *
     * @param recordingId identifier of the recording
     * @return builder instance with identifier set
     */
    @Keep
    public ShareConfig recordingId(@Nullable String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    /**
     * Set the sharing strategy for this share.
     *
     * @param strategy the sharing strategy
     */
    @Keep
    public ShareConfig strategy(@NonNull SharingStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    /**
     * Set the share url to be used for this share.
     *
     * @param url uri
     */
    @Keep
    public ShareConfig url(@Nullable Uri url) {
        this.url = url;
        return this;
    }
}
