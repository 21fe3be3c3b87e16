/*
 * Keeps process-wide static flags and one counter that other classes in the package read and
 * change. A few are private behind package-private getters and setters, and the rest are public
 * fields written directly. Nothing here resets them, so each value persists until some caller sets
 * it again.
 */
package cyvatix;

public class GlobalFlags {

    /**
     * Starts true, unlike every other flag here, which starts false or zero.
     */
    private static boolean autoAction = true;
    private static boolean isRestoringDefault = false;
    private static int autoConfigKubikCount = 0;
    private static boolean checkingWrittenConfig = false;
    public static boolean masterSyncModeSelected = false;
    public static boolean masterModeSelected = false;
    public static boolean masterSyncWriting = false;
    public static boolean masterWriting = false;
    public static int configCallerIndex = 0;
    public static boolean customAutoSelection = false;
    public static boolean isDefaultRestoring = false;

    static boolean isAutoAction() {
        return autoAction;
    }

    static void setAutoAction(boolean isAutoAction) {
        GlobalFlags.autoAction = isAutoAction;
    }

    static int getAutoConfigKubikCount() {
        return autoConfigKubikCount;
    }

    static void setAutoConfigKubikCount(int kubikCount) {
        GlobalFlags.autoConfigKubikCount = kubikCount;
    }

    static void setRestoringDefault(boolean isRestoring) {
        GlobalFlags.isRestoringDefault = isRestoring;
    }

    static boolean isRestoringDefault() {
        return isRestoringDefault;
    }

    static boolean isCheckingWrittenConfig() {
        return checkingWrittenConfig;
    }

    static void setCheckingWrittenConfig(boolean isCheckingWrittenConfig) {
        GlobalFlags.checkingWrittenConfig = isCheckingWrittenConfig;
    }
}
