/*
 * Lets the user pick installed apps to exclude, and keeps the choice in the blockedAppList
 * preferences as package names under the keys "0", "1" and so on. onCreate queues starter on the
 * UI thread. starter loads the stored names into blockedAppArray and then queues getInstalledApps,
 * which queues one row per package through addAppToListHolder. Switch clicks change
 * blockedAppArray only in memory. The stored list is rewritten only when the user leaves through
 * back or the arrow.
 */
package site.ixmetec.dvpn.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.utils.AppData;

public class SetConnectionActivity extends AppCompatActivity {
    LinearLayout appListHolder;
    SharedPreferences blockedAppListShared;
    /**
     * Holds the excluded package names in memory. Each row reads it to set its switch, so it must
     * be loaded before any row is added.
     */
    List<String> blockedAppArray = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // Clearing first and rewriting with keys counted from zero keeps the indexes contiguous,
        // and the index loop in starter depends on that. For example, a list of two names is
        // stored under "0" and "1".
        SharedPreferences.Editor editor = blockedAppListShared.edit();
        editor.clear();
        for (int i = 0; i < blockedAppArray.size(); i++) {
            editor.putString(String.valueOf(i), blockedAppArray.get(i));
        }
        editor.apply();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_connections);
        appListHolder = findViewById(R.id.asc_scroll_holder);
        // The task is queued with no delay, so onCreate returns and the screen appears before the
        // list is built.
        UiThreadExecutor.runTask("starter", this::starter, 0L);
        findViewById(R.id.arrow_back).setOnClickListener(v -> {
            SharedPreferences.Editor editor = blockedAppListShared.edit();
            editor.clear();
            for (int i = 0; i < blockedAppArray.size(); i++) {
                editor.putString(String.valueOf(i), blockedAppArray.get(i));
            }
            editor.apply();
            finish();
        });
    }

    private void starter() {
        blockedAppListShared = getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
        try {
            Map<String, ?> keys = blockedAppListShared.getAll();
            // Keys are read by index from zero up to the number of stored entries, so the saved
            // order is kept. An absent key gives the text "null".
            for (int i = 0; i < keys.size(); i++) {
                String key = String.valueOf(i);
                blockedAppArray.add(String.valueOf(keys.get(key)));
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        // This is queued only after blockedAppArray is filled, so each row's switch reflects the
        // stored list.
        UiThreadExecutor.runTask("getInstalledApps", this::getInstalledApps, 0L);
    }

    private void getInstalledApps() {
        @SuppressLint("QueryPermissionsNeeded") List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            String appName = p.applicationInfo.loadLabel(getPackageManager()).toString();
            Drawable icon = p.applicationInfo.loadIcon(getPackageManager());
            String packages = p.applicationInfo.packageName;
            // One package, matched by exact name, gets no row. Every other returned package is
            // listed.
            if ("com.telemino.vpn".equals(p.applicationInfo.packageName)) {
            } else {
                // Each row is queued as a separate task, so rows are added one by one on the UI
                // thread in the order the package manager returned them.
                UiThreadExecutor.runTask("addAppToListHolder", () -> addAppToListHolder(icon, appName, packages), 0L);
            }
        }
    }

    private void addAppToListHolder(Drawable icon, String appName, String packages) {
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View app_item = inflater.inflate(R.layout.apps_list_item, null);
        ImageView ali_iv_app_icon = app_item.findViewById(R.id.ali_iv_app_icon);
        TextView ali_tv_app_name = app_item.findViewById(R.id.ali_tv_app_name);
        TextView ali_tv_app_package = app_item.findViewById(R.id.ali_tv_app_package);
        SwitchCompat ali_switch_app_is_excluded = app_item.findViewById(R.id.ali_switch_app_is_excluded);

        ali_iv_app_icon.setImageDrawable(icon);
        ali_tv_app_name.setText(appName);
        ali_tv_app_package.setText(packages);
        if (blockedAppArray.contains(packages)) {
            ali_switch_app_is_excluded.setChecked(true);
        }
        // This is a substring match. A package whose name contains any default entry is shown
        // checked and locked, whatever the stored list says, and this code does not add it to
        // blockedAppArray.
        for (int i = 0; i < AppData.DefaultBlockedAppsArray.size(); i++) {
            if (packages.contains(AppData.DefaultBlockedAppsArray.get(i))) {
                ali_switch_app_is_excluded.setChecked(true);
                ali_switch_app_is_excluded.setEnabled(false);
            }
        }
        // Only user clicks change the list, because the setChecked calls above do not fire a click
        // listener.
        ali_switch_app_is_excluded.setOnClickListener(v -> {
            if (ali_switch_app_is_excluded.isChecked()) {
                blockedAppArray.add(packages);
            } else {
                blockedAppArray.remove(packages);
            }
        });
        appListHolder.addView(app_item);
    }


    private boolean isSystemPackage(PackageInfo pkgInfo) {
        // Returns true when the FLAG_SYSTEM bit is set in the application flags.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
