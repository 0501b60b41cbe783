/*
 * Process-wide static flags. All start false, so they hold only for the life of the process and
 * must be set again after each restart.
 */
package app.common;

/**
 * In-memory entitlement flags that the billing code sets while it connects and restores or
 * grants purchases.
 */
public class GameState {
    public static boolean billingReady = false;
    public static boolean showAllHints = false;
    public static boolean unlockLevels = false;
    public static boolean unlimitedThemes = false;
    public static boolean adFreeSubscription = false;
    public static boolean adFreeTimed = false;
}
