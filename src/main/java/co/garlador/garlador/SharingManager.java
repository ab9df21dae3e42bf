/*
 * Builds Android share choosers for a recording and keeps a local record of shares as JSON strings
 * in shared preferences. startShare throttles repeated calls through static state, merges the
 * caller's config with the default one, and posts the work to a dedicated handler thread.
 * createShareIntent then creates a Share, prepares its media through encoders or a fallback file,
 * saves it, and builds a chooser whose targets are filtered by package hints and shaped by per-app
 * behavior flags. As a listener on the share store, the class also receives behavior maps, channel
 * selections, finished media files and share updates, and writes them back into its fields, the
 * preferences or the media directory.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

/**
 * Prepares share intents and persists the shares that were made.
 */
class SharingManager implements ShareListener, ChannelListener, MediaReadyListener, BehaviorListener {
    /**
     * Substrings matched with contains() against each resolved package name. buildLabeledIntents
     * compares hint arrays by identity, so only this exact array, not a copy with equal contents,
     * is logged as the mail channel.
     */
    private static final String[] emailPackageHints = {"mail", ".gm", "outlook", "k9"};
    /**
     * Default hints for the three-argument startShare; like the email hints, the array itself is
     * what buildLabeledIntents recognises by identity to log the messages channel.
     */
    private static final String[] messagingPackageHints = {"messaging", "message", "mms", "sms",
            "text", "conversations", "com.calea.echo"};
    /**
     * Window in milliseconds, on the elapsedRealtime clock, in which a new startShare is rejected
     * while a share is still marked in progress.
     */
    private static long minShareIntervalMs = 2000;
    /**
     * Static, so it is shared by every instance; it is read and written only while holding the
     * SharingManager.class monitor, set by startShare and cleared by resetShareInProgress.
     */
    private static boolean shareInProgress = false;
    /**
     * elapsedRealtime of the last accepted startShare; being monotonic, it is not affected by
     * changes to the wall clock.
     */
    private static long lastShareTimeMs = 0;
    final EventTracker eventTracker;
    final AnalyticsTracker analytics;
    final Handler handler;
    final ReferralCodeProvider referralCodeProvider;
    final ShareStore shareStore;
    /**
     * Guards the four behavior map fields, so that onShareBehaviors replaces them as one set and
     * behaviorsFor reads a consistent value.
     */
    private final Object lock = new Object();
    private final Context context;
    private final JsonSerializer serializer;
    private final RecordingManager recordingManager;
    private final SharedPreferences prefs;
    /**
     * Volatile because setShareConfig swaps the whole object while startShare may be merging it on
     * another thread.
     */
    private volatile ShareConfig shareConfig = new ShareConfig();
    private ActivityResolver activityResolver;
    // Run cleanup of activity resolver state at most every 5 minutes
    private long lastCleanupMs = 0;
    /**
     * Holds the channel string from ResolvedActivity.channelFor, not a raw package name, once the
     * user picks a target in the chooser.
     */
    private String selectedPackage;
    /**
     * Behavior map handed to activityResolver.resolve for the link strategy when MP4 is usable;
     * null or empty means the BehaviorDefaults map is used instead. All four maps are replaced
     * together by onShareBehaviors.
     */
    @Nullable
    private Map<String, Integer> linkGifBehaviors;
    @Nullable
    private Map<String, Integer> linkImageBehaviors;
    @Nullable
    private Map<String, Integer> mediaGifBehaviors;
    @Nullable
    private Map<String, Integer> mediaImageBehaviors;

    /**
     * Pulls its collaborators from the AppComponents singleton and registers itself with the share
     * store four times, once per listener interface. The casts pick which registration applies,
     * since this object implements all four.
     */
    public SharingManager(Context context) {
        this.context = context;

        AppComponents components = AppComponents.getInstance();
        serializer = components.getJsonSerializer();
        referralCodeProvider = components.getReferralCodeProvider();
        recordingManager = components.getRecordingManager();
        shareStore = components.getShareStore();
        analytics = components.getAnalyticsTracker();
        shareStore.addListener((MediaReadyListener) this);
        shareStore.addListener((ChannelListener) this);
        eventTracker = components.getEventTracker();
        prefs = AppComponents.getInstance().getPreferences();
        // Work posted through post(), such as StartShareTask, runs on this looper thread instead
        // of the caller's.
        handler = FileUtils.createLooperHandler("ShareThread");
        activityResolver = components.getActivityResolver();
        shareStore.addListener((BehaviorListener) this);
        shareStore.addListener((ShareListener) this);

        // StartupTask runs on the share thread two seconds after construction, not on the
        // constructing thread.
        handler.postDelayed(new StartupTask(this), 2000);
    }

    @NonNull
    private Intent buildSendIntent(@Nullable Uri fileUri, String text, String html,
                                   @Nullable Bundle extras, @Nullable String packageName) {
        // Builds a single ACTION_SEND intent. Without a file it is text/plain; with a file the
        // MIME type comes from the content resolver, and read access is granted both by flag and
        // by an explicit grant to the target package.
        Intent intent = new Intent();
        // A null package becomes the empty string so the equals() check below cannot throw.
        if (packageName == null) {
            packageName = "";
        }
        intent.setAction(Intent.ACTION_SEND);
        if (fileUri == null) {
            intent.setType("text/plain");
        } else {
            ContentResolver cr = context.getContentResolver();
            intent.setType(cr.getType(fileUri));
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }


        // For the YouTube package, the message and link go into EXTRA_SUBJECT, and the body
        // becomes a fixed keyword line followed by the app name.
        if (packageName.equals("com.google.android.youtube")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, text);
            intent.putExtra(Intent.EXTRA_TEXT, "gaming, mobile, android, " +
                    FileUtils.getAppName(context));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // The HTML text is always attached. Caller extras are applied last, so any key they share
        // with the extras above replaces it.
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    private Intent buildChooserIntent(@NonNull PreviewSettings preview, @NonNull String text,
                                      @NonNull String html, @NonNull String shareId,
                                      @NonNull ImmutableShareConfig config,
                                      @Nullable File animationFile,
                                      @Nullable String[] packageHints, @Nullable Bundle extras) {
        // Returns a chooser over the labeled targets. When none resolve, it falls back to the
        // plain system chooser with a single send intent carrying the fallback animation file, or
        // else the recording's GIF.
        List<LabeledIntent> sendIntents = buildLabeledIntents(preview, text, html, animationFile,
                packageHints, extras, config.getStrategy());
        Intent chooser;
        if (sendIntents.isEmpty()) {
            Logger.debug("Unable to create Garlador chooser intent (no intents found to handle media), defaulting to standard system chooser intent for GIFs only.");
            File file;
            if (animationFile != null) {
                file = animationFile;
            } else {
                file = MediaType.GIF.getFile(context, preview.getRecordingId(), preview.getPath());
            }
            // Both extras and the package are null here, so the fallback intent carries no caller
            // extras, and its file is granted only through the intent flag and an empty package
            // name.
            chooser = buildSendIntent(toFileUri(file), text, html, null, null);
            return Intent.createChooser(chooser, config.getModalTitle());
        }

        LabeledIntent regularIntent = null;
        // Safe because the empty case has already returned. With three labeled intents this array
        // has two slots: the first two intents fill it and the third becomes the chooser's main
        // intent.
        LabeledIntent[] labeledSendIntents = new LabeledIntent[sendIntents.size() - 1];
        Iterator<LabeledIntent> iterator = sendIntents.iterator();
        int index = 0;
        // The last intent becomes the chooser's main intent, the others are initial intents
        while (iterator.hasNext()) {
            regularIntent = iterator.next();
            // Breaking before storing keeps the last intent only in regularIntent, so it is not
            // offered twice.
            if (!iterator.hasNext()) {
                break;
            }
            labeledSendIntents[index] = regularIntent;
            index++;
        }
        Logger.count("activityCount", sendIntents.size());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Using the broadcasting chooser intent on newer devices supporting this (API 22+)
            Intent resultIntent = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            // The share id lets the receiver of this broadcast tie the chosen target back to the
            // share that was created.
            resultIntent.putExtra("EXTRA_SHARE_ID", shareId);
            // The chooser's main intent also travels in the result broadcast, under its own extra
            // key.
            resultIntent.putExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT", regularIntent);

            // Each share replaces the extras of the one before; the chooser fills in the chosen
            // component, so the intent stays mutable where Android 12 asks for a choice.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            IntentSender intentSender = pendingIntent.getIntentSender();
            chooser = Intent.createChooser(regularIntent, config.getModalTitle(), intentSender);
        } else {
            chooser = Intent.createChooser(regularIntent, config.getModalTitle());
        }

        // Initial intents are listed in addition to the main intent, so every matched target shows
        // up in the chooser.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, labeledSendIntents);

        return chooser;
    }

    // Bit 2 suppresses media, bit 4 allows the file, PNG or GIF, bit 8 allows the MP4
    private static Uri pickMediaUri(int behaviorFlags, @Nullable Uri fileUri,
                                    @NonNull PreviewSettings preview, @Nullable Uri uriPng,
                                    @Nullable Uri uriGif, @Nullable Uri uriMp4) {
        // Checks run in a fixed order. Bit 4 with an explicit file returns that file, even when
        // bit 2 is set; then no media or bit 2 gives null; then a fallback-only preview with bit 4
        // gives the PNG; then bit 4 gives the GIF and bit 8 the MP4; otherwise the GIF. For
        // example, flags 8 on a normal preview with an MP4 URI give the MP4, while flags 0 give
        // the GIF.
        final boolean hasMedia = preview.hasMedia();
        if ((behaviorFlags & 4) != 0 && fileUri != null) {
            return fileUri;
        }
        if (!hasMedia || (behaviorFlags & 2) != 0) {
            return null;
        }
        // A fallback-only preview without bit 4 goes on to the GIF and MP4 checks below.
        if (preview.isFallbackOnly()) {
            if ((behaviorFlags & 4) != 0) {
                return uriPng;
            }
        }
        if (((behaviorFlags & 4) != 0) && uriGif != null) {
            return uriGif;
        }
        if (((behaviorFlags & 8) != 0) && uriMp4 != null) {
            return uriMp4;
        }
        // Reached when neither bit selected anything; also reached when bit 8 is set but the MP4
        // URI is null, because MP4 is unsupported or the file URI could not be made.
        return uriGif;
    }

    private Uri resolveShareUri(@NonNull Uri baseUrl, @NonNull Share share) {
        // Only the host and path of the base URL are passed on; its scheme, query and fragment are
        // not.
        return share.buildShareUrl(baseUrl.getHost(), baseUrl.getPath());
    }

    private List<LabeledIntent> buildLabeledIntents(@NonNull PreviewSettings preview,
                                                    @NonNull String text, @NonNull String html,
                                                    @Nullable File animationFile,
                                                    @Nullable String[] packageHints,
                                                    @Nullable Bundle extras,
                                                    @NonNull SharingStrategy strategy) {
        // One intent per resolved activity whose package matches the hints. Each intent gets its
        // own media URI from that activity's behavior flags and an explicit component.
        Map<String, Integer> behaviors = behaviorsFor(strategy, preview);
        // Same condition behaviorsFor uses to choose a gif map, so the resolver and the map agree
        // on whether video is offered.
        boolean isVideoSupported = preview.prefersMp4() && MediaType.MP4.isSupported(context);
        List<ResolvedActivity> activities = activityResolver.resolve(isVideoSupported, behaviors);
        Logger.count("activities", activities.size());
        List<LabeledIntent> sendIntents = new ArrayList<>(activities.size());

        String id = preview.getRecordingId();
        String basePath = preview.getPath();
        // The PNG, GIF and MP4 URIs are computed once and shared by every target. Each can be null
        // if toFileUri fails.
        Uri uriPng = toFileUri(MediaType.PNG.getFile(context, id, basePath));
        Uri uriGif = toFileUri(MediaType.GIF.getFile(context, id, basePath));
        Uri uriMp4 = MediaType.MP4.isSupported(context) ?
                toFileUri(MediaType.MP4.getFile(context, id, basePath)) :
                null;
        // The fallback animation file, when present, is the explicit file that pickMediaUri
        // prefers for targets with bit 4.
        Uri gifUri = toFileUri(animationFile);

        for (ResolvedActivity resolved : activities) {
            String packageName = resolved.getPackageName();
            if (!matchesAny(packageHints, packageName)) {
                continue;
            }

            int behaviorFlags = resolved.getFlags();
            Uri mediaUri = pickMediaUri(behaviorFlags, gifUri, preview, uriPng, uriGif, uriMp4);
            Intent intent = buildSendIntent(mediaUri, text, html, extras, packageName);
            intent.setComponent(new ComponentName(packageName, resolved.getClassName()));
            // Bit 1 of the activity's flags launches that target in a new task.
            if ((behaviorFlags & 1) != 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            sendIntents.add(new LabeledIntent(intent, packageName, resolved.getLabel(), resolved.getIcon()));
        }
        if (packageHints != null) {
            // Null hints match every package, so this retry runs at most once and cannot recurse
            // further.
            if (sendIntents.isEmpty()) {
                Logger.debug("Unable to get targeted intents, defaulting to regular share");
                return buildLabeledIntents(preview, text, html, animationFile, null, extras,
                        strategy);
            }
            String targetChannel = null;
            // Identity, not contents, decides the logged channel, so hint arrays built by callers
            // log nothing here.
            if (packageHints == emailPackageHints) {
                targetChannel = "mail";
            } else if (packageHints == messagingPackageHints) {
                targetChannel = "messages";
            }
            if (targetChannel != null) {
                Logger.debug("targetChannel", targetChannel);
            }
        }
        return sendIntents;
    }

    @NonNull
    private Map<String, Integer> behaviorsFor(@NonNull SharingStrategy strategy,
                                              @NonNull PreviewSettings preview) {
        // True when the preview prefers MP4 and the device supports it. For example, the LINK
        // strategy with supported MP4 returns the link-gif map, and any other strategy with
        // unsupported MP4 returns the media-image map.
        boolean gif =
                preview.prefersMp4() && MediaType.MP4.isSupported(context);
        // Read under the lock so a map set by onShareBehaviors on another thread is seen as a
        // complete set.
        synchronized (lock) {
            if (strategy == SharingStrategy.LINK) {
                if (gif) {
                    Logger.debug("behavior", "link-gif");
                    return linkGifBehaviors();
                } else {
                    Logger.debug("behavior", "link-image");
                    return linkImageBehaviors();
                }
            } else {
                if (gif) {
                    Logger.debug("behavior", "media-gif");
                    return mediaGifBehaviors();
                } else {
                    Logger.debug("behavior", "media-image");
                    return mediaImageBehaviors();
                }
            }
        }
    }

    private static boolean matchesAny(@Nullable String[] packageHints, @NonNull String packageName) {
        // Null hints accept every package, while an empty array accepts none. Matching is by
        // substring, so a package such as "org.sample.sms" matches the hint "sms".
        if (packageHints == null) {
            return true;
        }
        for (String hint : packageHints) {
            if (packageName.contains(hint)) {
                return true;
            }
        }
        return false;
    }

    private static String joinLines(String text, String addition) {
        // The message and the share URL on separate lines; a null message is printed as "null" by
        // String.format.
        return String.format("%s\n%s", text, addition);
    }

    /**
     * The shares are stored as an unordered string set. This does a read-modify-write over the
     * whole set, keyed by share id, so a second share with an existing id replaces the first
     * rather than being added. One runs at a time, as the backend's answers come on another thread.
     */
    private synchronized void upsertShare(Share share) {
        List<Share> shares = loadShares();
        boolean found = false;
        for (int i = 0; i < shares.size(); i++) {
            Share current = shares.get(i);
            // The first stored share with the same id is replaced in place; the list comes from
            // loadShares, so its order is the sorted order.
            if (current.getShareId().equals(share.getShareId())) {
                shares.set(i, share);
                found = true;
                break;
            }
        }
        if (!found) {
            shares.add(share);
        }
        // The whole set is rewritten on every call, so two writers outside this monitor could
        // overwrite each other's changes.
        saveShares(shares);
    }

    @NonNull
    private Map<String, Integer> linkGifBehaviors() {
        // Falls back to the built-in map when the backend map is missing or empty, logging that
        // the local strategy is in use. It is called only from behaviorsFor while the lock is
        // held; the three getters below work the same way for their own strategy.
        Map<String, Integer> behaviorMap = linkGifBehaviors;
        if (behaviorMap == null || behaviorMap.isEmpty()) {
            Logger.debug("localStrategy", true);
            behaviorMap = BehaviorDefaults.LINK_GIF;
        }
        return behaviorMap;
    }

    @NonNull
    private Map<String, Integer> linkImageBehaviors() {
        Map<String, Integer> behaviorMap = linkImageBehaviors;
        if (behaviorMap == null || behaviorMap.isEmpty()) {
            Logger.debug("localStrategy", true);
            behaviorMap = BehaviorDefaults.LINK_IMAGE;
        }
        return behaviorMap;
    }

    @NonNull
    private Map<String, Integer> mediaGifBehaviors() {
        Map<String, Integer> behaviorMap = mediaGifBehaviors;
        if (behaviorMap == null || behaviorMap.isEmpty()) {
            Logger.debug("localStrategy", true);
            behaviorMap = BehaviorDefaults.MEDIA_GIF;
        }
        return behaviorMap;
    }

    @NonNull
    private Map<String, Integer> mediaImageBehaviors() {
        Map<String, Integer> behaviorMap = mediaImageBehaviors;
        if (behaviorMap == null || behaviorMap.isEmpty()) {
            Logger.debug("localStrategy", true);
            behaviorMap = BehaviorDefaults.MEDIA_IMAGE;
        }
        return behaviorMap;
    }

    private void notifyShares(@NonNull List<Share> shares, @Nullable Garlador$ShareCallback callback) {
        // Each share is upserted separately, so a reader between iterations can see only some of
        // them written.
        for (Share share : shares) {
            upsertShare(share);
        }
        if (callback != null) {
            // The callback receives the same list that was just written, through ShareNotifyTask.
            FileUtils.runCallback(callback, new ShareNotifyTask(this, callback, shares));
        }
    }

    static void resetShareInProgress() {
        // Clearing the flag under the class monitor lets the next startShare proceed at once, no
        // matter how recent the last one was.
        synchronized (SharingManager.class) {
            shareInProgress = false;
        }
    }

    private static String buildHtmlLink(String text, String shareUrl) {
        String cleanedUrl = shareUrl.replaceFirst("[a-z]+://", "");
        return text + "<br /><a href=\"" + shareUrl + "\">" + cleanedUrl + "</a>";
    }

    private String getFileProviderAuthority() {
        // toFileUri looks up the file provider under this authority, so the provider must be
        // declared under the same name.
        return context.getPackageName() + ".garlador_file_provider";
    }

    private void saveShares(@NonNull List<Share> shares) {
        // Identical JSON strings collapse into one set entry, and apply() writes to disk
        // asynchronously.
        Set<String> serialized = new HashSet<>();
        for (Share share : shares) {
            serialized.add(serializer.serialize(share));
        }
        prefs.edit().putStringSet("garlador-shares", serialized).apply();
    }

    @NonNull
    private List<Share> loadShares() {
        // Returns a new mutable list. Entries that fail to parse or parse to null are skipped, and
        // the result is sorted by Share's natural order.
        Set<String> storedShares = prefs.getStringSet("garlador-shares",
                Collections.emptySet());
        List<Share> shares = new ArrayList<>();
        for (String sharesJson : storedShares) {
            try {
                Share share = serializer.deserialize(sharesJson, Share.class);
                if (share != null) {
                    shares.add(share);
                }
            } catch (JsonException e) {
                Logger.debug("Local share JSON was malformed, skipping it (got %s)", new Object[]{e});
            }
        }
        Collections.sort(shares);
        return shares;
    }

    private void refreshShares(List<Share> shares) {
        // Marks each share as submitted before upserting, so resendIncompleteShares will not
        // resubmit it.
        for (Share share : shares) {
            share.setSubmitted(true);
        }
        notifyShares(shares, null);
    }

    @NonNull
    Intent createShareIntent(@NonNull ImmutableShareConfig config, @NonNull Uri baseUrl,
                             @Nullable String[] packageHints, @Nullable Bundle extras) {
        // The main share flow: create a Share with the current referral code, prepare its media,
        // save it to the store and to preferences, then build the chooser with the message and
        // link. The chooser is wrapped in an intent for ShareActivity.
        ReferralCode referralCode = referralCodeProvider.get();
        Logger.debug("hasUserId", referralCode.hasUserId());
        Share share = config.createShare(referralCode);
        share.updateBaseUrl(baseUrl);

        RecordingConfig recordingConfig = new RecordingConfig().id(config.getRecordingId());
        PreviewSettings preview = recordingManager.prepare(recordingConfig);
        if (preview.getPath() == null) {
            preview.setPath(null);
        }

        share.setMediaId(preview.getPath());
        Uri shareUri = resolveShareUri(baseUrl, share);
        File animationFallbackFile = null;

        Logger.debug("media", "no-source");
        if (preview.hasMedia()) {
            // A fallback-only preview uses the single fallback encoder without a barrier.
            // Otherwise every available encoder runs, sharing one CyclicBarrier whose party count
            // equals the number of encoders when there is more than one.
            if (preview.isFallbackOnly()) {
                MediaEncoder encoder = MediaEncoder.fallback();
                encodeWith(encoder, preview, config, share, null);
            } else {
                List<MediaEncoder> encoders = MediaEncoder.availableEncoders(context);
                CyclicBarrier barrier = encoders.size() > 1 ? new CyclicBarrier(encoders.size()) : null;
                for (MediaEncoder encoder : encoders) {
                    encodeWith(encoder, preview, config, share, barrier);
                }
            }
            Logger.debug("media", "encode");
        } else {
            // With no media, the share is marked as fallback and a fallback file is written; its
            // duration is logged in milliseconds, nanoseconds divided by one million.
            share.markAsFallback();
            long startNs = System.nanoTime();
            animationFallbackFile = FileUtils.createFallbackFile(context, config);
            Logger.debug("writeFallbackMs", (System.nanoTime() - startNs) / 1000000);
        }
        // The share is stored in the share store and in local preferences before the chooser
        // intent exists.
        shareStore.save(share);
        addShare(share);
        String shareText = shareUri.toString();
        String joinedText = joinLines(config.getMessage(), shareText);
        String html = buildHtmlLink(config.getMessage(), shareText);
        Intent sendIntent = buildChooserIntent(preview, joinedText, html, share.getShareId(), config,
                animationFallbackFile, packageHints, extras);
        // The caller gets an intent for ShareActivity that carries the chooser and the share id,
        // not the chooser itself.
        Intent resolveIntent = new Intent(context, ShareActivity.class);
        resolveIntent.putExtra("EXTRA_SHARE_INTENT", sendIntent);
        resolveIntent.putExtra("EXTRA_SHARE_ID", share.getShareId());
        return resolveIntent;
    }

    @Nullable
    Uri toFileUri(@Nullable File file) {
        // Null in gives null out. A NullPointerException from the provider lookup, which it
        // reports as a missing authority, is logged and also yields null, so callers must handle a
        // null URI.
        if (file == null) {
            return null;
        }
        String authority = getFileProviderAuthority();
        Uri uri = null;
        try {
            uri = GarladorFileProvider.getUriForFile(context, authority, file);
        } catch (NullPointerException e) {
            Logger.debug("Application is misconfigured, there's no file provider declared with the expected authority '%s'. If using Unity, make sure the AndroidManifest.xml is updated by clicking \"Save changes\" in the Garlador configuration.", new Object[]{authority});
            Logger.debug("error", "missing-authority");
        }
        return uri;
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void encodeWith(@NonNull MediaEncoder encoder, @NonNull PreviewSettings preview,
                            @NonNull ImmutableShareConfig config,
                            @NonNull Share share, @Nullable CyclicBarrier barrier) {
        // Passes the barrier through unchanged; null means the encoder runs on its own.
        encoder.encode(context, preview, config, share, shareStore, barrier);
    }

    private void storeShares(@NonNull List<Share> shares, @Nullable Garlador$ShareCallback callback) {
        // The updated shares come back through SharesUpdatedCallback, which is handed the caller's
        // callback.
        shareStore.requestUpdates(shares, new SharesUpdatedCallback(this, callback));
    }

    /**
     * Returns the default share config that share configs are merged with.
     */
    @NonNull
    ShareConfig getShareConfig() {
        return shareConfig;
    }

    List<Share> getShares(@Nullable Garlador$ShareCallback callback, @Nullable Garlador$ShareFilter filter) {
        // Keeps only submitted shares whose referral code has a user id and that the filter
        // accepts; DefaultShareFilter is used when no filter is given. Runtime errors from the
        // filter are rethrown wrapped.
        List<Share> shares = loadShares();
        List<Share> validShares = new ArrayList<>();
        if (filter == null) {
            filter = new DefaultShareFilter(this);
        }
        for (Share share : shares) {
            if (!share.isSubmitted() || !share.getReferralCode().hasUserId()) {
                continue;
            }
            try {
                if (filter.accept(share)) {
                    validShares.add(share);
                }
            } catch (RuntimeException e) {
                throw new WrappedException(e);
            }
        }
        // Updates are requested only for a non-empty result. The list is returned at once, without
        // waiting for those updates.
        if (!validShares.isEmpty()) {
            storeShares(validShares, callback);
        }
        return validShares;
    }

    void startShare(@NonNull Activity activity, @Nullable ShareConfig shareConfig,
                    @NonNull Uri baseUrl) {
        // The three-argument form targets messaging apps through messagingPackageHints.
        startShare(activity, shareConfig, baseUrl, messagingPackageHints, null);
    }

    public void startShare(@NonNull Activity activity, @Nullable ShareConfig config,
                           @NonNull Uri baseUrl, @Nullable String[] packageHints,
                           @Nullable Bundle extras) {
        // A call is dropped only if a share is in progress and the last one began less than the
        // interval ago. With the 2000 ms interval, a first call at 10000 ms sets the flag, a
        // second at 11500 ms is dropped, and one at 12500 ms proceeds even though the flag is
        // still set.
        synchronized (SharingManager.class) {
            final long nowMs = SystemClock.elapsedRealtime();
            if (shareInProgress && nowMs - lastShareTimeMs < minShareIntervalMs) {
                Logger.debug("Share already in progress, aborting");
                return;
            }
            shareInProgress = true;
            lastShareTimeMs = nowMs;
        }

        long startNs = System.nanoTime();
        // Stored in a static field on ShareActivity, so the most recent accepted share's start
        // time replaces any earlier one.
        ShareActivity.startNanos = startNs;

        // The caller's config, possibly null, is merged onto the current default into an immutable
        // config for this share.
        ImmutableShareConfig shareConfig = this.shareConfig.merge(config);

        Logger.debug("shareConfig", shareConfig);
        Logger.debug("baseUrl", baseUrl.getHost() + baseUrl.getPath());
        Locale locale = Locale.getDefault();
        Logger.debug("locale_country", locale.getCountry());
        Logger.debug("locale_language", locale.getLanguage());

        // Locale.getScript exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.debug("locale_script", locale.getScript());
        }

        // The heavy work is posted to the share thread; this method returns before any intent
        // exists.
        post(new StartShareTask(this, startNs, shareConfig, baseUrl, packageHints,
                extras, activity));
    }

    void removeShares(Garlador$ShareFilter filter) {
        // Keeps the shares the filter rejects and rewrites the stored set with them. The filter is
        // called directly, so it must not be null.
        List<Share> shares = loadShares();
        List<Share> filtered = new ArrayList<>();
        for (Share share : shares) {
            if (!filter.accept(share)) {
                filtered.add(share);
            }
        }
        saveShares(filtered);
    }

    void addShare(@Nullable Share share) {
        // A null share is ignored rather than stored.
        if (share != null) {
            upsertShare(share);
        }
    }

    void setShareConfig(@Nullable ShareConfig config) {
        // A null config resets the default to a fresh ShareConfig instead of storing null.
        shareConfig = config != null ? config : new ShareConfig();
    }

    @Override
    public void onMediaReady(File file, Share share) {
        moveMediaToShare(file, share);
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void setSelectedPackage(@Nullable String channel) {
        selectedPackage = channel;
    }

    @Override
    public void onChannelSelected(@NonNull String packageName, @NonNull String activityName) {
        // Stores the channel, then sends a share-channel-selected event. The app's versionName is
        // added only when the package is installed, so a NameNotFoundException leaves it unset.
        // The selection is also recorded with the activity resolver.
        String channel = ResolvedActivity.channelFor(packageName, activityName);
        setSelectedPackage(channel);
        AnalyticsEvent event = new AnalyticsEvent("share-channel-selected", analytics.getSessionId());
        event.properties.channel = channel;
        final PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            event.properties.appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        eventTracker.track(event);
        activityResolver.recordSelection(packageName, activityName);
    }

    @Override
    public void onSharesUpdated(List<Share> shares) {
        refreshShares(shares);
    }

    @Nullable
    String getSelectedPackage() {
        return selectedPackage;
    }

    void startMailShare(@NonNull Activity activity, @Nullable ShareConfig shareConfig,
                        @NonNull Uri baseUrl) {
        startShare(activity, shareConfig, baseUrl, emailPackageHints, null);
    }

    void moveMediaToShare(File file, Share share) {
        // Keeps at most one earlier media file with the same extension, then renames the new file
        // to the share id plus extension. That name is the one retryPendingMedia later parses back
        // into a share id.
        File dir = FileUtils.getMediaDir(context);
        String extension = FileUtils.getExtension(file);
        String basePath = dir.getAbsolutePath();
        File[] files = dir.listFiles(new SameMediaFilter(this, extension));

        // A null listing skips deletion but the rename below still runs.
        if (files == null) {
            Logger.debug("Unable to delete existing media, none found");
        } else {
            // Delete all but the last file of the sorted list
            List<File> sorted = FileUtils.sortByLastModified(new ArrayList<>(Arrays.asList(files)), true);

            // With three matching files, the loop deletes two and keeps one; the order comes from
            // sortByLastModified called with true.
            while (sorted.size() >= 2) {
                File toDelete = sorted.remove(0);
                if (!toDelete.delete()) {
                    Logger.logWarning("Failed to delete file: %s", toDelete.getAbsolutePath());
                }
            }
        }

        File newFile = new File(basePath + "/" + share.getShareId() + extension);
        // Failures to rename are only logged; the file stays under its old name.
        if (!file.renameTo(newFile)) {
            Logger.debug("Unable to rename " + file.getPath() + " to " + newFile.getPath());
        }
    }

    @Override
    public void onSharesSubmitted(List<Share> shares) {
        refreshShares(shares);
    }

    @Override
    public void onShareBehaviors(@Nullable List<ShareBehavior> behaviors) {
        // A null list leaves the current maps unchanged.
        if (behaviors == null) {
            Logger.debug("Received null share behaviors");
            return;
        }

        // Strategies missing from the list end up null and fall back to the defaults. For example,
        // a list holding only MEDIA_GIF resets the other three maps. If a strategy appears twice,
        // the later entry wins.
        Map<String, Integer> linkGifBehaviors = null;
        Map<String, Integer> linkImageBehaviors = null;
        Map<String, Integer> mediaGifBehaviors = null;
        Map<String, Integer> mediaImageBehaviors = null;

        for (ShareBehavior behavior : behaviors) {
            if (behavior.strategy == null) {
                Logger.debug("Skipping share behaviors that failed to deserialize");
                continue;
            }
            switch (behavior.strategy) {
                case LINK_GIF:
                    linkGifBehaviors = behavior.behaviorMap;
                    break;
                case LINK_IMAGE:
                    linkImageBehaviors = behavior.behaviorMap;
                    break;
                case MEDIA_GIF:
                    mediaGifBehaviors = behavior.behaviorMap;
                    break;
                case MEDIA_IMAGE:
                    mediaImageBehaviors = behavior.behaviorMap;
                    break;
            }
        }
        // All four maps are swapped under the lock so behaviorsFor never sees a mix of old and new
        // maps.
        synchronized (lock) {
            this.linkGifBehaviors = linkGifBehaviors;
            this.linkImageBehaviors = linkImageBehaviors;
            this.mediaGifBehaviors = mediaGifBehaviors;
            this.mediaImageBehaviors = mediaImageBehaviors;
        }
    }

    void retryPendingMedia() {
        // For each media file with a known extension, it rebuilds the share id from the file name,
        // finds the stored share or makes a placeholder carrying only that id, and hands the file
        // to the store again.
        File[] mediaFiles = FileUtils.getMediaDir(context).listFiles();

        if (mediaFiles == null) {
            Logger.debug("Failed to get files in media retry directory");
            return;
        }

        for (File mediaFile : mediaFiles) {
            MediaType mediaType = null;
            // The first MediaType, in declaration order, whose extension ends the file name is
            // used.
            for (MediaType type : MediaType.values()) {
                if (mediaFile.getName().endsWith(type.extension)) {
                    mediaType = type;
                    break;
                }
            }
            // Ignore files with unknown extensions
            if (mediaType == null) {
                continue;
            }

            // String.replace removes every occurrence of the extension, not only the trailing one.
            String shareId = mediaFile.getName().replace(mediaType.extension, "");
            Share share = null;
            List<Share> shares = loadShares();
            for (Share potentialShare : shares) {
                if (potentialShare.getShareId().equals(shareId)) {
                    share = potentialShare;
                    break;
                }
            }

            if (share == null) {
                // A placeholder share whose referral code carries the file's share id, used when
                // no stored share matches.
                share = new Share(null, null, new ReferralCode(null, shareId));
            }
            shareStore.saveMedia(context, mediaType, mediaFile, share);
        }
    }

    // Resubmit all shares that have not been submitted yet
    void resendIncompleteShares() {
        // The submitted flag is set by refreshShares when the store reports shares as updated or
        // submitted.
        List<Share> shares = loadShares();
        for (Share share : shares) {
            if (!share.isSubmitted()) {
                shareStore.save(share);
            }
        }
    }

    void maybeRunCleanup() {
        final long now = Clock.now();
        // 5 * 60 * 1000 is 300000; the check is skipped while less than that has passed since the
        // last cleanup.
        if (now - lastCleanupMs < 5 * 60 * 1000) {
            return;
        }
        activityResolver.cleanup();
        // The timestamp is taken after cleanup finishes, so the interval counts from the end of
        // the previous run.
        lastCleanupMs = Clock.now();
    }
}
