// Stand-in for strongSwan's profile control activity: on START_PROFILE it looks the profile up
// by UUID, gets VPN permission through VpnService.prepare, starts CharonVpnService with the
// profile's UUID and finishes. It shows nothing.
package org.strongswan.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.CharonVpnService;

public class VpnProfileControlActivity extends Activity {

    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";
    private static final int PREPARE_VPN_SERVICE = 1;

    private VpnProfile mProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (START_PROFILE.equals(getIntent().getAction())) {
            VpnProfileDataSource dataSource = new VpnProfileDataSource(this).open();
            mProfile = dataSource.getVpnProfile(getIntent().getStringExtra(EXTRA_VPN_PROFILE_ID));
            dataSource.close();
        }
        if (mProfile == null) {
            finish();
            return;
        }
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
        } else {
            startActivityForResult(prepare, PREPARE_VPN_SERVICE);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PREPARE_VPN_SERVICE && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, CharonVpnService.class);
            intent.putExtra(VpnProfileDataSource.KEY_UUID, mProfile.getUUID().toString());
            startService(intent);
        }
        finish();
    }
}
