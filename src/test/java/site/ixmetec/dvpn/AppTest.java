/*
 * Base class for the app tests. Before each test it copies stubs/data into a temporary folder,
 * clears static app state and starts ApiServer on the copy. It then writes the server's NALs JSON
 * into preferences and binds a created strongSwan VpnStateService. After each test it stops the
 * server. The helpers edit the server's data files, launch activities, pump the main looper until
 * a condition holds, and build the activities and services the app asked the system to start. The
 * data copy and the NALs preference must be in place before any activity is launched.
 */
package site.ixmetec.dvpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.ui.VpnProfileControlActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import apistub.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;
import site.ixmetec.dvpn.ui.MainActivity;
import site.ixmetec.dvpn.utils.AppData;
import site.ixmetec.dvpn.utils.Crypto;

/**
 * Starts the API stand-in on a copy of stubs/data, points the app's NALs setting at it and plays
 * the host's part that Robolectric leaves out: binding the strongSwan state service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Each test gets a fresh folder, which is deleted afterwards, so edits to the data files never
     * reach the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app;
    protected ApiServer api;
    protected File data;
    protected VpnStateService strongswanState;

    @Before
    public void startApi() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = tmp.newFolder("data");
        Path from = new File("stubs/data").toPath();
        // Files.walk lists a directory before its contents, so each directory is created before
        // files are copied into it. The root relativizes to an empty path and resolves to data
        // itself.
        try (var files = Files.walk(from)) {
            // A Stream is not Iterable, so its iterator method is cast to one to use the for loop.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        resetAppData();
        // Earlier tests' fragments stay registered with the process-wide LocalBroadcastManager.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // The server reads from the copied folder, so tests can change its answers by writing into
        // data.
        api = new ApiServer(data);
        api.start();
        // commit writes synchronously, so the value is stored before any activity reads it.
        app.getSharedPreferences("NALs", 0).edit().putString("data", api.getNalsJson()).commit();
        strongswanState = Robolectric.buildService(VpnStateService.class).create().get();
        // Any bindService call for VpnStateService from the app now receives this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class), strongswanState.onBind(null));
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** AppData is static, so one test's values would reach the next. */
    private static void resetAppData() {
        // A fresh 50 by 7 table replaces any servers filled in by an earlier test.
        AppData.ServerArray = new String[50][7];
        AppData.DefaultBlockedAppsArray.clear();
        AppData.FileDetailsMap.clear();
        AppData.CertDetailsMap.clear();
        AppData.AppUpdateDetailsMap.clear();
        AppData.CustomDialogDetailsMap.clear();
        AppData.AdmobDetailsMap.clear();
        AppData.CustomAdsDetailsMap.clear();
        // A chained assignment that sets all four ad-loading counters to 1.
        AppData.TryToLoadAppOpenAd = AppData.TryToLoadMainInitAd = AppData.TryToLoadRewardedInitAd = AppData.TryToLoadRewardedAd = 1;
        AppData.openVpnStart = AppData.strongswanStart = false;
        AppData.isAppForcedToShowAdmob = true;
        AppData.CONNECTION_STEPS = 1;
        AppData.NumberOfServers = 0;
        AppData.MinRandomServer = 0;
        AppData.MaxRandomServer = 2;
        // The OpenVPN service status is static too and is put back to its default.
        OpenVPNService.setDefaultStatus();
    }

    /** Edits the API stand-in's app.json. */
    protected void appDetails(Consumer<JSONObject> change) throws Exception {
        Path file = data.toPath().resolve("app.json");
        JSONObject json = new JSONObject(Files.readString(file));
        change.accept(json);
        Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Walks a dotted path. "admobdetails.admobstatus" gets the admobdetails object, then puts
     * admobstatus into it. A missing intermediate key throws, and the exception is rethrown as an
     * AssertionError, because a Consumer cannot throw checked exceptions.
     */
    protected static void put(JSONObject json, String path, Object value) {
        try {
            String[] keys = path.split("\\.");
            for (int i = 0; i < keys.length - 1; i++) json = json.getJSONObject(keys[i]);
            json.put(keys[keys.length - 1], value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds; Volley and Glide answer from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Allows 15 seconds. Each round runs the queued main-looper tasks, checks the condition,
        // then sleeps 20 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits until the app shows an AlertDialog and returns it. */
    protected static AlertDialog alertDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static boolean shown(Activity activity, int id) {
        // Checks only this view's own visibility, not its parents'.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Launches MainActivity as the launcher would and waits until the splash is gone. */
    protected MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    protected MainActivity launch(Intent intent) {
        // setup drives the activity through create, start and resume and makes it visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> !shown(activity, R.id.am_rl_splash_container));
        return activity;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity the app started last, as the system would. */
    protected <T extends Activity> T started(Class<T> type) {
        // Each call takes the next intent from the recorded queue, or null when there is none, so
        // calls must follow the order in which the app started activities.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", got " + intent);
        }
        // The same intent is used so its extras reach the activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Plays the host for a strongSwan start: the control activity, then the daemon service. */
    protected void hostStrongswanStart() {
        // A null prepare result means VpnService.prepare reports permission already granted, so no
        // consent screen is needed.
        ShadowVpnService.setPrepareResult(null);
        started(VpnProfileControlActivity.class);
        Intent service = shadowOf(app).getNextStartedService();
        // The fragment's bind of the state service is recorded among the started services too.
        while (!CharonVpnService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService();
        }
        // Starts the daemon with the recorded intent, flags 0 and start id 1.
        Robolectric.buildService(CharonVpnService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts an account into the API stand-in's data. */
    protected void addAccount(String user, String pass) throws Exception {
        // user_id "7" matches the one loggedInBefore stores. LoginTest expects the expiry to be
        // first_login_time plus exp_length_time, in seconds.
        JSONObject account = new JSONObject().put("user", user).put("pass", pass).put("user_id", "7")
                .put("creation_date", "2026.01.02 10:00").put("creation_time", "1767348000")
                .put("first_login_date", "2026.01.03 11:00").put("first_login_time", "1767438000")
                .put("exp_length_time", "2592000").put("credit", "30").put("group_id", "1");
        // Overwrites accounts.json with a one-element array, replacing every shipped account.
        Files.writeString(data.toPath().resolve("accounts.json"), new JSONArray().put(account).toString());
    }

    /** The settings a past login leaves behind: encrypted credentials and isFirstOpen cleared. */
    protected void loggedInBefore(String user, String pass) {
        app.getSharedPreferences("settings_data", 0).edit().putString("user_id", Crypto.EncryptThis("7"))
                .putString("username", Crypto.EncryptThis(user)).putString("password", Crypto.EncryptThis(pass))
                .putBoolean("isFirstOpen", false).commit();
    }
}
