package ZtlApi;

import android.content.Context;

/**
 * Stand-in for the board vendor's SDK (ZtlApi.ZtlManager), which is not available here. It only
 * keeps the application context that the app hands it at start; no board feature is rebuilt.
 */
public final class ZtlManager {
    private static final ZtlManager INSTANCE = new ZtlManager();
    private Context context;

    public static ZtlManager GetInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }
}
