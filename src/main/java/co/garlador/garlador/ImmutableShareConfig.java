/*
 * Sharing settings held as nullable fields, with getters supplying defaults: LINK strategy, a
 * fixed message and modal title, an empty id and 0 for no fallback image. createShare builds a
 * Share from the url, data and a referral code. toString gives a readable dump, while writeToJson
 * and appendToBuilder write a summary under a key prefix that records data size, fallback kind and
 * file extension instead of their contents.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.Map;

class ImmutableShareConfig implements JsonWritable {

	String recordingId;
	SharingStrategy strategy;
	Uri url;
	Map<String, Object> data;
	String modalTitle;
	String message;

	String fallbackImageAsset;
	/**
	 * A null value reads as 0 through getFallbackImage, which the summaries treat as no drawable.
	 */
	@DrawableRes Integer fallbackImage;

	@NonNull
	Share createShare(@NonNull ReferralCode code) {
		return new Share(this.url, this.data, code);
	}

	@Keep
	@Nullable
	public Map<String, Object> getData() {
		return data;
	}

	@Keep
	public int getFallbackImage() {
		return (fallbackImage == null ? 0 : fallbackImage);
	}

	@Keep
	@Nullable
	public String getFallbackImageAsset() {
		return fallbackImageAsset;
	}

	@Keep
	@NonNull
	public String getMessage() {
		return message == null ? "Check out this game I'm playing!" : message;
	}

	@Keep
	@NonNull
	public String getModalTitle() {
		return modalTitle == null ? "Share GIF" : modalTitle;
	}

	@Keep
	@NonNull
	public String getRecordingId() {
		return recordingId == null ? "" : recordingId;
	}

	@Keep
	@NonNull
	public SharingStrategy getStrategy() {
		return strategy == null ? SharingStrategy.LINK : strategy;
	}

	@Keep
	@Nullable
	public Uri getUrl() {
		return url;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ShareConfig(");

		sb
				.append("recordingId=").append(recordingId)
				.append(",strategy=").append(strategy == null ? "null" : strategy.name())
				.append(",fallbackImageAsset=").append(fallbackImageAsset == null ? "null" : fallbackImageAsset)
				.append(",fallbackImage=").append(fallbackImage)
				.append(",url=").append((url == null ? "null" : url))
				.append(",data=");
		// A map {a=1, b=2} prints as "(a=1,b=2)" and an empty one as "()".
		if (data == null) {
			sb.append("null");
		} else {
			sb.append("(");
			// Each entry gets a trailing comma that is removed below.
			for (Map.Entry<String, Object> d : data.entrySet()) {
				sb.append(d.getKey()).append("=").append(d.getValue()).append(",");
			}
			if (!data.isEmpty()) {
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.append(")");
		}

		sb.append(",modalTitle=");
		// Only the modal title is quoted; other values print bare.
		if (modalTitle == null) {
			sb.append("null");
		} else {
			sb.append("\"").append(modalTitle).append("\"");
		}

		return sb.append(")").toString();
	}

	@Override
	public void writeToJson(@NonNull final JsonObject output, @NonNull String prefix) {
		// Only the entry count is written, never keys or values; a null map counts as 0.
		output.addProperty(prefix + ".dataSize", (data != null ? data.size() : 0));

		String fallbackImageAsset = getFallbackImageAsset();
		// A drawable fallback takes precedence over an asset; with neither set, no fallback key is
		// written.
		if (getFallbackImage() != 0) {
			output.addProperty(prefix + ".fallback", "bitmap");
		} else if (fallbackImageAsset != null) {
			output.addProperty(prefix + ".fallback", "path");
			output.addProperty(prefix + ".fallbackExt", FileUtils.getExtension(fallbackImageAsset));
		}

		// These use the raw fields, so null values are written as JSON null rather than the getter
		// defaults, unlike strategy.
		output.addProperty(prefix + ".message", this.message);
		output.addProperty(prefix + ".modalTitle", this.modalTitle);
		output.addProperty(prefix + ".strategy", this.getStrategy().toString());
		// The url key is left out entirely when url is null.
		if (this.url != null) {
			output.addProperty(prefix + ".url", this.url.toString());
		}
	}

	@Override
	public void appendToBuilder(@NonNull StringBuilder builder, @NonNull String prefix) {
		String fallbackImageAsset = getFallbackImageAsset();
		builder
				.append(prefix).append(".dataSize=").append(data != null ? data.size() : 0)
				.append(" ")
				.append(prefix).append(".fallback=");
		// With neither fallback set, ".fallback=" is still written with an empty value, unlike
		// writeToJson, which omits the key.
		if (getFallbackImage() != 0) {
			builder.append("bitmap");
		} else if (fallbackImageAsset != null) {
			builder.append("path")
					.append(" ")
					.append(prefix).append(".fallbackExt=")
					.append(FileUtils.getExtension(fallbackImageAsset));
		}
		builder
				.append(" ")
				.append(prefix).append(".message=");
		InstrumentedAction.appendValue(builder, this.message);
		builder
				.append(" ")
				.append(prefix).append(".modalTitle=");
		InstrumentedAction.appendValue(builder, this.modalTitle);
		builder
				.append(" ")
				.append(prefix).append(".strategy=")
				.append(this.getStrategy().toString())
				.append(" ")
				.append(prefix).append(".url=");
		// A null url still produces a ".url=" entry, with formatting left to appendValue.
		InstrumentedAction.appendValue(builder, this.url != null ? this.url.toString() : null);
	}
}
