/*
 * Runs the main VPN screen. It shows a splash while API data loads, then builds the server list,
 * the navigation drawer, the optional login form and the ad flow. onCreate queues the creation of
 * AdmobUtils, the dialogs and ApiUtils on the main thread, and onApiJobFinished continues through
 * LoadAds or straight to InitializeMainScreen, which ends in stopLoading to hide the splash. State
 * is shared through the static AppData maps and arrays, the settings_data preferences and the
 * SharedPreference wrapper. The fragment gets server changes and native ads through interface
 * casts, and reward callbacks set flags that decide when the server list opens.
 */
package site.ixmetec.dvpn.ui;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;

import de.blinkt.openvpn.core.OpenVPNThread;

import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.interfaces.ActivityToFragmentCallbacks;
import site.ixmetec.dvpn.interfaces.AdmobCallbacks;
import site.ixmetec.dvpn.interfaces.ApiCallbacks;
import site.ixmetec.dvpn.interfaces.ChangeServer;
import site.ixmetec.dvpn.interfaces.ChangeServerImage;
import site.ixmetec.dvpn.interfaces.ConnectionListener;
import site.ixmetec.dvpn.interfaces.NavItemClickListener;
import site.ixmetec.dvpn.model.Server;
import site.ixmetec.dvpn.utils.AdmobUtils;
import site.ixmetec.dvpn.utils.ApiUtils;
import site.ixmetec.dvpn.utils.AppData;
import site.ixmetec.dvpn.utils.Crypto;
import site.ixmetec.dvpn.utils.SharedPreference;
import site.ixmetec.dvpn.utils.Utils;

public class MainActivity extends AppCompatActivity implements AdmobCallbacks, ConnectionListener, NavItemClickListener, ChangeServerImage, ApiCallbacks {
    static {
        // Runs once, when the class is loaded and before any instance exists, so the local
        // certificate keystore provider is registered with java.security.Security before the
        // strongSwan code needs it; addProvider returns -1 and changes nothing if a provider of
        // that name is already installed.
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }
    private AdmobUtils admobUtils;
    private Fragment fragment;
    private SharedPreference preference;
    private ImageButton menuLeft;
    private ImageView ServerListImage;
    /**
     * Starts true, so a tap on the server icon before any rewarded ad has reported a load opens
     * the list at once; onRewardLoadSuccess and onRewardLoadFailed flip it.
     */
    private boolean rewardFailed = true;
    /** Whether the server list waits for the reward of the ad shown on the last tap. */
    private boolean listAfterReward = false;
    private DrawerLayout drawer;
    private ArrayList<Server> serverLists;
    private ChangeServer changeServer;
    private ActivityToFragmentCallbacks activityToFragmentCallbacks;
    private DisconnectDialog disconnectDialog;
    private ExitDialog exitDialog;
    private int RandomServerId;
    private SharedPreferences settings_data;
    private ApiUtils apiUtils;

    /**
     * Stays true until stopLoading runs the unlocked branch; while true, the back button does
     * nothing once both drawers are closed, so the exit dialog cannot appear over the splash or
     * the first-open login form.
     */
    private boolean isLoading = true;

    @Override
    public void onBackPressed() {
        // The end drawer is checked before the start drawer, so each back press closes at most one
        // drawer, and only the third case reaches the exit dialog.
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!isLoading) {
                exitDialog.showExitDialog();
            }
        }
    }

    /**
     * Set only by onPause when another package's activity is on top, and read by onResume to
     * decide whether to rebuild the screen.
     */
    private boolean wasPaused = false;

    /**
     * Compares the package of the top activity in the first running task with this app's package;
     * an empty task list is treated as foreground and returns false.
     */
    private boolean isApplicationInBackground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        if (!taskInfo.isEmpty()) {
            ComponentName componentName = taskInfo.get(0).topActivity;
            return !componentName.getPackageName().equals(getPackageName());
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuild the screen when coming back from the background while ads are enforced
        if (AppData.isAppForcedToShowAdmob){
            if (wasPaused){
                // recreate() destroys this instance and builds a new one, which runs onCreate
                // again and so repeats the API load and ad setup; the new instance starts with
                // wasPaused false anyway.
                recreate();
                wasPaused = false;
                // Keeps the drawer locked shut until stopLoading in the rebuilt screen unlocks it.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isApplicationInBackground()) {
            wasPaused = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The strongSwan context is set before super.onCreate, so the VPN library holds this
        // activity as its context before any fragment is restored.
        StrongSwanApplication.setContext(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Publishes this instance through a static field, so other classes can reach the running
        // activity.
        AppData.MainActivityAct = this;
        // Handler.post delays construction until after onCreate returns, so admobUtils is still
        // null during the rest of onCreate and any code that runs before the queued task.
        new Handler().post(() -> admobUtils = new AdmobUtils(this, this));

        preference = new SharedPreference(this);
        settings_data = getSharedPreferences("settings_data", Context.MODE_PRIVATE);

        // The dialogs are also built later, which is why onDialogNativeLoaded checks them for null
        // before handing them an ad.
        new Handler().post(() -> {
            exitDialog = new ExitDialog(this);
            disconnectDialog = new DisconnectDialog(this);
        });

        // A fresh start creates the fragment; after a configuration change the restored one is
        // found by the same "MainFragment" tag used in the replace call below, so there is only
        // ever one instance.
        if (savedInstanceState == null) {
            fragment = new MainFragment();
        } else {
            fragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
        }


        ServerListImage = findViewById(R.id.navbar_right);
        // The server icon and the menu button stay hidden, and the drawer stays locked, until
        // stopLoading shows the main content.
        ServerListImage.setVisibility(View.GONE);
        drawer = findViewById(R.id.drawer_layout);
        menuLeft = findViewById(R.id.navbar_left);
        menuLeft.setVisibility(View.GONE);
        CheckBox cbPrivacy = findViewById(R.id.cb_privacy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        drawer.addDrawerListener(toggle);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "MainFragment").commit();

        menuLeft.setOnClickListener(view -> {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
        });

        // The fragment container stays invisible while the splash shows; stopLoading makes it
        // visible, or leaves it invisible when the login form is shown.
        findViewById(R.id.container).setVisibility(View.INVISIBLE);

        new Handler().post(() -> {
            apiUtils = new ApiUtils(this, this);
            try {
                // getAction() can return null; the resulting NullPointerException is caught below
                // and falls back to a full API load. Only the "FROM_DISCONNECT_BTN" action reloads
                // the saved details instead.
                String action = getIntent().getAction();
                if (action.equals("FROM_DISCONNECT_BTN")) {
                    apiUtils.loadAllDetailsFromSave();
                } else {
                    apiUtils.ApiHandler();
                }
            } catch (Exception e) {
                apiUtils.ApiHandler();
            }
        });

        // Tapping the server icon goes through the same reward logic as the fragment's
        // change-server callback.
        ServerListImage.setOnClickListener(view -> ChangeServerClicked());
    }

    /**
     * Called once the API data is in AppData, either from LoadAds or directly from
     * onApiJobFinished. It wires the drawer items and the login form, picks a random default
     * server, builds the list, passes it to the fragment and ServersActivity, and schedules
     * stopLoading.
     */
    private void InitializeMainScreen() {
        // The logout entry only makes sense when a login is required, so it is hidden whenever the
        // LoginRequired flag is absent or false.
        if (!settings_data.getBoolean("LoginRequired", false)) {
            findViewById(R.id.li_nav_logout).setVisibility(View.GONE);
        }
        findViewById(R.id.link_privacy).setOnClickListener(view -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://privacy.appsite.example/privacy.html"));
                startActivity(intent);
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        });
        // Both fields must be non-empty before the request is sent. The values go in the form
        // body, encoded, so characters such as & or = cannot split them.
        findViewById(R.id.btn_welcome_accept).setOnClickListener(view -> {
            EditText UsernameEt = findViewById(R.id.la_et_username);
            EditText PasswordEt = findViewById(R.id.la_et_password);
            // matches("") is true only for an exact empty string, so a field holding only spaces
            // passes the check and is sent.
            if (UsernameEt.getText().toString().matches("")) {
                Toast.makeText(this, "Username Cant be empty!", Toast.LENGTH_LONG).show();
            } else if (PasswordEt.getText().toString().matches("")) {
                Toast.makeText(this, "Password Cant be empty!", Toast.LENGTH_LONG).show();
            } else {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();


                // Each tap creates its own request queue, and both the success and error callbacks
                // stop it, so no queue is left running after the reply.
                RequestQueue queue = Volley.newRequestQueue(this);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, AppData.tmp_AppDetails_url + "AUTH",
                        response -> {
                            queue.stop();
                            progressDialog.dismiss();
                            try {
                                JSONObject content = new JSONObject(response);

                                // A reply without STATUS, or with any non-SUCCESS value, counts as
                                // a failed login; a missing field or malformed JSON throws and
                                // shows the internal-error toast.
                                if (content.getString("STATUS").equals("SUCCESS")) {
                                    SharedPreferences.Editor editor = settings_data.edit();
                                    // The user id, username and password are passed through
                                    // Crypto.EncryptThis before they are stored; the date, time,
                                    // credit and group fields are stored as they arrive.
                                    editor.putString("user_id", Crypto.EncryptThis(content.getString("user_id")));
                                    editor.putString("username", Crypto.EncryptThis(UsernameEt.getText().toString()));
                                    editor.putString("password", Crypto.EncryptThis(PasswordEt.getText().toString()));
                                    editor.putString("creation_date", content.getString("creation_date"));
                                    editor.putString("creation_time", content.getString("creation_time"));
                                    editor.putString("first_login_date", content.getString("first_login_date"));
                                    editor.putString("first_login_time", content.getString("first_login_time"));
                                    editor.putString("exp_length_time", content.getString("exp_length_time"));
                                    editor.putString("credit", content.getString("credit"));
                                    editor.putString("group_id", content.getString("group_id"));
                                    editor.apply();
                                    // Clearing isFirstOpen makes stopLoading take the unlocked
                                    // branch on the restart that follows.
                                    settings_data.edit().putBoolean("isFirstOpen", false).apply();
                                    // Restarting with the same intent repeats the whole onCreate
                                    // and API load, now with the stored account details.
                                    Intent intent = getIntent();
                                    finish();
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(this, "Username and Password is`nt match.", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(this, "Internal Error.", Toast.LENGTH_LONG).show();
                            }
                        }, error -> {
                            queue.stop();
                            progressDialog.dismiss();
                            Log.e("AppDetailsVolleyError", error.toString());
                            Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("user", UsernameEt.getText().toString());
                        params.put("pass", PasswordEt.getText().toString());
                        return params;
                    }
                };
                queue.add(stringRequest);
            }
        });
        findViewById(R.id.li_nav_setting).setOnClickListener(view -> startActivity(new Intent(this, SettingActivity.class)));
        findViewById(R.id.li_nav_faq).setOnClickListener(view -> startActivity(new Intent(this, FaqActivity.class)));
        findViewById(R.id.li_nav_about_us).setOnClickListener(view -> startActivity(new Intent(this, AboutUsActivity.class)));
        findViewById(R.id.li_nav_contact_us).setOnClickListener(view -> startActivity(new Intent(this, ContactusActivity.class)));
        findViewById(R.id.li_nav_split_tunneling).setOnClickListener(view -> startActivity(new Intent(this, SetConnectionActivity.class)));
        findViewById(R.id.li_nav_privacy).setOnClickListener(view -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://privacy.appsite.example/privacy.html"));
                startActivity(intent);
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        });
        findViewById(R.id.li_nav_rate_us).setOnClickListener(view -> {
            try {
                // Uses the market scheme with this package name; if no app handles it, the
                // ActivityNotFoundException is caught and logged.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName())));
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        });
        findViewById(R.id.li_nav_share).setOnClickListener(view -> {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // String concatenation turns a missing AppUpdateUrl entry into the text "null"
                // instead of throwing.
                intent.putExtra(Intent.EXTRA_TEXT, "Download " + getResources().getString(R.string.app_name) + " : " + AppData.AppUpdateDetailsMap.get("AppUpdateUrl"));
                intent.setType("text/plain");
                startActivity(intent);
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        });
        findViewById(R.id.li_nav_logout).setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle(Html.fromHtml("<font color='#000'>" + "Logout" + "</font>"))
                .setMessage(Html.fromHtml("<font color='#000'>" + "Are you sure to logout from this account on this device?" + "</font>"))
                .setPositiveButton("Logout", (dialogInterface, i) -> {
                    // Clearing settings_data removes the stored account along with every other
                    // saved setting, so the restarted activity sees isFirstOpen and LoginRequired
                    // at their defaults until new values are written.
                    settings_data.edit().clear().apply();
                    try {
                        // Both VPN back ends are stopped: the OpenVPN thread directly, and the
                        // strongSwan service through its disconnect action after its retry timer
                        // is reset, so no reconnect is scheduled.
                        OpenVPNThread.stop();
                    } catch (Exception e) {
                        Log.e("OpenvpnThread", e.toString());
                    }
                    VpnStateService.resetRetryTimer();
                    Intent intent = new Intent(this, CharonVpnService.class);
                    intent.setAction(CharonVpnService.DISCONNECT_ACTION);
                    startService(intent);

                    finish();
                    // A new MainActivity replaces this one and starts the load again from a
                    // logged-out state.
                    startActivity(new Intent(this, MainActivity.class));
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show());
        // Caps the upper bound at the number of servers, so the random index stays inside
        // ServerArray; for example, Max 10 with 6 servers becomes 6.
        if (AppData.MaxRandomServer > AppData.NumberOfServers) {
            AppData.MaxRandomServer = AppData.NumberOfServers;
        }
        if (AppData.MinRandomServer != 0) {
            // This lowers the static lower bound by one on every call, so each later call in the
            // same process lowers it again, down to 0.
            AppData.MinRandomServer--;
        }
        // nextInt(Max - Min) + Min gives a value from Min to Max - 1. For example, Min 3 lowered
        // to 2 and Max 6 give nextInt(4) + 2, one of 2, 3, 4 or 5. If Max equals Min, the bound is
        // 0 and nextInt throws IllegalArgumentException.
        RandomServerId = new Random().nextInt(AppData.MaxRandomServer - AppData.MinRandomServer) + AppData.MinRandomServer;
        serverLists = getServerList();

        // The fragment must implement both ChangeServer and ActivityToFragmentCallbacks, or these
        // casts throw ClassCastException.
        changeServer = (ChangeServer) fragment;
        activityToFragmentCallbacks = (ActivityToFragmentCallbacks) fragment;
        ServersActivity.setServerLists(this, serverLists, preference.getServer());
        // Tells the fragment the list is ready; the list must already be in ServersActivity.
        activityToFragmentCallbacks.onServersLoaded("Loaded");
        // Once the first open is over, the icon shows the saved server's flag; on the first open,
        // getServerList has already set it for the random pick.
        if (!settings_data.getBoolean("isFirstOpen", true)) {
            Glide.with(this).load(preference.getServer().getFlagUrl()).into(ServerListImage);
        }

        // With ads on, the splash stays for 5000 ms so the ad loads started in LoadAds have time
        // to finish; otherwise the screen is revealed at once.
        if (Objects.equals(AppData.AdmobDetailsMap.get("admobstatus"), "true")) {
            new Handler().postDelayed(this::stopLoading, 5000);
        } else {
            stopLoading();
        }
    }

    /**
     * Picks one of three end states. When login is required and no login has happened yet, the
     * first-open form is shown and isLoading stays true with the drawer locked. When login is
     * required and done, the main screen is unlocked. When no login is required, isFirstOpen is
     * cleared and the main screen is unlocked.
     */
    private void stopLoading() {
        if (settings_data.getBoolean("LoginRequired", false)) {
            if (settings_data.getBoolean("isFirstOpen", true)) {
                findViewById(R.id.am_rl_splash_container).setVisibility(View.GONE);
                findViewById(R.id.am_ll_first_open_container).setVisibility(View.VISIBLE);
                findViewById(R.id.container).setVisibility(View.INVISIBLE);
            } else {
                isLoading = false;
                menuLeft.setVisibility(View.VISIBLE);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                ServerListImage.setVisibility(View.VISIBLE);
                findViewById(R.id.am_rl_splash_container).setVisibility(View.GONE);
                findViewById(R.id.container).setVisibility(View.VISIBLE);
            }
        } else {
            isLoading = false;
            settings_data.edit().putBoolean("isFirstOpen", false).apply();
            menuLeft.setVisibility(View.VISIBLE);
            ServerListImage.setVisibility(View.VISIBLE);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            findViewById(R.id.am_rl_splash_container).setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one Server per row of AppData.ServerArray, for the first NumberOfServers rows, so the
     * array must have at least that many rows. Column 2 picks the flag and column 3 the signal
     * icon; the other columns go to the Server constructor unchanged.
     */
    private ArrayList<Server> getServerList() {
        ArrayList<Server> serverList = new ArrayList<>();
        for (int i = 0; i < AppData.NumberOfServers; i++) {
            String imgURL;
            // Country keys are matched exactly, spelling included; any key not listed falls back
            // to the unknown flag.
            switch (AppData.ServerArray[i][2]) {
                case "canada":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_canada);
                    break;
                case "unitedkingdom":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_united_kingdom);
                    break;
                case "spain":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_spain);
                    break;
                case "netherlands":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_netherlands);
                    break;
                case "italy":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_italy);
                    break;
                case "france":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_france);
                    break;
                case "russia":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_russia);
                    break;
                case "thailand":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_thailand);
                    break;
                case "vietnam":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_vietnam);
                    break;
                case "ukraine":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_ukraine);
                    break;
                case "india":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_india);
                    break;
                case "poland":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_poland);
                    break;
                case "turkey":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_turkey);
                    break;
                case "unitedstates":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_united_states);
                    break;
                case "mexico":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_mexico);
                    break;
                case "australia":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_australia);
                    break;
                case "newzealand":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_newzealand);
                    break;
                case "singapore":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_singapore);
                    break;
                case "southkorea":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_south_korea);
                    break;
                case "japan":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_japan);
                    break;
                case "finland":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_finland);
                    break;
                case "luxemburg":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_luxemburg);
                    break;
                case "germany":
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_germany);
                    break;
                default:
                    imgURL = Utils.getImgURL(R.drawable.ic_flag_uknown);
                    break;
            }
            String signalImgURL;
            // Letters a to d map to signal levels from full down to low; any other value, empty
            // included, shows the very-low icon.
            switch (AppData.ServerArray[i][3]) {
                case "a":
                    signalImgURL = Utils.getImgURL(R.drawable.ic_signal_full);
                    break;
                case "b":
                    signalImgURL = Utils.getImgURL(R.drawable.ic_signal_normal);
                    break;
                case "c":
                    signalImgURL = Utils.getImgURL(R.drawable.ic_signal_medium);
                    break;
                case "d":
                    signalImgURL = Utils.getImgURL(R.drawable.ic_signal_low);
                    break;
                default:
                    signalImgURL = Utils.getImgURL(R.drawable.ic_signal_very_low);
                    break;
            }
            serverList.add(new Server(AppData.ServerArray[i][1], imgURL, AppData.ServerArray[i][0], signalImgURL, AppData.ServerArray[i][4], AppData.ServerArray[i][5], AppData.ServerArray[i][6]));

            // On the first open, the row at RandomServerId is saved as the current server and its
            // flag is shown.
            if (preference.IsFirstTimeAppOpen()) {
                if (i == RandomServerId) {
                    preference.saveServer(new Server(AppData.ServerArray[i][1], imgURL, AppData.ServerArray[i][0], signalImgURL, AppData.ServerArray[i][4], AppData.ServerArray[i][5], AppData.ServerArray[i][6]));
                    ChangeServerIcon(imgURL);
                }
            } else {
                // Later opens replace the saved server with the random pick only while no VPN is
                // connected, so a live connection keeps the server it is using.
                if (!Utils.isConnectedVpn()) {
                    if (i == RandomServerId) {
                        preference.saveServer(new Server(AppData.ServerArray[i][1], imgURL, AppData.ServerArray[i][0], signalImgURL, AppData.ServerArray[i][4], AppData.ServerArray[i][5], AppData.ServerArray[i][6]));
                        ChangeServerIcon(imgURL);
                    }
                }
            }
        }
        return serverList;
    }

    /**
     * The ad app id from the API is written into the metadata bundle before MobileAds.initialize
     * reads it. InitializeMainScreen runs even if the metadata lookup fails.
     */
    private void LoadAds() {
        try {
            // metaData is null when the manifest declares no meta-data; putString then throws the
            // NullPointerException caught below, and MobileAds.initialize is skipped.
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            bundle.putString("com.google.android.gms.ads.APPLICATION_ID", AppData.AdmobDetailsMap.get("admobappid"));
            // The initialization callback loads each ad type whose flag is "true" in
            // AdmobDetailsMap, with the reward type chosen by admobrewardstatus. Each load is
            // queued through its own Handler.post, so one failing load does not stop the others
            // from being started.
            MobileAds.initialize(this, initializationStatus -> {
                Log.e("MobileAdsInited", "mobile ads initialize completed");
                if (Objects.equals(AppData.AdmobDetailsMap.get("admobrewardstatus"), "ShowInitReward")) {
                    // requireNonNull throws inside the queued task if the token is missing from
                    // the map.
                    new Handler().post(() -> admobUtils.LoadInterstitialRewardedAd(Objects.requireNonNull(AppData.AdmobDetailsMap.get("admobinitrewardtoken"))));
                } else if (Objects.equals(AppData.AdmobDetailsMap.get("admobrewardstatus"), "ShowReward")) {
                    new Handler().post(() -> admobUtils.LoadNormalRewardedAd(Objects.requireNonNull(AppData.AdmobDetailsMap.get("admobrowrewardtoken"))));
                }

                if (Objects.equals(AppData.AdmobDetailsMap.get("admobshowmainnativetoken"), "true")) {
                    new Handler().post(() -> admobUtils.LoadMainNativeAd(AppData.AdmobDetailsMap.get("admobnativetoken")));
                }

                if (Objects.equals(AppData.AdmobDetailsMap.get("admobshowdialognativetoken"), "true")) {
                    new Handler().post(() -> admobUtils.LoadDialogsNativeAd(AppData.AdmobDetailsMap.get("admobdialognativetoken")));
                }

                if (Objects.equals(AppData.AdmobDetailsMap.get("admobshowappopeninittoken"), "true")) {
                    new Handler().post(() -> admobUtils.LoadAppOpenInterstitialAd(Objects.requireNonNull(AppData.AdmobDetailsMap.get("admobappopeninittoken"))));
                }

                if (Objects.equals(AppData.AdmobDetailsMap.get("admobshowinittoken"), "true")) {
                    new Handler().post(() -> admobUtils.LoadMainInterstitialAd(Objects.requireNonNull(AppData.AdmobDetailsMap.get("admobinittoken"))));
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("APP_ID_SETTER", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("APP_ID_SETTER", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        // Sits outside the try, so the main screen is set up even when the metadata lookup fails.
        InitializeMainScreen();
    }

    @Override
    public void onNavClickedItem(int position) {
        changeServer.newServer(serverLists.get(position), this);
        ChangeServerIcon(serverLists.get(position).getFlagUrl());
        ServersActivity.setNewSelectedServer(serverLists.get(position));
    }

    /**
     * The parameter is a flag image URL, as produced by Utils.getImgURL, and Glide loads it into
     * the toolbar icon.
     */
    public void ChangeServerIcon(String code) {
        Glide.with(this).load(code).into(ServerListImage);
    }

    /**
     * Records at the tap whether a reward was loaded. If it was, the ad is shown and the list
     * opens later in onRewardShowed; if not, the list opens here at once. Either way the next
     * rewarded ad is loaded. With ads off, or no reward type configured, the list opens directly.
     */
    public void ChangeServerClicked() {
        // Snapshot taken before the show call, because the reload queued below can change
        // rewardFailed before the reward callback arrives.
        listAfterReward = !rewardFailed;
        if (Objects.equals(AppData.AdmobDetailsMap.get("admobstatus"), "true")) {
            if (Objects.equals(AppData.AdmobDetailsMap.get("admobrewardstatus"), "ShowInitReward")) {
                admobUtils.ShowInterstitialRewardedAd();
                new Handler().post(() -> admobUtils.LoadInterstitialRewardedAd(Objects.requireNonNull(AppData.AdmobDetailsMap.get("admobinitrewardtoken"))));
                if (rewardFailed) {
                    startActivity(new Intent(this, ServersActivity.class));
                }
            } else if (Objects.equals(AppData.AdmobDetailsMap.get("admobrewardstatus"), "ShowReward")) {
                admobUtils.ShowNormalRewardedAd();
                new Handler().post(() -> admobUtils.LoadNormalRewardedAd(Objects.requireNonNull(AppData.AdmobDetailsMap.get("admobrowrewardtoken"))));
                if (rewardFailed) {
                    startActivity(new Intent(this, ServersActivity.class));
                }
            } else {
                startActivity(new Intent(this, ServersActivity.class));
            }
        } else {
            startActivity(new Intent(this, ServersActivity.class));
        }
    }

    @Override
    public void onChangeServerClicked() {
        ChangeServerClicked();
    }

    @Override
    public void onVPNConnectionChanged(int connectionStatus) {
        ImageView AppBackground = findViewById(R.id.am_background);
        if (connectionStatus == 1) {
            AppBackground.setBackgroundResource(R.drawable.bg_main_connected);
        } else if (connectionStatus == 0) {
            AppBackground.setBackgroundResource(R.drawable.bg_main);
        }

        try {
            if (Objects.equals(AppData.AdmobDetailsMap.get("admobstatus"), "true")) {
                if (connectionStatus == 1) {
                    // After a status 1 change, the main interstitial is shown and the interstitial
                    // and native ads are reloaded, but not during the first open; status 2 only
                    // shows the interstitial, with no reload.
                    if (!preference.IsFirstTimeAppOpen()) {
                        admobUtils.ShowMainInterstitialAd();
                        if (Objects.equals(AppData.AdmobDetailsMap.get("admobshowinittoken"), "true")) {
                            new Handler().post(() -> admobUtils.LoadMainInterstitialAd(Objects.requireNonNull(AppData.AdmobDetailsMap.get("admobinittoken"))));
                        }

                        if (Objects.equals(AppData.AdmobDetailsMap.get("admobshowmainnativetoken"), "true")) {
                            new Handler().post(() -> admobUtils.LoadMainNativeAd(AppData.AdmobDetailsMap.get("admobnativetoken")));
                        }
                        if (Objects.equals(AppData.AdmobDetailsMap.get("admobshowdialognativetoken"), "true")) {
                            new Handler().post(() -> admobUtils.LoadDialogsNativeAd(AppData.AdmobDetailsMap.get("admobdialognativetoken")));
                        }
                    }
                } else if (connectionStatus == 2) {
                    admobUtils.ShowMainInterstitialAd();
                }
            }
        } catch (Exception e) {
            Log.e("OverrideMethodExp", e.toString());
        }
    }

    @Override
    public void onDisconnectNeedConfirm() {
        // disconnectDialog is built in a queued task in onCreate, so this call needs that task to
        // have run.
        disconnectDialog.showDisconnectDialog();
    }

    /**
     * With ads enabled the path goes through LoadAds, which calls InitializeMainScreen itself.
     * Otherwise InitializeMainScreen is called directly.
     */
    @Override
    public void onApiJobFinished() {
        if (Objects.equals(AppData.AdmobDetailsMap.get("admobstatus"), "true")) {
            LoadAds();
        } else {
            InitializeMainScreen();
        }
    }

    @Override
    public void onApiStateChanged(int state) {

    }

    /**
     * Called when a rewarded ad has been shown; together with listAfterReward, it makes sure each
     * tap opens the server list at most once.
     */
    @Override
    public void onRewardShowed() {
        // Reached only after a reward was shown. The list opens here only if the reward had
        // loaded at the tap; the failure path already opened it in ChangeServerClicked.
        if (listAfterReward) {
            startActivity(new Intent(this, ServersActivity.class));
        }
    }

    @Override
    public void onRewardLoadFailed() {
        // Only the next tap reads this flag; the current list decision was fixed when
        // listAfterReward was set.
        rewardFailed = true;
    }

    @Override
    public void onRewardLoadSuccess() {
        rewardFailed = false;
    }

    @Override
    public void onNormalNativeLoaded(NativeAd nativeAd, NativeTemplateStyle styles) {
        // Forwards the main native ad to the fragment; activityToFragmentCallbacks is set in
        // InitializeMainScreen, so a native ad arriving before that point would find it null.
        activityToFragmentCallbacks.onNativeAdLoaded(nativeAd, styles);
    }

    /**
     * One dialog native ad is shared by three places: the exit dialog, ServersActivity and the
     * disconnect dialog. The two dialogs are skipped if their queued creation has not run yet.
     */
    @Override
    public void onDialogNativeLoaded(NativeAd nativeAd, NativeTemplateStyle styles) {
        if (exitDialog != null) {
            exitDialog.setLoadedNativeAd(nativeAd, styles);
        }

        ServersActivity.setLoadedNativeAd(nativeAd, styles);

        if (disconnectDialog != null) {
            disconnectDialog.setLoadedNativeAd(nativeAd, styles);
        }
    }
}
