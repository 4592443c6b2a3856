// Stand-in for strongSwan's VPN service and its IKE daemon: no tunnel is built. Started with a
// profile UUID it reports CONNECTING, then CONNECTED when the stored profile has a gateway, user
// name, password and a CA certificate held by the local certificate store, else DISABLED.
// DISCONNECT_ACTION reports DISABLED.
package org.strongswan.android.logic;

import android.content.Intent;
import android.net.VpnService;
import android.text.TextUtils;


import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.security.LocalCertificateStore;

public class CharonVpnService extends VpnService {

    public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (DISCONNECT_ACTION.equals(intent.getAction())) {
            report(VpnStateService.State.DISABLED);
            return START_NOT_STICKY;
        }
        String uuid = intent.getStringExtra(VpnProfileDataSource.KEY_UUID);
        if (uuid == null) {
            return START_NOT_STICKY;
        }
        report(VpnStateService.State.CONNECTING);
        // CONNECTED here means only that the stored profile is complete; no server is contacted.
        boolean connected = canConnect(loadProfile(uuid));
        report(connected ? VpnStateService.State.CONNECTED : VpnStateService.State.DISABLED);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The tunnel ends with the service.
        report(VpnStateService.State.DISABLED);
        super.onDestroy();
    }

    private VpnProfile loadProfile(String uuid) {
        VpnProfileDataSource dataSource = new VpnProfileDataSource(this).open();
        VpnProfile profile = dataSource.getVpnProfile(uuid);
        dataSource.close();
        return profile;
    }

    private boolean canConnect(VpnProfile profile) {
        return profile != null
                && !TextUtils.isEmpty(profile.getGateway())
                && !TextUtils.isEmpty(profile.getUsername())
                && !TextUtils.isEmpty(profile.getPassword())
                && new LocalCertificateStore(this).containsAlias(profile.getCertificateAlias());
    }

    private static void report(VpnStateService.State state) {
        VpnStateService stateService = VpnStateService.getInstance();
        if (stateService != null) {
            stateService.setState(state);
        }
    }
}
