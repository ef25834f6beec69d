package transport;

import android.content.Context;

/**
 * Holds the ContextBridge registered by MitenoClient for the classes that share it.
 */
public class CoreRegistry {

    private static ContextBridge bridge;

    /**
     * Keeps the bridge, replacing any registered before.
     */
    public static void register(ContextBridge bridge) {
        CoreRegistry.bridge = bridge;
    }

    /**
     * The registered bridge, or a new one over the context when none is registered.
     */
    public static ContextBridge getBridge(Context context) {
        if (bridge == null) {
            // The new bridge is not stored, so without a registration each call gets its own
            // bridge and callers share nothing.
            return new ContextBridge(context);
        }
        return bridge;
    }
}
