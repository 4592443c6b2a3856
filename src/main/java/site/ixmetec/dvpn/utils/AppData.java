/*
 * Holds process-wide static state that any class reads or writes directly, with no synchronization
 * or reset. It covers release and policy constants, a fixed-size server table, string-keyed
 * settings maps, ad-loading counters, popup data, connection flags and default DNS addresses.
 * CustomDialogUtils reads CustomDialogDetailsMap, so that map must be filled before it runs.
 */
package site.ixmetec.dvpn.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ALL")
public class AppData {
    public static final String ReleaseName = "20211121d";
    public static final String privacy_policy_url = "https://app-policy.example/privacy.html";
    public static final String TelegramChannel = "";
    /**
     * Fixed at 50 rows of 7 strings each. Unfilled cells stay null, and writing a 51st row throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String ServerArray[][] = new String[50][7];
    /**
     * A static Activity reference that is held for the life of the process and is null until
     * assigned.
     */
    public static Activity MainActivityAct = null;
    public static List<String> DefaultBlockedAppsArray = new ArrayList<>();
    public static String tmp_FileDetails_url,tmp_AppDetails_url;
    public static Map<String, String> FileDetailsMap = new HashMap<>();
    public static Map<String, String> CertDetailsMap = new HashMap<>();
    public static Map<String, String> AppUpdateDetailsMap = new HashMap<>();
    /**
     * CustomDialogUtils looks up several keys here through Objects.requireNonNull, so a missing
     * key throws NullPointerException during its construction.
     */
    public static Map<String, String> CustomDialogDetailsMap = new HashMap<>();
    public static Map<String, String> AdmobDetailsMap = new HashMap<>();
    public static Map<String, String> CustomAdsDetailsMap = new HashMap<>();
    public static int TryToLoadAppOpenAd = 1;
    public static int TryToLoadMainInitAd = 1;
    public static int TryToLoadRewardedInitAd = 1;
    public static int TryToLoadRewardedAd = 1;
    public static boolean ShowPopup = false;
    public static String ShowPopupType = "random";
    /**
     * Uses the same fixed-size scheme as ServerArray, with 50 rows of 5 strings.
     */
    public static String PopupDetails[][] = new String[50][5];
    public static int NumberOfPopups = 0;
    public static boolean openVpnStart = false;
    public static boolean strongswanStart = false;
    public static int CONNECTION_STEPS = 1;
    public static int NumberOfServers = 0;
    public static int MinRandomServer = 0;
    public static int MaxRandomServer = 2;
    /**
     * Four connection-type codes, numbered 0 to 3 in the order declared.
     */
    public static final int STRONGSWAN_CONNECT = 0;
    public static final int OPENVPN_CONNECT = 1;
    public static final int PPTP_CONNECT = 2;
    public static final int L2TP_CONNECT = 3;
    public static String API_LEVEL_1_URL = "505373337755376136434f543543674573494c624f51324a4d6776706a566f5836767839422b6444456f6b735067764f766f504c5036374c4c394d4367302f32";
    public static String API_LEVEL_2_URL = "505373337755376136434f543543674573494c624f51324a4d6776706a566f5836767839422b6444456f6b735067764f766f504c5036374c4c394d4367302f32";
    public static String API_LEVEL_GIT_URL = "353430582b7a595169414b62416f584576652f4c6c626e69555435377846334666674975794f4c5236766174412f714d7237423958514a6652574b6f375a4767495761365a49532f6f594d3164475855595a624a376c67494953434a4b37705878497a665a30617a7134383d";
    public static final String CryptoSecretKey = "YOUR_16_CHAR_KEY";
    public static boolean isAppForcedToShowAdmob = true;
    // Set from the API's app details; no account ships with the app.
    public static String MasterUserName;
    public static String MasterPassword;
    public static String DefaultFirstDNS = "8.8.8.8";
    public static String DefaultSecondDNS = "4.2.2.4";
}
