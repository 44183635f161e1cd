/*
 * Holds the shared literal values for the push library: intent action and extra names,
 * SharedPreferences keys, scheduling request codes and intervals, HTTP Digest parameters,
 * notification payload keys and package lists. The class has no methods, and other code reads its
 * static fields directly. Static final fields holding primitive or String literals are
 * compile-time constants that javac copies into each class that uses them, so changing one means
 * recompiling those classes. Fields without final are ordinary shared variables, and any code can
 * reassign them at runtime.
 */
package com.wellevik.lib.util;

public class Constant {

    // Third Type
    public static final int THIRD_TYPE_LIB_1X = 1010000;
    /**
     * With the line above, these four codes are distinct ints. The LIB and NOR values differ in
     * the leading digit (1 versus 2), and the 1X and 2X values differ in the next digit pair (01
     * versus 02).
     */
    public static final int THIRD_TYPE_NOR_1X = 2010000;
    public static final int THIRD_TYPE_LIB_2X = 1020000;
    public static final int THIRD_TYPE_NOR_2X = 2020000;

    // OEM KPNS
    public static String KPNS_VERSION = "2.02.01";
    /**
     * These strings are not final, so they are read from the field at runtime rather than inlined,
     * and an assignment anywhere changes the value for every caller.
     */
    public static String KPNS_CLIENT_CP_ID = "wellevik";
    public static String KPNS_TOKEN_FLAG = "com.kt.wellevik";


    public static final int MAX_RETRY_COUNT = 4;
    /**
     * Mutable process-wide flag that starts as false until some code assigns it.
     */
    public static boolean isNeedAck = false;

    /**
     * The banner values 892 by 394 give a ratio of about 2.26 to 1, while the icon values below
     * are square at 100 by 100.
     */
    public static final int NOTI_IMAGE_WIDTH = 892;
    public static final int NOTI_IMAGE_HEIGHT = 394;
    public static final int ICON_IMAGE_WIDTH = 100;
    public static final int ICON_IMAGE_HEIGHT = 100;

    public static String KPNS_MSG_WAKEUP = "wakeup";
    public static String KPNS_MSG_TYPE = "kpns_msg_type";
    public static String KPNS_MSG_TUNNELING = "tunneling";
    /**
     * KPNS_MSG_ID holds the same text as GCM_KPNS_MSG_ID further down, so either name addresses
     * the same entry.
     */
    public static String KPNS_MSG_ID = "kpns_msg_id";
    public static String KPNS_GCM_REGI_ID = "gcm_regi_id";
    public static String KPNS_GCM_API_KEY = "gcm_apikey";
    public static String KPNS_TRY_NO = "kpns_try_no";
    public static String KPNS_CAUSE = "kpns_cause";
    public static String KPNS_WAKE_SEND_TIME = "kpns_send_time";

    public static String PREFS_M_REQUEST_TIME = "REQUEST_TIME";
    public static String PREFS_M_SERVICE_STATE = "SERVICE_STATE_M";
    public static String PREFS_M_SERVICE_RETRY_TIME = "SERVICE_STATE_M_RETRY_TIME";
    public static String PREFS_M_SERVICE_STATE_DENY_COUNT = "PREFS_M_SERVICE_STATE_DENY_COUNT";

    public static final String ACTION_USER_SWITCHED = "android.intent.action.USER_SWITCHED";

    /**
     * Unlike most PREFS_* keys further down, these are not final, and each value repeats the
     * constant's own name.
     */
    public static String PREFS_GCM_REGID = "PREFS_GCM_REGID";
    public static String PREFS_GCM_AUTHKEY = "PREFS_GCM_AUTHKEY";
    public static String PREFS_USER_ID = "PREFS_USER_ID";
    public static String PREFS_IS_FOREGROUND = "PREFS_IS_FOREGROUND";
    public static String PREFS_IS_NEVER_ASK_AGAIN = "PREFS_IS_NEVER_ASK_AGAIN";

    public static String LOCALSOCKET_CLIENT_RUNNING = "com.wellevik.pa_CLIENT_RUNNING";
    public static String LOCALSOCKET_MQTT = "ONLY.ONE.THREAD.MQQT";
    /**
     * The 2X and 5.0 variants extend the base socket name with a suffix, so each variant has its
     * own distinct name.
     */
    public static String LOCALSOCKET_MQTT_2X = "ONLY.ONE.THREAD.MQQT.2X";
    public static String LOCALSOCKET_MQTT_5X = "ONLY.ONE.THREAD.MQQT.5.0";

    public static final String PUSH_CLIENT_PACKAGE_NAME = "com.wellevik.pa";
    /**
     * The release and development package names differ only by the _dev suffix.
     */
    public static final String PUSH_CLIENT_DEV_PACKAGE_NAME = "com.wellevik.pa_dev";
    public static final String POPUP_ACTIVITY_NAME = "com.wellevik.lib.popup.PopupActivity";
    /**
     * Inputs for HTTP Digest authentication with MD5. The realm, method, URI, client nonce,
     * quality of protection and nonce count are all fixed strings, so every digest built from them
     * uses the same cnonce and nc.
     */
    public static final String HTTP_DIGEST_ALGORITHM_MD5 = "MD5";
    public static final String HTTP_DIGEST_AUTH_PASSWORD = "YOUR_DIGEST_PASSWORD";
    public static final String HTTP_DIGEST_REALM = "push-realm.example";
    public static final String HTTP_DIGEST_METHOD = "Register";
    public static final String HTTP_DIGEST_URI = "sip:tta.or.kr";
    public static final String HTTP_DIGEST_CLIENT_NONCE = "0a4f113b"; //cnonce
    public static final String HTTP_DIGEST_QOP = "'"; //qop
    /**
     * The nonce count is written as eight hexadecimal digits, here with the value 1.
     */
    public static final String HTTP_DIGEST_NONCE_COUNT = "00000001"; //nc
    /**
     * Host name and port number of the push server, kept together as one endpoint.
     */
    public static final String KPNS_SERVER_IP = "push-server.example";
    public static final int KPNS_SERVER_PORT = 15001;
    public static final String CHAR_SET = "UTF-8";

    //KPNS Service Constants - Schedule Job

    public static final int REQ_ACTION_KEEP_ALIVE = 1000;
    /**
     * With REQ_ACTION_KEEP_ALIVE on the line above, the five request codes run consecutively from
     * 1000 to 1004, and each new job code has to stay distinct from them.
     */
    public static final int REQ_ACTION_START_PUSH_CLIENT = 1001;
    public static final int REQ_ACTION_DEV_ENV_INFO = 1002;
    public static final int REQ_ACTION_DELETE_PUSH_MSG = 1003;
    public static final int REQ_ACTION_NOTIFICATION_PUSH_MSG = 1004;

    /**
     * 60 * 5 = 300 seconds. Per the trailing comments, the first three intervals are in seconds
     * and the last three in milliseconds, so comparing across the two groups needs a factor of
     * 1000.
     */
    public static final int INTERVAL_KEEP_ALIVE_DEFAULT = 60 * 5; //5 Minute
    public static final int INTERVAL_START_PUSH_CLIENT = 40; //40s
    public static final int INTERVAL_COLLECT_DEVENVINFO = 30; //30s
    /**
     * 1000 * 60 * 360 = 21,600,000 ms, which is six hours.
     */
    public static final int INTERVAL_DELETE_PUSH_MSG = 1000 * 60 * 360; //6hour
    /**
     * 1000 * 60 * 24 * 60 = 86,400,000 ms, which is 24 hours. Int arithmetic caps such products at
     * 2,147,483,647 ms, roughly 24.8 days, so a longer interval written this way would overflow
     * unless it used a long literal.
     */
    public static final int INTERVAL_CHECK_REQUEST_DELAY = 1000 * 60 * 24 * 60; //24hour
    /**
     * 5,000 ms.
     */
    public static final int INTERVAL_WAKE_LOCK_DEFAULT = 1000 * 5; //5s

    //KPNS Service Action

    public static final String ACTION_TOKEN_ALLOCATE = "TOKEN_ALLOCATE";
    /**
     * These action names mix bare words such as START_SERVICE with fully qualified strings such as
     * the keep-alive action, so matching has to use the exact constant text.
     */
    public static final String ACTION_START_SERVICE = "START_SERVICE";
    public static final String ACTION_FINISH_SERVICE = "FINISH_SERVICE";
    public static final String ACTION_FINISH_LIBRARY = "FINISH_LIBRARY";
    public static final String ACTION_KEEP_ALIVE = "com.kpns.pa.action.KEEP_ALIVE";
    public static final String ACTION_ACK = "ACK";
    public static final String ACTION_DEV_ENV_INFO = "DEV_ENV_INFO";
    public static final String ACTION_DELETE_PUSH_MSG = "DELETE_PUSH_MSG";
    public static final String ACTION_CHECK_SERVICE_PRIORITY = "com.wellevik.pa.CHECK_SERVICE_PRIORITY";
    public static final String ACTION_COPY_DB_TO_SDCARD = "com.wellevik.pa.COPY_SDCARD";

    //KPNS Service Priority Type

    public static final int PRIORITY_TYPE_START_CLIENT = 100000;
    /**
     * With PRIORITY_TYPE_START_CLIENT above, the six priority types run consecutively from 100000
     * to 100005.
     */
    public static final int PRIORITY_TYPE_CANCEL_SCHEDULE = 100001;
    public static final int PRIORITY_TYPE_SHARE_APP_INFO = 100002;
    public static final int PRIORITY_TYPE_CHANGE_LOG_LEVEL = 100003;
    public static final int PRIORITY_TYPE_FINISH_LIB = 100004;
    public static final int PRIORITY_TYPE_START_MAIN_ACTIVITY = 100005;


    //ASIS Action
    public static final String ACTION_SEND_REGISTER = "com.tta.push.intent.send.REGISTER";
    /**
     * With ACTION_SEND_REGISTER above, five of the six send actions share the .intent.send.
     * segment. ACTION_SEND_SERVICE_STATUS uses the library's package prefix instead.
     */
    public static final String ACTION_SEND_CHECK_STATUS_OF_MY_PUSH = "com.tta.push.intent.send.CHECK_STATUS_OF_MY_PUSH";
    public static final String ACTION_SEND_CHECK_STATUS_OF_SERVICE = "com.tta.push.intent.send.CHECK_STATUS_OF_SERVICE";
    public static final String ACTION_SEND_CHECK_SERVICE_AVAILABILITY = "com.tta.push.intent.send.CHECK_SERVICE_AVAILABILITY";
    public static final String ACTION_SEND_ACK = "com.tta.push.intent.send.ACK";
    public static final String ACTION_SEND_SERVICE_STATUS = "com.wellevik.pa.send.SERVICE_STATUS";

    public static final String ACTION_SHOW_TESTVIEW = "com.kpns.pa.test.start_testview";

    /**
     * Most receive actions share one prefix. The REGISTRATION_1X and MESSAGE_1X variants use the
     * library's package prefix instead.
     */
    public static final String ACTION_RECEIVE_RE_REGISTER = "com.tta.push.intent.receive.RE_REGISTER";
    public static final String ACTION_RECEIVE_REGISTRATION = "com.tta.push.intent.receive.REGISTRATION";
    public static final String ACTION_RECEIVE_REGISTRATION_1X = "com.wellevik.pa.receive.REGISTRATION";
    public static final String ACTION_RECEIVE_SERVICE_UNAVAILABLE = "com.tta.push.intent.receive.SERVICE_UNAVAILABLE";
    public static final String ACTION_RECEIVE_SERVICE_AVAILABLE = "com.tta.push.intent.receive.SERVICE_AVAILABLE";
    public static final String ACTION_RECEIVE_MESSAGE = "com.tta.push.intent.receive.MESSAGE";
    public static final String ACTION_RECEIVE_MESSAGE_1X = "com.wellevik.pa.receive.MESSAGE";
    public static final String ACTION_RECEIVE_STATUS_OF_MY_PUSH = "com.tta.push.intent.receive.STATUS_OF_MY_PUSH";
    public static final String ACTION_RECEIVE_STATUS_OF_SERVICE = "com.tta.push.intent.receive.STATUS_OF_SERVICE";
    public static final String ACTION_RECEIVE_WAP_PUSH_MESSAGE = "android.provider.Telephony.WAP_PUSH_RECEIVED";
    public static final String ACTION_RECEIVE_KAM_MESSAGE = "com.wellevik.pa.intent.action.PAYLOAD_RECEIVED";

    public static final String ACTION_SEND_UPDATE_CHECK = "action.SELF_UPDATE_CHECK_RECEIVERD";
    public static final String ACTION_SEND_FORCE_UPDATE = "com.kt.olleh.intent.action.UPDATE";

    public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    public static final String ACTION_USER_BACKGROUND = "android.intent.action.USER_BACKGROUND";
    public static final String ACTION_USER_FOREGROUND = "android.intent.action.USER_FOREGROUND";

    /**
     * Ends with an underscore, so a full action name is formed by appending text to it.
     */
    public static final String ACTION_1X_PUSH = "IPC.PUSH.BR.REC_";

    //ASIS Permission
    public static final String PERMISSION_PUSH_MESSAGE_TAIL = ".permission.Push_MESSAGE";
    /**
     * PERMISSION_PUSH_MESSAGE_TAIL above starts with a dot, so appending it to a package name
     * gives a full permission name. For example, com.example.app plus the tail gives
     * com.example.app.permission.Push_MESSAGE. The send and receive permissions here are already
     * complete names.
     */
    public static final String PERMISSION_PUSH_SEND = "com.tta.push.permission.Push_SEND";
    public static final String PERMISSION_PUSH_RECEIVE = "com.tta.push.permission.Push_RECEIVE";

    //ASIS AppId & Extra
    public static final String APPID_FOR_KT_NOTICE = "0000000000";
    public static final String APPID_FOR_KT_NOTICE_TEST = "0000000018";
    /**
     * Each value is the exact extra key, so the sender and the receiver must use the same constant
     * for a lookup to match.
     */
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_THIRD_TYPE = "thirdType";
    public static final String EXTRA_CP_ID = "cpId";
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_PRIORITY = "priority";
    public static final String EXTRA_INFO_STRING = "infoString";
    public static final String EXTRA_OPERATOR = "operator";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_TRANSACTION_ID = "transactionId";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_NEED_ACK = "needAck";
    public static final String EXTRA_ONLY_PUSH_CLIENT = "onlyPushClient";

    public static final String EXTRA_LOG_LEVEL = "extraLogLevel";
    public static final String EXTRA_REG_ID_1X = "regId";
    public static final String EXTRA_DETAIL_1X = "detail";
    /**
     * EXTRA_RESULT_1X has the same value, result, as MARKET_RESULT_KEY further down.
     */
    public static final String EXTRA_RESULT_1X = "result";
    /**
     * Begins with an underscore, so other text goes in front of it to form a full name.
     */
    public static final String MONITOR_LOCALSOCKET_NAME_SUFFIX = "_PUSH_MONITOR";
    public static final String EXTRA_PAYLOAD = "payload";

    // #################################### GCM

    public static final String GCM_KPNS_MSG_ID = "kpns_msg_id";
    public static final String GCM_KPNS_APP_PKGNAME = "kpns_app_pkg_name";
    public static final String GCM_KPNS_PUSH_MSG = "kpns_push_msg";
    public static final String GCM_KPNS_APP_ID = "kpns_app_id";
    /**
     * GCM_KPNS_DATA is the bare data key, while the NOTI_DATA_* keys below carry a data. prefix.
     */
    public static final String GCM_KPNS_DATA = "data";

    //PREFS
    public static final String PREFS_KPNS = "PREFS_KPNS";
    public static final String PREFS_KEEP_ALIVE_INTERVAL = "KEEP_ALIVE_INTERVAL";
    public static final String PREFS_SERVICE_RETRY_TIME = "service_retry_time";
    public static final String PREFS_SERVICE_RUNNING = "service_running";
    public static final String PREFS_CLINET_ID = "CLIENT_ID";
    public static final String PREFS_REGISTER_FAILED_COUNT = "REGISTER_FAILED_COUNT";
    public static final String PREFS_USIM_INFO = "USIM_INFO";
    public static final String PREFS_IS_MAIN_LIB_APP = "IS_MAIN_LIB_APP";
    public static final String PREFS_IS_INITIALIZE_PRE_APP = "IS_INITIALIZE_PRE_APP";
    public static final String PREFS_TOKEN_EXPIRE_TIME = "TOKEN_EXPIRE_TIME";
    public static final String PREFS_APP_ID = "APP_ID";
    public static final String PREFS_APP_STATUS = "APP_STATUS";
    public static final String PREFS_APP_ABNORMAL_DATA = "APP_ABNORMAL_DATA";
    public static final String PREFS_APP_ABNORMAL_TIME = "APP_ABNORMAL_TIME";
    public static final String PREFS_APP_ABNORMAL_CLASS = "APP_ABNORMAL_CLASS";
    public static final String PREFS_LOG_DISPLAY = "LOG_DISPLAY";
    public static final String PREFS_DEV_ENV_INFO_FLAGS = "DEV_ENV_INFO_FLAGS";
    public static final String PREFS_DEV_ENV_INFO = "DEV_ENV_INFO";
    public static final String PREFS_PRE_NETWORK_TYPE = "PRE_NETWORK_TYPE";

    //Log
    public static final int APP_STATUS_NORMAL = 5;
    /**
     * With APP_STATUS_NORMAL at 5 above, the abnormal status is 6.
     */
    public static final int APP_STATUS_ABNORMAL = 6;

    //Notification
    public static final String NOTI_BAR_TITLE = "KPNS";
    /**
     * Joins notification data fields. For example, a=1 and b=2 joined with it give a=1&b=2.
     */
    public static final String NOTI_DATA_SEPERATER = "&";
    public static final String NOTI_DATA_NOTI_TYPE = "data.noti_type";
    public static final String NOTI_DATA_NOTI_ACTION = "data.noti_action";
    public static final String NOTI_DATA_NOTI_TO = "data.noti_to";
    public static final String NOTI_DATA_NOTI_ICON = "data.noti_icon";
    public static final String NOTI_DATA_NOTI_BANNER = "data.noti_banner";
    public static final String NOTI_DATA_NOTI_TITLE = "data.noti_title";
    public static final String NOTI_DATA_NOTI_CONTENT = "data.noti_content";
    /**
     * The popup keys drop the noti_ part of the notification keys above, for example data.title
     * versus data.noti_title.
     */
    public static final String NOTI_DATA_POPUP_TITLE = "data.title";
    public static final String NOTI_DATA_POPUP_ICON = "data.icon";
    public static final String NOTI_DATA_POPUP_TYPE = "data.type";
    public static final String NOTI_DATA_POPUP_CONTENT = "data.content";

    //Kpns Market
    public static final String MARKET_RESULT_KEY = "result";
    public static final String MARKET_UPDATE_VERSION_KEY = "updateVersion";

    // GCM Sender ID
    public static String GCM_REGISTRATION_ID = "";
    /**
     * SENDER_ID is final and inlined at compile time. GCM_AUTH_KEY and the registration id above
     * are plain static fields that can be replaced at runtime.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static String GCM_AUTH_KEY = "YOUR_GCM_API_KEY";

    /**
     * The array reference is final but its elements are not, so any class can overwrite an entry.
     * The trailing comma after the last entry is legal in a Java array initializer and adds no
     * element.
     */
    public static final String[] PUSH_LIB_HIGH_PRIORITY = {
            "com.kt.olleh.istore",
            "com.kt.olleh.storefront",
            "com.kt.findmyphone.v8.main",
            "com.kt.kbma",
            "com.kt.ollehkidsafe",
            "com.ktshow.cs",
            "com.kt.wificm",
            "com.kt.android.showtouch",
            "com.kt.accessory",
            "com.show.greenbill",
            "com.kt.olleh.smartguard",
            "com.olleh.appfree",
            "com.kt.otv",
            "com.olleh.android.oc2",
            "com.ktmusic.geniemusic",
            "com.kt.pims.android",
            "com.kt.bellringolleh" ,
            "com.kth.widgets.uucloud" ,
            "com.kt.android.ocash",
            "com.kt.tmoney",
            "com.mtelo.ktAPP",
            "com.kt.ollehsmishingfree",
    };

    public static final String ACTION_VIEW_NOTICE_ACTIVITY = "com.wellevik.pa.action.VIEW_NOTICE_ACTIVITY";

    /**
     * These booleans are compile-time constants, so a branch guarded by if (SAM_IS_TEST) is known
     * false at compile time and javac may leave its body out of the class file.
     */
    public static final boolean SAM_IS_TEST = false;
    public static final boolean SAM_IS_LOGON = true;

    /**
     * Message type codes: 1 for push and 0 for token. MSG_NEW_PUSH_INOUT is set well apart at
     * 10000.
     */
    public final static int PUSH_MESSAGE_1x = 1;
    public final static int TOKEN_MESSAGE_1x = 0;
    public final static int MSG_NEW_PUSH_INOUT = 10000;

    /**
     * Empty array of length zero: a for-each loop over it runs no iterations, and any index access
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final String [] CLIENT_LINK_APPLICATION_LIST =  {

    };

}
