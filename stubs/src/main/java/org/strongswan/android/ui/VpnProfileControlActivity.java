// Stand-in for strongSwan's profile control activity: on START_PROFILE it looks the profile up
// by UUID, gets VPN permission through VpnService.prepare, starts CharonVpnService with the
// profile's UUID and finishes. It shows nothing.
package org.strongswan.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.CharonVpnService;

public class VpnProfileControlActivity extends Activity {

    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";
    private static final int PREPARE_VPN_SERVICE = 1;
    private static final String KEY_PENDING_UUID = "pending_profile_uuid";
    private static final String TAG = "VpnProfileControl";

    // UUID of the profile waiting for the permission result.
    private String mPendingUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Recreated while the permission activity was showing: its result still comes here.
            mPendingUuid = savedInstanceState.getString(KEY_PENDING_UUID);
            if (mPendingUuid == null) {
                finish();
            }
            return;
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PENDING_UUID, mPendingUuid);
    }

    private void handleIntent(Intent intent) {
        if (intent == null || !START_PROFILE.equals(intent.getAction())) {
            finish();
            return;
        }
        VpnProfile profile = loadProfile(intent.getStringExtra(EXTRA_VPN_PROFILE_ID));
        if (profile == null) {
            Log.w(TAG, "no such profile: " + intent.getStringExtra(EXTRA_VPN_PROFILE_ID));
            finish();
            return;
        }
        String uuid = profile.getUUID().toString();
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            startProfile(uuid);
            finish();
            return;
        }
        mPendingUuid = uuid;
        try {
            startActivityForResult(prepare, PREPARE_VPN_SERVICE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no VPN permission dialog on this device");
            mPendingUuid = null;
            finish();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PREPARE_VPN_SERVICE) {
            return;
        }
        if (resultCode == RESULT_OK && mPendingUuid != null) {
            startProfile(mPendingUuid);
        }
        mPendingUuid = null;
        finish();
    }

    private VpnProfile loadProfile(String uuid) {
        if (uuid == null) {
            return null;
        }
        UUID id;
        try {
            id = UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            return null;
        }
        VpnProfileDataSource dataSource = new VpnProfileDataSource(this);
        try {
            return dataSource.open().getVpnProfile(id);
        } finally {
            dataSource.close();
        }
    }

    private void startProfile(String uuid) {
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtra(VpnProfileDataSource.KEY_UUID, uuid);
        startService(intent);
    }
}
