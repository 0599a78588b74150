package alnolor.instasaver.instasave.common;

/**
 * Process-wide state shared by the screens.
 */
public class AppState {

    private static final AppState INSTANCE = new AppState();

    /** Simple name of the last created screen. */
    public String className;

    public static boolean stopped;
    public static boolean pendingAd;
    public static boolean pendingRate;
    public static String lastClipboardText = "";

    public static boolean isLoginPageOpen;
    public static boolean loginPageOpen;
    public static boolean foreground;

    public static boolean isSharing;
    public static boolean previewOpen;

    public static AppState getInstance() {
        return INSTANCE;
    }
}
