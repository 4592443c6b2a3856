/*
 * Loads the app's remote configuration and file list, falls back across three sources and then to
 * copies saved on the device, and reports completion to the hosting screen through ApiCallbacks.
 * ApiHandler picks a source from APP_API_LEVEL, and GetApis sends two GET requests in parallel.
 * Their success handlers, SetAppdetails and SetFiledetails, fill static AppData tables and persist
 * the raw JSON. Whichever handler runs second sees the other's stored text and moves on to the
 * optional login check and ApiJobFinished. Failures advance the level through changeApiLevel, and
 * error dialogs offer a retry that re-enters ApiHandler at the current level.
 */
package site.ixmetec.dvpn.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.interfaces.ApiCallbacks;
import site.ixmetec.dvpn.ui.MainActivity;
import site.ixmetec.dvpn.ui.UpdateDialog;

/**
 * Tracks one loading attempt: the current source level, whether the git step has succeeded, and
 * the two raw payloads that act as completion flags. Volley delivers responses on the main thread,
 * so the two success handlers never overlap, and the "Def" checks decide which of them finishes
 * the job.
 */
public class ApiUtils {
    private final Context context;
    private final Activity activity;
    /**
     * Passed to onApiStateChanged when the two config requests start; GIT_LEVEL_REQUEST is passed
     * when the source-URL fetch from the git address starts.
     */
    public static final int SEND_REQUEST = 564154;
    public static final int GIT_LEVEL_REQUEST = 546468;
    private ApiCallbacks apiCallbacks;
    /**
     * Starts at level 1 and moves forward only through changeApiLevel, except that a successful
     * git fetch puts it back to level 1.
     */
    private int APP_API_LEVEL = API_REQUEST_LEVEL_1;
    /**
     * The three level values are only compared with == against APP_API_LEVEL, so they just need to
     * be distinct.
     */
    private static final int API_REQUEST_LEVEL_1 = 14645;
    private static final int API_REQUEST_LEVEL_2 = 14545;
    private static final int API_REQUEST_LEVEL_3 = 14445;
    /**
     * Once true, a later failure cascade that reaches level 3 falls back to saved data instead of
     * fetching from git a second time; no code sets it back to false.
     */
    private boolean isPassedApiGitLevel = false;
    /**
     * "Def" means the payload has not been accepted yet; each field is replaced with the raw JSON
     * only after it parses, and each success handler checks the other field to know whether both
     * halves have arrived.
     */
    private String AppDetail = "Def", FileDetail = "Def";
    private SharedPreferences settings_data;

    /**
     * InitApiUtils runs inside the constructor, so the cached source URLs are loaded before the
     * caller can invoke ApiHandler.
     */
    public ApiUtils(Context m_context, Activity m_activity) {
        this.context = m_context;
        this.activity = m_activity;
        InitApiUtils();
    }

    private void InitApiUtils() {
        // Throws ClassCastException when the given context does not implement ApiCallbacks; every
        // later step reports through this reference.
        this.apiCallbacks = (ApiCallbacks) context;
        settings_data = context.getSharedPreferences("settings_data", Context.MODE_PRIVATE);

        // Source URLs cached by getApiUrlFromGit; on a first run the "def" default is not JSON, so
        // the JSONException is only logged and AppData keeps whatever URL values it already holds.
        SharedPreferences nals = context.getSharedPreferences("NALs", Context.MODE_PRIVATE);

        try {
            JSONObject nalsData = new JSONObject(nals.getString("data", "def"));

            // Values are kept in the form Crypto.DecryptThis accepts; decryption happens only when
            // a request URL is built.
            AppData.API_LEVEL_1_URL = nalsData.getString("nal1");
            AppData.API_LEVEL_2_URL = nalsData.getString("nal2");
            AppData.API_LEVEL_GIT_URL = nalsData.getString("nalg");


        } catch (JSONException e) {
            Log.e("StarterError", e.toString());

        }
    }


    /**
     * Levels 1 and 2 differ only in the base URL; both temporary URLs get the same base and query
     * prefix, and GetApis and CheckUserAUTH append the endpoint name directly after it. Level 3
     * contacts no config server itself.
     */
    public void ApiHandler() {
        if (APP_API_LEVEL == API_REQUEST_LEVEL_1) {
            AppData.tmp_AppDetails_url = Crypto.DecryptThis(AppData
                    .API_LEVEL_1_URL) + "?" + Utils.p + Utils.p2 + Utils.p3 + Utils.p1;
            AppData.tmp_FileDetails_url = Crypto.DecryptThis(AppData
                    .API_LEVEL_1_URL) + "?" + Utils.p + Utils.p2 + Utils.p3 + Utils.p1;
            Log.e("API_STATUS", "GETTING LEVEL1 API");
            GetApis();
        } else if (APP_API_LEVEL == API_REQUEST_LEVEL_2) {
            AppData.tmp_AppDetails_url = Crypto.DecryptThis(AppData
                    .API_LEVEL_2_URL) + "?" + Utils.p + Utils.p2 + Utils.p3 + Utils.p1;
            AppData.tmp_FileDetails_url = Crypto.DecryptThis(AppData
                    .API_LEVEL_2_URL) + "?" + Utils.p + Utils.p2 + Utils.p3 + Utils.p1;
            Log.e("API_STATUS", "GETTING LEVEL2 API");
            GetApis();
        } else if (APP_API_LEVEL == API_REQUEST_LEVEL_3) {
            Log.e("API_STATUS", "GETTING LEVEL3 API");
            // After the git step has succeeded, only the saved copies remain; on a first open
            // (isFirstOpen still true) nothing has been saved yet, so the error dialog is shown
            // instead.
            if (isPassedApiGitLevel) {
                if (!settings_data.getBoolean("isFirstOpen", true)) {
                    loadAllDetailsFromSave();
                } else {
                    showGetApiErrorDialog(context.getString(R.string.connection_error)
                            ,
                            context.getString(R.string.connection_error_text),
                            false);
                }
            } else {
                getApiUrlFromGit();
            }
        }
    }


    /**
     * Both requests share one new queue and run in parallel, so their responses can arrive in
     * either order; the "Def" checks in the two handlers make the order irrelevant.
     */
    private void GetApis() {
        apiCallbacks.onApiStateChanged(SEND_REQUEST);
        // When offline, the level is not changed, so the dialog's retry re-runs the same level.
        if (new Utils.CheckInternetConnection().netCheck(context)) {
            RequestQueue queue = Volley.newRequestQueue(context);
            StringRequest sr = new StringRequest(Request.Method.GET, AppData
                    .tmp_AppDetails_url + "GETAPPDETAILS",
                    this::SetAppdetails,
                    error -> {
                        Log.e("AppDetailsVolleyError", error.toString());
                        try {
                            // Cancelled, the file details request adds no second fallback
                            queue.cancelAll(request -> true);
                            queue.stop();
                        } catch (Exception e) {
                            Log.e("Exception", e.toString());

                        }
                        // This is the only place a failed app-details request moves to the next
                        // source.
                        changeApiLevel();
                    });
            StringRequest sr2 = new StringRequest(Request.Method.GET, AppData
                    .tmp_FileDetails_url + "GETFILEDETAILS" + generateStatics(),
                    this::SetFiledetails,
                    error -> {
                        Log.e("FileDetailsVolleyError", error.toString());
                        // Volley delivers no callback for cancelled requests, so only this handler
                        // calls changeApiLevel for this attempt.
                        queue.cancelAll(request -> true);
                        // Clears an app-details payload already accepted in this attempt, so the
                        // next level must deliver both payloads again before the job can finish.
                        AppDetail = "Def";
                        changeApiLevel();
                    });
            queue.add(sr);
            queue.add(sr2);


        } else {
            showGetApiErrorDialog(context.getString(R.string.connection_error)
                    ,
                    context.getString(R.string.connection_error_text),
                    false);
        }

    }


    /**
     * The reply must be JSON with nal1, nal2 and nalg; it is cached under NALs before parsing, so
     * whatever text arrives replaces the previous cache even if it then fails to parse.
     */
    private void getApiUrlFromGit() {
        apiCallbacks.onApiStateChanged(GIT_LEVEL_REQUEST);
        RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest sr = new StringRequest(Request.Method.GET, Crypto
                .DecryptThis(AppData.API_LEVEL_GIT_URL),
                response -> {
                    try {

                        SharedPreferences nals = context.getSharedPreferences("NALs", Context
                                .MODE_PRIVATE);

                        nals.edit().putString("data", response).apply();


                        JSONObject nalsData = new JSONObject(response);
                        AppData.API_LEVEL_1_URL = nalsData.getString("nal1");
                        AppData.API_LEVEL_2_URL = nalsData.getString("nal2");
                        AppData.API_LEVEL_GIT_URL = nalsData.getString("nalg");
                        // Restarts the cascade at level 1 with the new URLs; because
                        // isPassedApiGitLevel is now true, a further failure down to level 3 goes
                        // to the saved data.
                        APP_API_LEVEL = API_REQUEST_LEVEL_1;
                        isPassedApiGitLevel = true;
                        ApiHandler();
                    } catch (JSONException e) {
                        Log.e("GitApiVolleyError", e.toString());

                        // A reply that is not valid JSON takes the same fallback as a network
                        // error.
                        if (!settings_data.getBoolean("isFirstOpen", true)) {
                            loadAllDetailsFromSave();
                        } else {
                            showGetApiErrorDialog(context.getString(R.string.connection_error)
                                    ,
                                    context.getString(R.string.connection_error_text),
                                    false);
                        }


                    }


                },
                error -> {
                    Log.e("GitApiVolleyError", error.toString());
                    if (!settings_data.getBoolean("isFirstOpen", true)) {
                        loadAllDetailsFromSave();
                    } else {
                        showGetApiErrorDialog(context.getString(R.string.connection_error)
                                ,
                                context.getString(R.string.connection_error_text),
                                false);
                    }
                });
        queue.add(sr);
    }


    // Falls back to the next API source after a failed request
    private void changeApiLevel() {
        // At level 3 this does nothing, because ApiHandler handles level 3 itself.
        if (APP_API_LEVEL == API_REQUEST_LEVEL_1) {
            APP_API_LEVEL = API_REQUEST_LEVEL_2;
            ApiHandler();
        } else if (APP_API_LEVEL == API_REQUEST_LEVEL_2) {
            APP_API_LEVEL = API_REQUEST_LEVEL_3;
            ApiHandler();
        }
    }

    /**
     * Sets isLoadFromSave first so CheckUserAUTH skips the network login, then replays the stored
     * JSON through the normal parsers, which also re-save it. App details go first, so
     * SetFiledetails sees AppDetail set and finishes the job. If a store is empty, the "def"
     * default fails to parse and the error dialog appears.
     */
    public void loadAllDetailsFromSave() {
        isLoadFromSave = true;
        SharedPreferences app_details = context.getSharedPreferences("appdetails", Context.MODE_PRIVATE);
        SharedPreferences file_details = context.getSharedPreferences("filedetails", Context.MODE_PRIVATE);
        SetAppdetails(app_details.getString("data", "def"));
        SetFiledetails(file_details.getString("data", "def"));
    }


    /**
     * With the save option the dialog cannot be dismissed and offers retry, load-from-save or
     * exit; without it the dialog is cancelable and offers only retry or exit. Retry calls
     * ApiHandler at the current APP_API_LEVEL, so after reaching level 3 it does not go back to
     * level 1.
     */
    private void showGetApiErrorDialog(String title, String message,
                                       boolean isLoadFromSaveEnabled) {
        if (isLoadFromSaveEnabled) {
            // Both title and message are wrapped in a font tag so the text is drawn in black.
            new AlertDialog.Builder(context).setTitle(Html.fromHtml("<font color='#000'>" + title + "</font>"))
                    .setMessage(Html.fromHtml("<font color='#000'>" + message + "</font>"))
                    .setPositiveButton(R.string.retry, (dialog, which) -> ApiHandler())
                    .setNeutralButton(R.string.load_from_save, (dialog, which) -> loadAllDetailsFromSave())
                    .setNegativeButton(R.string.exit, (dialog, which) -> activity.finish())
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        } else {
            new AlertDialog.Builder(context)
                    .setTitle(Html.fromHtml("<font color='#000'>" + title + "</font>"))
                    .setMessage(Html.fromHtml("<font color='#000'>" + message + "</font>"))
                    .setPositiveButton(R.string.retry, (dialog, which) -> ApiHandler())
                    .setNegativeButton(R.string.exit, (dialog, which) -> activity.finish())
                    .setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

    }


    /**
     * When the model already begins with the manufacturer (case-insensitive), the manufacturer is
     * dropped: manufacturer "Maker", model "Maker One" and release "12" give "Maker One(12)",
     * while model "One" gives "Maker One(12)" by prefixing.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model + "(" + Build.VERSION.RELEASE + ")";
        } else {
            return manufacturer + " " + model + "(" + Build.VERSION.RELEASE + ")";
        }
    }

    /**
     * Builds a query string from the review flag, the last-reset time, the device id, name, SDK
     * level and display build, and the connection success and problem counters. It appends a fixed
     * suffix, encrypts the whole string with Crypto.EncryptThis and returns it as the STATICS
     * parameter, which starts with & so it can follow the endpoint name.
     */
    private String generateStatics() {
        SharedPreferences customDialogPrefs = context.getSharedPreferences("CustomDialogPrefsV2",
                Context.MODE_PRIVATE);
        String statics = "&CV2.124&PN=com.telemino.vpn" +
                "&GS=" + customDialogPrefs.getBoolean("isUserReviewedInGooglePlay", false) +
                "&LRS=" + settings_data.getLong("LastResetStatics", 0)
                + "&DCID=" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID)
                + "&DCM=" + getDeviceName()
                + "&DCSDK=" + Build.VERSION.SDK_INT
                + "&DCS=" + Build.DISPLAY
                + "&CS=" + settings_data.getInt("ConnectionSuccess", 0) +
                "&CE=" + settings_data.getInt("ConnectionProblem", 0);

        // Counters are reset once they have been reported
        settings_data.edit().putLong("LastResetStatics", System.currentTimeMillis() / 1000).apply();
        settings_data.edit().putInt("ConnectionSuccess", 0).apply();
        settings_data.edit().putInt("ConnectionProblem", 0).apply();

        return "&STATICS=" + Crypto.EncryptThis(statics + "&rn=20211121d");
    }

    /**
     * Once set by loadAllDetailsFromSave it stays true for this instance, so every later login
     * check is skipped.
     */
    private boolean isLoadFromSave = false;

    /**
     * Maps each entry's id to its file and its CertFile in two AppData maps; a duplicate id
     * overwrites the earlier entry. If any entry lacks a key, the parse stops, entries already
     * added stay in the maps, and FileDetail keeps its old value.
     */
    private void SetFiledetails(String m_details) {
        try {

            JSONObject jObject = new JSONObject(m_details);
            JSONArray jArray = jObject.getJSONArray("Files");

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject oneObject = jArray.getJSONObject(i);
                AppData.FileDetailsMap.put(oneObject.getString("id"), oneObject.getString("file"));
                AppData.CertDetailsMap.put(oneObject.getString("id"), oneObject.getString("CertFile"));

            }
            FileDetail = m_details;
            SharedPreferences file_details = context.getSharedPreferences("filedetails",
                    Context.MODE_PRIVATE);
            file_details.edit().putString("data", FileDetail).apply();

        } catch (JSONException err) {
            showGetApiErrorDialog(context.getString(R.string.config_assemble_error)
                    ,
                    context.getString(R.string.connection_error_text),
                    !settings_data.getBoolean("isFirstOpen", true));

            Log.e("FileDetailsJSONError",err.toString());
        }
        // The completion check runs even after a parse error; it proceeds only when app details
        // were already accepted.
        if (!AppDetail.equals("Def")) {
            // If login is required but no user_id has been stored, the job finishes without any
            // login check.
            if (settings_data.getBoolean("LoginRequired", false)) {
                if (settings_data.contains("user_id")) {
                    CheckUserAUTH(Crypto.DecryptThis(settings_data.getString("username", "null")),
                            Crypto.DecryptThis(settings_data.getString("password", "null")));
                } else {
                    ApiJobFinished();
                }

            } else {
                ApiJobFinished();
            }

        }
    }


    private void SetAppdetails(String m_details) {
        try {

            JSONObject jObject = new JSONObject(m_details);

            AppData.MasterPassword = jObject.getString("masterpassword");
            AppData.MasterUserName = jObject.getString("masterusername");
            AppData.MinRandomServer = jObject.getInt("minrandom");
            AppData.MaxRandomServer = jObject.getInt("maxrandom");
            AppData.DefaultFirstDNS = jObject.getString("defaultfirstdns");
            AppData.DefaultSecondDNS = jObject.getString("defaultseconddns");

          // A protocol the user has saved takes priority and is stored as the string form of an
          // int; otherwise the server's defaultprotocol decides. "OpenVPN" maps to OPENVPN_CONNECT
          // and any other value maps to STRONGSWAN_CONNECT.
          if(!settings_data.contains("protocol_type")) {
              if (jObject.getString("defaultprotocol").equals("OpenVPN")) {
                  AppData.CONNECTION_STEPS = AppData.OPENVPN_CONNECT;
              } else {
                  AppData.CONNECTION_STEPS = AppData.STRONGSWAN_CONNECT;
              }
          }else{
              AppData.CONNECTION_STEPS = Integer.parseInt(settings_data.getString("protocol_type",String.valueOf(AppData.STRONGSWAN_CONNECT)));
          }

            // Every dialog field is read with getString, so a missing key aborts the rest of this
            // method through the outer catch.
            JSONObject jObjectCusDialog = jObject.getJSONObject("customdialogstatus");
            AppData.CustomDialogDetailsMap.put("customdialogstatus", jObjectCusDialog
                    .getString("customdialogstatus"));
            AppData.CustomDialogDetailsMap.put("customdialogid", jObjectCusDialog
                    .getString("customdialogid"));
            AppData.CustomDialogDetailsMap.put("customdialogtitle", jObjectCusDialog
                    .getString("customdialogtitle"));
            AppData.CustomDialogDetailsMap.put("customdialogdescription", jObjectCusDialog
                    .getString("customdialogdescription"));
            AppData.CustomDialogDetailsMap.put("customdialogbuttontext", jObjectCusDialog
                    .getString("customdialogbuttontext"));
            AppData.CustomDialogDetailsMap.put("customdialogbuttonlink", jObjectCusDialog
                    .getString("customdialogbuttonlink"));
            AppData.CustomDialogDetailsMap.put("customdialogtime", jObjectCusDialog
                    .getString("customdialogtime"));
            AppData.CustomDialogDetailsMap.put("customdialogstarttime", jObjectCusDialog
                    .getString("customdialogstarttime"));
            AppData.CustomDialogDetailsMap.put("customdialogusesteps", jObjectCusDialog
                    .getString("customdialogusesteps"));
            AppData.CustomDialogDetailsMap.put("forceshowcustomdialog", jObjectCusDialog
                    .getString("forceshowcustomdialog"));

            // Any status other than "ShowDisable" schedules CustomDialogUtils on the current
            // thread's looper, so it is created after this parse returns.
            if (!jObjectCusDialog.get("customdialogstatus").equals("ShowDisable")) {
                Handler handler = new Handler();
                handler.post(() -> new CustomDialogUtils(context, activity));
            }

            JSONObject jObjectUpdateDetails = jObject.getJSONObject("updatedetails");
            AppData.AppUpdateDetailsMap.put("AppUpdateVersion", jObjectUpdateDetails
                    .getString("updateversion"));
            AppData.AppUpdateDetailsMap.put("AppUpdateSize", jObjectUpdateDetails
                    .getString("updatesize"));
            AppData.AppUpdateDetailsMap.put("AppUpdateText", jObjectUpdateDetails
                    .getString("updatedescription"));
            AppData.AppUpdateDetailsMap.put("AppUpdateTitle", jObjectUpdateDetails
                    .getString("updatetitle"));
            AppData.AppUpdateDetailsMap.put("AppUpdateUrl", jObjectUpdateDetails
                    .getString("updatelink"));
            AppData.AppUpdateDetailsMap.put("isAppUpdateForced", jObjectUpdateDetails
                    .getString("ForcedUpdate"));

            // Only the exact string "true" turns login on; the flag is persisted so that later
            // runs and loads from save apply the same rule.
            if (jObject.getString("login").equals("true")) {
                settings_data.edit().putBoolean("LoginRequired", true).apply();
            } else {
                settings_data.edit().putBoolean("LoginRequired", false).apply();
            }

            JSONObject jObjectAdmob = jObject.getJSONObject("admobdetails");
            AppData.AdmobDetailsMap.put("admobstatus", jObjectAdmob
                    .getString("admobstatus"));
            AppData.AdmobDetailsMap.put("showmanyads", jObjectAdmob
                    .getString("showmanyads"));
            AppData.AdmobDetailsMap.put("admobappid", jObjectAdmob
                    .getString("admobappid"));
            AppData.AdmobDetailsMap.put("admobbannertoken", jObjectAdmob
                    .getString("admobbannertoken"));
            AppData.AdmobDetailsMap.put("admobinittoken", jObjectAdmob
                    .getString("admobinittoken"));
            AppData.AdmobDetailsMap.put("admobappopeninittoken", jObjectAdmob
                    .getString("admobappopeninittoken"));
            AppData.AdmobDetailsMap.put("admobnativetoken", jObjectAdmob
                    .getString("admobnativetoken"));
            AppData.AdmobDetailsMap.put("admobdialognativetoken", jObjectAdmob
                    .getString("admobdialognativetoken"));
            AppData.AdmobDetailsMap.put("admobinitrewardtoken", jObjectAdmob
                    .getString("admobinitrewardtoken"));
            AppData.AdmobDetailsMap.put("admobrowrewardtoken", jObjectAdmob
                    .getString("admobrowrewardtoken"));
            AppData.AdmobDetailsMap.put("admobshowmainnativetoken", jObjectAdmob
                    .getString("admobshowmainnativetoken"));
            AppData.AdmobDetailsMap.put("admobshowdialognativetoken", jObjectAdmob
                    .getString("admobshowdialognativetoken"));
            AppData.AdmobDetailsMap.put("admobshowappopeninittoken", jObjectAdmob
                    .getString("admobshowappopeninittoken"));
            AppData.AdmobDetailsMap.put("admobshowinittoken", jObjectAdmob
                    .getString("admobshowinittoken"));
            AppData.AdmobDetailsMap.put("admobrewardstatus", jObjectAdmob
                    .getString("admobrewardstatus"));


            JSONObject jObjectCustomads = jObject.getJSONObject("customeadsdetails");
            AppData.CustomAdsDetailsMap.put("customadsstatus", jObjectCustomads
                    .getString("customadsstatus"));
            AppData.CustomAdsDetailsMap.put("custombannerurl", jObjectCustomads
                    .getString("custombannerurl"));
            AppData.CustomAdsDetailsMap.put("customadsevent", jObjectCustomads
                    .getString("customadsevent"));

            // Has its own try, so a bad blocked-app list shows the error dialog but parsing still
            // continues to the server list.
            try {
                JSONArray jArrayBlockedApp = jObject.getJSONArray("blockedapp");

                for (int i = 0; i < jArrayBlockedApp.length(); i++) {
                    JSONObject oneObject = jArrayBlockedApp.getJSONObject(i);
                    // Fetches the installed-package list again for each blocked entry.
                    @SuppressLint("QueryPermissionsNeeded")
                    List<PackageInfo> packList = context.getPackageManager()
                            .getInstalledPackages(0);
                    for (int j = 0; j < packList.size(); j++) {
                        PackageInfo packInfo = packList.get(j);
                        // The literal package name here is excluded from matching, so it can never
                        // be added as a blocked app.
                        if (!("com.telemino.vpn").equals(packInfo.applicationInfo.packageName)
                        ) {
                            // Substring match: an entry "chat" adds every installed package whose
                            // name contains "chat", so one entry can add several apps.
                            if (packInfo.applicationInfo.packageName
                                    .contains(oneObject.getString("app"))) {
                                AppData.DefaultBlockedAppsArray.add(packInfo.applicationInfo
                                        .packageName);
                            }

                        }
                    }
                }
            } catch (Exception err) {
                Log.e("Error in blockedapp", err.toString());
                showGetApiErrorDialog(context.getString(R.string.config_assemble_error)
                        ,
                        context.getString(R.string.connection_error_text),
                        !settings_data.getBoolean("isFirstOpen", true));
            }

            try {
                JSONArray jArray = jObject.getJSONArray("freeservers");
                // Caps the count at the table's capacity: 12 servers with room for 10 store the
                // first 10, and the rest are ignored.
                AppData.NumberOfServers = Math.min(jArray.length(), AppData.ServerArray.length);
                for (int i = 0; i < AppData.NumberOfServers; i++) {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    // Columns 0 to 6 hold id, name, image name, signal, username, password and IP,
                    // in that fixed order.
                    AppData.ServerArray[i][0] = oneObject.getString("serverid");
                    AppData.ServerArray[i][1] = oneObject.getString("servername");
                    AppData.ServerArray[i][2] = oneObject.getString("serverimagename");
                    AppData.ServerArray[i][3] = oneObject.getString("serversignal");
                    AppData.ServerArray[i][4] = oneObject.getString("serverusername");
                    AppData.ServerArray[i][5] = oneObject.getString("serverpassword");
                    AppData.ServerArray[i][6] = oneObject.getString("serverip");
                }


                // AppDetail is set and saved only after the server list parses, so a server-list
                // failure keeps the completion check in SetFiledetails closed.
                AppDetail = m_details;
                SharedPreferences app_details = context.getSharedPreferences("appdetails",
                        Context.MODE_PRIVATE);
                app_details.edit().putString("data", AppDetail).apply();

            } catch (Exception err) {
                Log.e("Error in freeservers", err.toString());
                showGetApiErrorDialog(context.getString(R.string.config_assemble_error)
                        ,
                        context.getString(R.string.connection_error_text),
                        !settings_data.getBoolean("isFirstOpen", true));
            }

        } catch (JSONException err) {
            // A missing required key in the outer section lands here and skips all parsing after
            // it, including blocked apps and servers.
            Log.e("AppDetailsJSONError", err.toString());
            showGetApiErrorDialog(context.getString(R.string.config_assemble_error)
                    ,
                    context.getString(R.string.connection_error_text),
                    !settings_data.getBoolean("isFirstOpen", true));
        }
        // Mirrors the check in SetFiledetails: the job continues only if the file list was already
        // accepted.
        if (!FileDetail.equals("Def")) {
            if (settings_data.getBoolean("LoginRequired", false)) {
                if (settings_data.contains("user_id")) {
                    CheckUserAUTH(Crypto.DecryptThis(settings_data.getString("username", "null")),
                            Crypto.DecryptThis(settings_data.getString("password", "null")));
                } else {
                    ApiJobFinished();
                }

            } else {
                ApiJobFinished();
            }
        }


    }


    /**
     * On a first open the update check is skipped. Otherwise any version value other than "2.124",
     * including a missing key (null), shows the update dialog. A forced update never calls
     * onApiJobFinished, so the host is not told the load finished.
     */
    private void ApiJobFinished() {
        if (!settings_data.getBoolean("isFirstOpen", true)) {

            if (!Objects.equals(AppData.AppUpdateDetailsMap.get("AppUpdateVersion"),
                    "2.124"
            )) {

                UpdateDialog dialog = new UpdateDialog(activity, context);
                if (Objects.equals(AppData.AppUpdateDetailsMap.get("isAppUpdateForced"), "true")) {
                    dialog.StartUpdateDialog(true);
                } else {
                    dialog.StartUpdateDialog(false);
                    apiCallbacks.onApiJobFinished();
                }

            } else {
                apiCallbacks.onApiJobFinished();
            }
        } else {
            apiCallbacks.onApiJobFinished();
        }
    }

    /**
     * Skips the network when the data came from the saved copies. Otherwise it POSTs user and pass
     * as form fields (through getParams) to the AUTH endpoint built on the current level's base
     * URL.
     */
    public void CheckUserAUTH(String m_username, String m_password) {
        Log.e("CheckAuth", "username : " + m_username);
        if (isLoadFromSave) {
            ApiJobFinished();
        } else {
            RequestQueue queue = Volley.newRequestQueue(context);
            StringRequest sr = new StringRequest(Request.Method.POST, AppData
                    .tmp_AppDetails_url + "AUTH",
                    response -> isUserAuthOk(response, m_username, m_password),
                    error -> {
                        Log.e("AppDetailsVolleyError", error.toString());
                        // The save option is offered only when the app has been opened before.
                        showGetApiErrorDialog(context.getString(R.string.connection_error),
                                context.getString(R.string.connection_error_text),
                                !settings_data.getBoolean("isFirstOpen", true));
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("user", m_username);
                    params.put("pass", m_password);
                    return params;
                }
            };
            queue.add(sr);

        }

    }

    /**
     * On SUCCESS the user_id, username and password are stored encrypted and the account fields
     * are stored as plain strings, then the job finishes. Any other STATUS shows a logout or exit
     * dialog. A missing key or non-JSON reply lands in the catch and shows the error dialog
     * without the save option.
     */
    private void isUserAuthOk(String response, String username, String password) {
        try {
            JSONObject jObject = new JSONObject(response);
            if (jObject.getString("STATUS").equals("SUCCESS")) {
                SharedPreferences.Editor mEditor = settings_data.edit();
                mEditor.putString("user_id", Crypto.EncryptThis(jObject.getString("user_id")));
                mEditor.putString("username", Crypto.EncryptThis(username));
                mEditor.putString("password", Crypto.EncryptThis(password));
                mEditor.putString("creation_date", jObject.getString("creation_date"));
                mEditor.putString("creation_time", jObject.getString("creation_time"));
                mEditor.putString("first_login_date", jObject.getString("first_login_date"));
                mEditor.putString("first_login_time", jObject.getString("first_login_time"));
                mEditor.putString("exp_length_time", jObject.getString("exp_length_time"));
                mEditor.putString("credit", jObject.getString("credit"));
                mEditor.putString("group_id", jObject.getString("group_id"));
                mEditor.apply();
                ApiJobFinished();
            } else {
                new AlertDialog.Builder(context).setTitle(Html.fromHtml("<font "+ "color='#000'>" +
                        "Can`t Authorize you</font>"))
                        .setMessage(Html.fromHtml("<font color='#000'>" +
                                "Please Logout to set new username and password.</font>"))
                        .setPositiveButton(R.string.logout, (dialog, which) -> {
                            // Clears all of settings_data, including isFirstOpen and
                            // LoginRequired, so the restarted MainActivity runs as on a first
                            // open.
                            settings_data.edit().clear().apply();
                            activity.finish();
                            context.startActivity(new Intent(context, MainActivity.class));
                        }).setNegativeButton(R.string.exit, (dialog, which) -> activity.finish())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_delete)
                        .show();
            }
        } catch (Exception e) {
            showGetApiErrorDialog(context.getString(R.string.config_assemble_error)
                    ,
                    context.getString(R.string.connection_error_text),
                    false);
        }

    }

}
