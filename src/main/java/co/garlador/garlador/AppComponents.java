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

    private static volatile AppComponents instance;

    private final Context context;
    private final String apiUrl;
    private final SharedPreferences preferences;
    private final ReferralCodeProvider referralCodeProvider;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final FrameCodec frameCodec = new FrameCodec();
    private final AnalyticsTracker analyticsTracker = new AnalyticsTracker();
    private Gson gson;
    private JsonSerializer jsonSerializer;
    private RecordingManager recordingManager;
    private ShareStore shareStore;
    private EventTracker eventTracker;
    private ActivityResolver activityResolver;

    private AppComponents(Context context, String apiUrl) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.apiUrl = apiUrl;
        preferences = this.context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
        referralCodeProvider = new ReferralCodeProvider(preferences);
    }

    static synchronized AppComponents create(Context context, String apiUrl) {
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
            jsonSerializer = new JsonSerializer(getGson());
        }
        return jsonSerializer;
    }

    synchronized RecordingManager getRecordingManager() {
        if (recordingManager == null) {
            recordingManager = new RecordingManager(context);
        }
        return recordingManager;
    }

    synchronized ShareStore getShareStore() {
        if (shareStore == null) {
            shareStore = new ShareStore(apiUrl);
        }
        return shareStore;
    }

    synchronized EventTracker getEventTracker() {
        if (eventTracker == null) {
            eventTracker = new EventTracker(apiUrl);
        }
        return eventTracker;
    }

    synchronized ActivityResolver getActivityResolver() {
        if (activityResolver == null) {
            activityResolver = new ActivityResolver(context);
        }
        return activityResolver;
    }
}
