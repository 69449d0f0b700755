package com.evsaria.OrderingConsole.Utils;

/**
 * Process-wide state shared by the screens and services: the logged-in user, the terminal
 * identity and a few mode flags. Not the Application (that is managerUI.AppContext).
 */
public class AppContext {

    private AppContext() {
    }

    /** Broadcast action of the RestartSocket receiver (extra "type": 1 LocalSocketServer, 2 SockteService, 3 HttpServer, 4 PrintService). */
    public static final String RESTART_SC = "com.evsaria.OrderingConsole.RESTART_SC";

    /** Pubkey header of the cloud requests (the same app key HTTPutils sends). */
    public static String pubkey = "orderingmanager";

    /** Terminal id: the device MAC without colons, or the get_mac_fail text. Never null. */
    public static String mac = "";

    // Logged-in user, filled at login; MANAGER_ID -1 means logged out.
    public static int MANAGER_ID = -1;
    public static String USER_NAME = "";
    /** The user's password hash. */
    public static String USER_PART = "";
    public static String REAL_NAME = "";
    /** Account state, 1 = active. */
    public static int USER_STATE = 0;
    /** managerRoot of the user: 0 = manager, who needs no permission prompt. */
    public static int root = -1;
    /** Set by OtherUtil.getRoot when a manager has granted the current action. */
    public static boolean isGetRoot = false;
    public static String shopId = "";

    // Last caller details (incoming call / last typed customer), used to pre-fill forms.
    public static String LAST_NUMBER = "";
    public static String LAST_NAME = "";
    public static String LAST_ADD = "";
    public static boolean isFromPhone = false;

    /** Unit code of timed dishes (priced by the hour). */
    public static int TIME_UNIT_CODE = 18;
    /** Minutes past the hour that count as a further hour of a timed dish (from MyShared round_time). */
    public static int RoundTime = 0;

    /** 0 online (cloud services run), 1 local-only mode. */
    public static int systemState = 0;
    /** Industry skin: 1 tea house, 3 car service, anything else restaurant. */
    public static int systemVersion = 0;
    /** 2 prints take-away details from the order's member record. */
    public static int versionCode = 0;
    /** 1 shows the take-away mode in the old console's order screens. */
    public static int tack_mode = 0;

    /** Minimum time between two customer list downloads, in ms. */
    public static long customerRefreshTime = 30 * 60 * 1000L;

    /** Whether LogAndToast.t shows its toasts. */
    public static boolean isShowLog = true;
    /** Result of CheckNetWork's last ping. */
    public static boolean isConnNet = false;
    /** The offline order list has been fetched once. */
    public static boolean isDownOff = false;
    /** Set when the dish data changed. */
    public static boolean isRefresh = false;
}
