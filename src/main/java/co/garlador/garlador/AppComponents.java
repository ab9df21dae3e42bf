/*
 * Holds one set of SDK services built from the application context and an API URL, reached through
 * a static instance. getInstance returns null until create runs, and each create replaces the
 * instance, so callers must create first. Most services are built in the constructor. Gson and the
 * JsonSerializer are built on first use, under this object's lock, after the other services exist.
 * Background work goes to one single-thread executor, which runs tasks one at a time in the order
 * they are submitted.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared parts, made once with the application context.
 */
final class AppComponents {

    /**
     * volatile lets a thread calling getInstance see the object that create published.
     */
    private static volatile AppComponents instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final ReferralCodeProvider referralCodeProvider;
    /**
     * One worker thread, so submitted tasks never overlap and run in FIFO order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final FrameCodec frameCodec = new FrameCodec();
    private final AnalyticsTracker analyticsTracker = new AnalyticsTracker();
    private final RecordingManager recordingManager;
    private final ShareStore shareStore;
    private final EventTracker eventTracker;
    private final ActivityResolver activityResolver;
    /**
     * Guarded by the synchronized getters.
     */
    private Gson gson;
    private JsonSerializer jsonSerializer;

    private AppComponents(Context context, String apiUrl) {
        // Prefers the application context so no activity is kept alive, and uses the given context
        // when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        preferences = this.context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
        // The referral provider shares the "garlador" preferences file with the rest of the SDK.
        referralCodeProvider = new ReferralCodeProvider(preferences);
        recordingManager = new RecordingManager(this.context);
        shareStore = new ShareStore(apiUrl);
        eventTracker = new EventTracker(apiUrl);
        activityResolver = new ActivityResolver(this.context);
    }

    static synchronized AppComponents create(Context context, String apiUrl) {
        // Each call builds a new set of services and replaces the earlier instance.
        instance = new AppComponents(context, apiUrl);
        return instance;
    }

    static AppComponents getInstance() {
        return instance;
    }

    Context getContext() {
        return context;
    }

    SharedPreferences getPreferences() {
        return preferences;
    }

    ReferralCodeProvider getReferralCodeProvider() {
        return referralCodeProvider;
    }

    ExecutorService getExecutor() {
        return executor;
    }

    FrameCodec getFrameCodec() {
        return frameCodec;
    }

    AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    /**
     * Built on first use, since ShareSerializer reads the referral code provider from here.
     */
    synchronized Gson getGson() {
        if (gson == null) {
            // Each adapter controls the JSON of its registered type. For example, PreviewSettings
            // is written by RecordingSerializer.
            gson = new GsonBuilder()
                    .registerTypeAdapter(Share.class, new ShareSerializer())
                    .registerTypeAdapter(InstrumentedAction.class, new InstrumentedActionSerializer())
                    .registerTypeAdapter(BaseOverflowStrategy.class, new BaseOverflowStrategy$Serializer(context))
                    .registerTypeAdapter(FrameOverlay.class, new FrameOverlay$Serializer())
                    .registerTypeAdapter(PreviewSettings.class, new RecordingSerializer())
                    .create();
        }
        return gson;
    }

    synchronized JsonSerializer getJsonSerializer() {
        if (jsonSerializer == null) {
            // Calling getGson here is allowed because both getters hold the same reentrant lock.
            jsonSerializer = new JsonSerializer(getGson());
        }
        return jsonSerializer;
    }

    RecordingManager getRecordingManager() {
        return recordingManager;
    }

    ShareStore getShareStore() {
        return shareStore;
    }

    EventTracker getEventTracker() {
        return eventTracker;
    }

    ActivityResolver getActivityResolver() {
        return activityResolver;
    }
}
