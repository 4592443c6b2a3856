/*
 * Runs the main VPN screen: it shows the selected server and protocol, and starts or stops one of
 * two tunnels, OpenVPN through OpenVpnApi or strongSwan IKEv2 through VpnProfileControlActivity,
 * depending on the global AppData.CONNECTION_STEPS. Progress arrives from two places: the
 * "connectionState" local broadcast and OpenVPNService.getStatus() for OpenVPN, and
 * VpnStateService listener callbacks for strongSwan. Both paths end in status(), which redraws the
 * button and spinner and tells the host's ConnectionListener only when the state actually changes.
 * The shared flags AppData.openVpnStart and AppData.strongswanStart let each path ignore the
 * other's updates while its own tunnel is marked running. The strongSwan profile only exists after
 * setStrongswanVPN has run, which onServersLoaded and newServer do.
 */
package site.ixmetec.dvpn.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.ui.VpnProfileControlActivity;
import org.strongswan.android.utils.CertImporter;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.interfaces.ActivityToFragmentCallbacks;
import site.ixmetec.dvpn.interfaces.ChangeServer;
import site.ixmetec.dvpn.interfaces.ChangeServerImage;
import site.ixmetec.dvpn.interfaces.ConnectionListener;
import site.ixmetec.dvpn.interfaces.DisconnectDialogListener;
import site.ixmetec.dvpn.model.Server;
import site.ixmetec.dvpn.utils.AppData;
import site.ixmetec.dvpn.utils.Crypto;
import site.ixmetec.dvpn.utils.SharedPreference;
import site.ixmetec.dvpn.utils.Utils;

/**
 * The hosting context must also implement ConnectionListener and ChangeServerImage, because
 * onCreateView and initializeAll cast it to both.
 */
public class MainFragment extends Fragment implements DisconnectDialogListener, VpnStateService.VpnStateListener, ChangeServer,ActivityToFragmentCallbacks {

    /**
     * Root view from onCreateView; every findViewById in this class goes through it, so none of
     * them can run before the view is inflated.
     */
    View MainFragmentView;
    /**
     * The "settings_data" preferences hold the LoginRequired switch, the encrypted account
     * username and password, the usage counters and the profile dates shown by
     * EditMainProfileStatus.
     */
    private SharedPreferences setting_data;
    private TextView ServerName,ProtocolName;
    private ImageView ServerFlag,Btn_Connection,RotatableImage, customBanner;
    private Server server;
    private SharedPreference preference;
    private TemplateView MainNativeAdTemplate;
    private TextView tv_connection_toogle;
    private ChangeServerImage changeServerImage;
    private RotateAnimation rotateAnimation;
    private Utils.CheckInternetConnection connection;
    /**
     * Starts as "connect", so the first status("connect") after creation does not call
     * onVPNConnectionChanged(0); only a real change away from the last state notifies the host.
     */
    private String savedLastStatus = "connect";
    /**
     * Taken from the host context in onCreateView and kept across view recreations; status() and
     * confirmDisconnect dereference it, so it must be set before either runs.
     */
    private ConnectionListener connectionListener;

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public MainFragment() {

    }

    /**
     * Built in setStrongswanVPN and null until then; connectToStrongswan reads its UUID and relies
     * on its catch block when the profile is missing.
     */
    private VpnProfile strongswanProfile;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; onStart, onStop,
     * onDestroy and updateView all depend on that.
     */
    private VpnStateService strongswanService;
    /**
     * Bound in setStrongswanVPN with BIND_AUTO_CREATE and unbound in onDestroy.
     */
    private final ServiceConnection strongswanServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            strongswanService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // setStrongswanVPN binds again every time it runs, so this guard keeps the fragment
            // from registering itself as a listener more than once.
            if (strongswanService == null) {
                VpnStateService.LocalBinder binder = (VpnStateService.LocalBinder) service;
                strongswanService = binder.getService();
                strongswanService.registerListener(MainFragment.this);
            }
            // Refreshes the UI from the service's current state, because a state change that
            // happened before binding produces no stateChanged callback here.
            updateView();
        }
    };

    /** Called when permission to start the VPN service was requested */
    ActivityResultLauncher<Intent> ARL_VpnPermission = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // RESULT_OK means the user accepted the system VPN consent dialog;
                    // prepareOpenVpn had already switched the UI to connecting before launching
                    // it.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        startOpenVpn();
                    } else {
                        showToast(getString(R.string.permission_deny));
                        // Undoes the "connecting" state that prepareOpenVpn set while the consent
                        // dialog was open.
                        status("connect");
                    }
                }
            });


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MainFragmentView = inflater.inflate(R.layout.fragment_main, container, false);
       // Throws ClassCastException if the host does not implement ConnectionListener.
       if(connectionListener == null){
           connectionListener = (ConnectionListener) getContext();
       }
        // Must come after the inflate, since initializeAll looks up its views inside
        // MainFragmentView.
        initializeAll();
        Log.e("onCreateView","MainFragment");

        return MainFragmentView;
    }

    private void initializeAll() {
        preference = new SharedPreference( requireContext() );
        // This must return a server, because the updateCurrentServerIcon call below dereferences
        // it straight away.
        server = preference.getServer();
        changeServerImage = (ChangeServerImage) requireContext();
        setting_data = requireContext().getSharedPreferences("settings_data", Context.MODE_PRIVATE);
        ServerName = MainFragmentView.findViewById(R.id.fm_tv_server_name);
        ServerFlag = MainFragmentView.findViewById(R.id.fm_iv_location_icon);
        LinearLayout btn_choose_server = MainFragmentView.findViewById(R.id.fm_ll_servers);
        LinearLayout btn_choose_protocol = MainFragmentView.findViewById(R.id.fm_ll_protocols);
        // Without a login requirement, the protocol picker, profile panel and server picker are
        // hidden, and the protocol stays whatever AppData.CONNECTION_STEPS already holds.
        if (!setting_data.getBoolean("LoginRequired",false)){
            btn_choose_protocol.setVisibility(View.GONE);
            MainFragmentView.findViewById(R.id.fm_ll_profile_status).setVisibility(View.INVISIBLE);
            btn_choose_server.setVisibility(View.GONE);

        }
        MainNativeAdTemplate = MainFragmentView.findViewById(R.id.nativeAd_view_container);
        ProtocolName = MainFragmentView.findViewById(R.id.fm_tv_protocol_name);
        updateCurrentServerIcon(server.getFlagUrl(),server.getCountry(),server.getSignalUrl());

        //initialize other items
        connection = new Utils.CheckInternetConnection();
        Btn_Connection = MainFragmentView.findViewById(R.id.btn_connection);
        tv_connection_toogle = MainFragmentView.findViewById(R.id.tv_connection_toogle);
        customBanner = MainFragmentView.findViewById(R.id.fm_custom_ads_banner);
        RotatableImage = MainFragmentView.findViewById(R.id.fm_iv_connecting);

        // Each tap increments UseSteps. A running tunnel of either kind asks for confirmation
        // first, and only the OpenVPN case also counts ConnectionSuccess. Otherwise
        // OPENVPN_CONNECT goes to prepareOpenVpn, and STRONGSWAN_CONNECT and every other value,
        // PPTP_CONNECT and L2TP_CONNECT included, go to connectToStrongswan.
        Btn_Connection.setOnClickListener(view -> {
            setting_data.edit().putInt("UseSteps",setting_data.getInt("UseSteps",0)+1).apply();
            if (AppData.openVpnStart) {
                confirmDisconnect();
                setting_data.edit().putInt("ConnectionSuccess",setting_data.getInt("ConnectionSuccess",0)+1).apply();
            }else if (AppData.strongswanStart){
                confirmDisconnect();
            }else {
                if (AppData.CONNECTION_STEPS == AppData.STRONGSWAN_CONNECT){
                    connectToStrongswan();
                }else if (AppData.CONNECTION_STEPS == AppData.OPENVPN_CONNECT){
                    prepareOpenVpn();
                } else {
                    connectToStrongswan();
                }
            }
        });

        // Tapping the connecting overlay cancels the attempt: stopVpn tears down both stacks and
        // the ConnectionProblem counter goes up.
        MainFragmentView.findViewById(R.id.fm_rl_connecting).setOnClickListener(view -> {
            stopVpn( requireContext() );
            setting_data.edit().putInt("ConnectionProblem",setting_data.getInt("ConnectionProblem",0)+1).apply();
        });

        btn_choose_server.setOnClickListener(view -> changeServerImage.onChangeServerClicked());

        btn_choose_protocol.setOnClickListener(view -> {
            // The order of these four labels must match the which indices handled below.
            String[] arraySpinner = new String[] {
                    getString(R.string.protocol_a_fast),
                    getString(R.string.protocol_b_stable),
                    getString(R.string.protocol_c_stable),
                    getString(R.string.protocol_d_stable)
            };
            AlertDialog.Builder mBuilder = new AlertDialog.Builder( requireContext() );
            mBuilder.setTitle(R.string.protocol_type);
            mBuilder.setCancelable(true);
            // The current AppData.CONNECTION_STEPS value is passed as the pre-checked row index.
            mBuilder.setSingleChoiceItems(arraySpinner, AppData.CONNECTION_STEPS, (dialog, which) -> {
                if (which == 0) {
                    ProtocolName.setText(R.string.protocol_a_fast);
                    // Only the in-memory step changes the route of the connect button; the string
                    // stored under protocol_type is a separate persisted value.
                    setting_data.edit().putString("protocol_type", String.valueOf(AppData.STRONGSWAN_CONNECT)).apply();
                    AppData.CONNECTION_STEPS = AppData.STRONGSWAN_CONNECT;
                } else if (which == 1) {
                    ProtocolName.setText(R.string.protocol_b_stable);
                    setting_data.edit().putString("protocol_type", String.valueOf(AppData.OPENVPN_CONNECT)).apply();
                    AppData.CONNECTION_STEPS = AppData.OPENVPN_CONNECT;
                }else if (which == 2) {
                    ProtocolName.setText(R.string.protocol_c_stable);
                    // For rows 2 and 3 the stored protocol_type is the OpenVPN value, while the
                    // in-memory step becomes PPTP_CONNECT or L2TP_CONNECT.
                    setting_data.edit().putString("protocol_type", String.valueOf(AppData.OPENVPN_CONNECT)).apply();
                    AppData.CONNECTION_STEPS = AppData.PPTP_CONNECT;
                }else if (which == 3) {
                    ProtocolName.setText(R.string.protocol_d_stable);
                    setting_data.edit().putString("protocol_type", String.valueOf(AppData.OPENVPN_CONNECT)).apply();
                    AppData.CONNECTION_STEPS = AppData.L2TP_CONNECT;
                }
                // The dialog closes on the first selection, so there is no separate confirm
                // button.
                dialog.dismiss();
            });

            AlertDialog mDialog = mBuilder.create();
            mDialog.show();
        });
    }

    /** Returns false when the profile could not be built and OpenVPN was started instead. */
    private boolean setStrongswanVPN() {
        try {
            // The certificate text comes from CertDetailsMap under the server's getOvpn() key and
            // is decrypted. If decryption yields null, requireNonNull on the next line throws, and
            // the catch below moves to OpenVPN.
            String ovpnFileData = Crypto.DecryptThis(AppData.CertDetailsMap.get(server.getOvpn()));
            ByteArrayInputStream ovpnFileDataInputStream = new ByteArrayInputStream(Objects.requireNonNull(ovpnFileData).getBytes(StandardCharsets.UTF_8));
            // Binding here lets strongswanServiceConnection register this fragment for state
            // callbacks before the profile is started.
            requireContext().bindService(new Intent(getContext(), VpnStateService.class), strongswanServiceConnection, Context.BIND_AUTO_CREATE);
            VpnProfileDataSource dataSource = new VpnProfileDataSource(getContext());
            dataSource.open();
            strongswanProfile = dataSource.getVpnProfile(1L);
            strongswanProfile = new VpnProfile();
            strongswanProfile.setName(server.getCountry());
            strongswanProfile.setUsername(Crypto.DecryptThis(server.getOvpnUserName()));
            strongswanProfile.setPassword(Crypto.DecryptThis(server.getOvpnUserPassword()));
            // IKEv2 with EAP uses the decrypted server username and password, plus the CA
            // certificate imported from the decrypted text, to authenticate against the decrypted
            // gateway address.
            strongswanProfile.setVpnType(VpnType.IKEV2_EAP);
            strongswanProfile.setCertificateAlias(CertImporter.importCertificate(ovpnFileDataInputStream, getContext()));
            strongswanProfile.setGateway(Crypto.DecryptThis(server.getIp()));
            strongswanProfile.setFlags(0);
            // No per-app include or exclude list is applied to the strongSwan tunnel.
            strongswanProfile.setSelectedAppsHandling(VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE);
            // The profile is saved before returning, since connectToStrongswan later passes this
            // profile's UUID to VpnProfileControlActivity.
            dataSource.insertProfile(strongswanProfile);
            dataSource.close();
            return true;
        } catch (Exception e) {
            Log.e("Exeption", e.toString());
            AppData.CONNECTION_STEPS = AppData.OPENVPN_CONNECT;
            prepareOpenVpn();
            return false;
        }
    }

    private void connectToStrongswan() {
        try {
            // The START_PROFILE action, with the profile UUID as a string extra, asks the
            // strongSwan UI activity to bring up the saved profile.
            Intent connectToStrongswanServer = new Intent(getContext(), VpnProfileControlActivity.class);
            connectToStrongswanServer.setAction("org.strongswan.android.action.START_PROFILE");
            connectToStrongswanServer.putExtra("org.strongswan.android.VPN_PROFILE_ID", strongswanProfile.getUUID().toString());
            startActivity(connectToStrongswanServer);
        } catch (Exception e) {
            AppData.CONNECTION_STEPS = AppData.OPENVPN_CONNECT;
            stopVpn(requireContext());
            prepareOpenVpn();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Brings the button in line with OpenVPN's last known state, since a tunnel may already be
        // up when the view is recreated.
        isServiceRunning();
        // Points the VpnStatus log cache at the app cache directory.
        VpnStatus.initLogCache( requireActivity().getCacheDir() );
    }

    //Ask the host to confirm disconnecting
    public void confirmDisconnect() {
        //Notify the listener so it shows the confirmation prompt
        connectionListener.onVPNConnectionChanged(2);
        // Code 2 marks a pending disconnect, next to the 0 (off) and 1 (on) that status() sends.
        // Nothing is stopped here; stopVpn runs only if onConfirmDisconnect is called afterwards.
        connectionListener.onDisconnectNeedConfirm();
    }

    //Prepare and connect to OpenVPN, or stop it if already running
    private void prepareOpenVpn() {
        // Only an OpenVPN tunnel not already flagged as running is started; otherwise the call
        // becomes a stop.
        if (!AppData.openVpnStart) {
            if (getInternetStatus()) {
                // VpnService.prepare returns null once the user has granted VPN consent, so the
                // dialog only appears when consent is still missing.
                Intent intent = VpnService.prepare(requireContext());
                if (intent != null) {
                    //Ask For Permission for first time use
                    ARL_VpnPermission.launch(intent);
                } else {
                    startOpenVpn();
                }
                //Update Connection Status
                status("connecting");
            } else {
                // Without internet only a toast appears and the displayed state stays as it was.
                showToast(getString(R.string.no_internet));
            }
        } else {
            //Disconnect or stop OpenVPN
            stopVpn( requireContext() );
        }
    }

    //Stop OpenVPN and strongSwan
    public void stopVpn(Context context) {
        // If OpenVPNThread.stop throws, the OpenVPN flag and the UI are left as they were, but the
        // strongSwan teardown below still runs.
        try {
            OpenVPNThread.stop();
            status("connect");
            AppData.openVpnStart = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The strongSwan side is always cleared and sent a DISCONNECT, even when only OpenVPN was
        // running.
        AppData.strongswanStart = false;
        VpnStateService.resetRetryTimer();
        Intent disconnectCharonVPNService = new Intent(context, CharonVpnService.class);
        disconnectCharonVPNService.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
        context.startService(disconnectCharonVPNService);
    }

    //Check internet connectivity
    public boolean getInternetStatus() {
        // connection is created in initializeAll, so this cannot be called before the view exists.
        return connection.netCheck( requireContext() );
    }

    //Sync the UI with the current OpenVPN status
    public void isServiceRunning() {
        // Reads OpenVPNService's static status string; setStatus ignores null.
        setStatus(OpenVPNService.getStatus());
    }

    //Start OpenVPN Connection
    private void startOpenVpn(){
        try {
            // The OpenVPN config comes from FileDetailsMap, a different map from the
            // CertDetailsMap used for the strongSwan certificate, with the same server key.
            String ovpnFileData = Crypto.DecryptThis(AppData.FileDetailsMap.get(server.getOvpn()));
            SharedPreferences blockedAppListReader = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
            ArrayList<String> blockedAppArray = new ArrayList<>();
            try {
                // The blocked-app preferences are read by the numeric keys "0", "1", and so on, up
                // to the number of entries. For example, {"0":"a","1":"b"} gives [a, b], while
                // keys "0" and "2" give [the value of "0", "null"] because map.get returns null
                // for "1". The default blocked apps are then appended.
                Map<String, ?> map = blockedAppListReader.getAll();
                for (int i = 0; i < map.size(); i++) {
                    blockedAppArray.add(String.valueOf(map.get(String.valueOf(i))));
                }
                blockedAppArray.addAll(AppData.DefaultBlockedAppsArray);
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
            Log.e("blockedAppArray", "array :" + blockedAppArray);
            // With LoginRequired, the user's own stored account credentials are used; otherwise
            // the server's own credentials are decrypted and used.
            if (setting_data.getBoolean("LoginRequired",false)) {
                OpenVpnApi.startVpn(requireContext(), ovpnFileData, server.getCountry(),
                        Crypto.DecryptThis(setting_data.getString("username", "null")),
                        Crypto.DecryptThis(setting_data.getString("password", "null")),
                        blockedAppArray);
            } else {
                OpenVpnApi.startVpn(requireContext(), ovpnFileData, server.getCountry(),
                        Crypto.DecryptThis(server.getOvpnUserName()),
                        Crypto.DecryptThis(server.getOvpnUserPassword()),
                        blockedAppArray);
            }
            // The flag is set once startVpn returns, before the tunnel is actually up; an
            // exception skips both lines, so the flag stays false.
            status("connecting");
            AppData.openVpnStart = true;
        } catch (Exception e) {
            Log.e("OPENVPN_START", e.toString());
        }
    }

    //Updating OpenVPN Status
    public void setStatus(String connectionState) {
        // While strongSwan is flagged as running, OpenVPN states are ignored so they cannot
        // overwrite its UI; null and unlisted states are ignored as well.
        if (connectionState!= null && !AppData.strongswanStart)
            switch (connectionState) {
                case "DISCONNECTED":
                    status("connect");
                    AppData.openVpnStart = false;
                    // Runs after the flag is cleared, so a later isServiceRunning call reads
                    // OpenVPNService's reset status.
                    OpenVPNService.setDefaultStatus();
                    break;
                case "CONNECTED":
                    // Setting the flag here also picks up a tunnel that was started outside this
                    // fragment, so the next button tap offers to disconnect.
                    AppData.openVpnStart = true;
                    status("connected");
                    break;
                // WAIT, RECONNECTING, AUTH and NONETWORK all show the same spinner.
                case "WAIT":
                    status("connecting");
                    break;
                case "RECONNECTING":
                    status("connecting");
                    break;
                case "AUTH":
                    status("connecting");
                    break;
                case "NONETWORK":
                    status("connecting");
                    break;
            }

    }

    //For Show status of connection
    public void status(String currentStatus) {
        // Only "connect", "connecting" and "connected" are handled; any other string leaves the UI
        // unchanged.
        switch (currentStatus) {
            case "connect":
                // For example, connected then connect sends 0 once; another connect right after
                // sends nothing, though the views are still reset.
                if (!currentStatus.equals(savedLastStatus)){
                    connectionListener.onVPNConnectionChanged(0);
                    savedLastStatus = currentStatus;
                }
                Btn_Connection.setVisibility(View.VISIBLE);
                Btn_Connection.setImageResource(R.drawable.disconnected);
                MainFragmentView.findViewById(R.id.fm_rl_connecting).setVisibility(View.GONE);
                if (rotateAnimation != null)
                    rotateAnimation.cancel();
                RotatableImage.clearAnimation();
                tv_connection_toogle.setText(R.string.vpn_off);
                tv_connection_toogle.setTextColor(getResources().getColor(R.color.ColorMagenta));
                break;
            case "connecting":
                // Only a change into "connecting" builds a new animation, so repeated WAIT or AUTH
                // broadcasts do not restart the spin. No listener call is made for this state.
                if (!currentStatus.equals(savedLastStatus)){
                    savedLastStatus = currentStatus;
                    MainFragmentView.findViewById(R.id.fm_rl_connecting).setVisibility(View.VISIBLE);
                    Btn_Connection.setVisibility(View.INVISIBLE);
                    // Relative pivots of 0.5 spin around the image centre; 358 rather than 360
                    // degrees avoids a repeated frame where the loop wraps.
                    rotateAnimation = new RotateAnimation(0, 358, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    // Each full turn takes 800 ms and repeats until "connect" or "connected"
                    // cancels it.
                    rotateAnimation.setDuration(800);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    RotatableImage.startAnimation(rotateAnimation);
                    tv_connection_toogle.setText(R.string.connecting);
                    tv_connection_toogle.setTextColor(getResources().getColor(R.color.colorGray));
                }
                break;
            case "connected":
                // Runs on every "connected" call, not only on a transition, so the current server
                // is stored again each time.
                preference.SetFirstTimeAppOpen();
                if (server != null)//NO Selected Server
                    preference.saveServer(server);
                if (!currentStatus.equals(savedLastStatus)){
                    connectionListener.onVPNConnectionChanged(1);
                    savedLastStatus = currentStatus;
                }
                MainFragmentView.findViewById(R.id.fm_rl_connecting).setVisibility(View.GONE);
                if (rotateAnimation != null)
                    rotateAnimation.cancel();
                RotatableImage.clearAnimation();
                Btn_Connection.setVisibility(View.VISIBLE);
                Btn_Connection.setImageResource(R.drawable.connected);
                tv_connection_toogle.setText(R.string.vpn_on);
                tv_connection_toogle.setTextColor(getResources().getColor(R.color.colorSoftBlue));
                break;
        }
    }

    //Easily Show information to user
    public void showToast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    //Update Selected Server on MainFragment
    public void updateCurrentServerIcon(String server_flag_url, String server_name,String server_signal_url){
        // Glide loads the flag image asynchronously, tied to the fragment view's lifecycle.
        Glide.with(MainFragmentView).load(server_flag_url).into(ServerFlag);
        ServerName.setText(server_name);
    }

    @Override
    public void newServer(Server newServer, Context context) {
        // Any running tunnel is stopped first; a connection to the new server is then started even
        // if none was running before.
        server = newServer;
        updateCurrentServerIcon(server.getFlagUrl(),server.getCountry(),server.getSignalUrl());
        if (AppData.openVpnStart)
            stopVpn(context);
        if (AppData.strongswanStart)
            stopVpn(context);
        // Only step 1 uses OpenVPN here; 0, 2 and 3 go through strongSwan as the connect button
        // does. A failed profile has already started OpenVPN.
        if (setStrongswanVPN()) {
            if (AppData.CONNECTION_STEPS == AppData.OPENVPN_CONNECT)
                prepareOpenVpn();
            else
                connectToStrongswan();
        }
        // Brings the button in line with the latest OpenVPN state after the stop-and-restart
        // above.
        isServiceRunning();
    }

    //Update the connection status from the local broadcasts
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status and traffic are handled in separate try blocks, so a failure in one does not
            // skip the other.
            try {
                setStatus(intent.getStringExtra("state"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String duration = intent.getStringExtra("duration");
                String lastPacketReceive = intent.getStringExtra("lastPacketReceive");
                String byteIn = intent.getStringExtra("byteIn");
                String byteOut = intent.getStringExtra("byteOut");

                // Missing extras are replaced with placeholders, so updateConnectionStatus never
                // receives null.
                if (duration == null)
                    duration = "00:00:00";
                if (lastPacketReceive == null)
                    lastPacketReceive = "0";
                if (byteIn == null)
                    byteIn = " ";
                if (byteOut == null)
                    byteOut = " ";
                updateConnectionStatus(duration, lastPacketReceive, byteIn, byteOut);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Left empty so the broadcast receiver can call it without any visible effect.
     */
    public void updateConnectionStatus(String duration, String lastPacketReceive, String byteIn, String byteOut) {
        //Traffic statistics are not displayed
    }

    @Override
    public void onResume() {
        // Paired with the unregister in onPause, so broadcasts are only handled while the fragment
        // is resumed; isServiceRunning below makes up for states missed while paused.
        LocalBroadcastManager.getInstance( requireActivity() ).registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));
        if (server == null)
            server = preference.getServer();
        ConnectivityManager connMgr = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        isServiceRunning();
        // No tunnel-like interface means the UI is forced to disconnected, unless strongSwan is
        // flagged as running, in which case setStatus ignores the call.
        if (!isConnectedVPN()) {
            setStatus("DISCONNECTED");
        }
        // A step value outside these four leaves the protocol label unchanged.
        if (AppData.CONNECTION_STEPS == AppData.STRONGSWAN_CONNECT) {
            ProtocolName.setText(R.string.protocol_a_fast);
        }else if (AppData.CONNECTION_STEPS == AppData.OPENVPN_CONNECT) {
            ProtocolName.setText(R.string.protocol_b_stable);
        }else if (AppData.CONNECTION_STEPS == AppData.PPTP_CONNECT) {
            ProtocolName.setText(R.string.protocol_c_stable);
        }else if (AppData.CONNECTION_STEPS == AppData.L2TP_CONNECT) {
            ProtocolName.setText(R.string.protocol_d_stable);
        }

        super.onResume();
    }

    public boolean isConnectedVPN() {
        try {
            // interfaceName keeps the name of the most recent interface found up; an interface
            // that is down does not clear it. For example, an up "tun0" returns true; only "lo"
            // and "wlan0" return false.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String interfaceName = "";
            for (NetworkInterface intf : interfaces) {
                if (intf.isUp())
                    interfaceName = intf.getName();
                if (interfaceName.contains("tun") || interfaceName.contains("ppp") || interfaceName.contains("pptp")) {
                    return true;//return true to tell we are connected to VPN
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPause() {
        // Must mirror the register in onResume, or the receiver would be registered twice after
        // the next resume.
        LocalBroadcastManager.getInstance( requireActivity() ).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Stores the current server so it is restored after the app restarts.
        if (server != null)
            preference.saveServer(server);
        // Stops strongSwan callbacks from touching views while the fragment is stopped; onStart
        // registers again.
        if (strongswanService != null)
            strongswanService.unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (strongswanService != null) {
            strongswanService.registerListener(this);
            // Picks up any strongSwan state change missed while the fragment was stopped.
            updateView();
        }
    }

    @Override
    public void onServersLoaded(String load) {
        // The server list has finished loading, so the stored server is read again and the
        // strongSwan profile is rebuilt. If building fails, setStrongswanVPN starts OpenVPN.
        server = preference.getServer();
        updateCurrentServerIcon(server.getFlagUrl(),server.getCountry(),server.getSignalUrl());
        setStrongswanVPN();
        // The banner is shown only when the stored status is exactly "true"; Objects.equals treats
        // a missing key as false.
        if (Objects.equals(AppData.CustomAdsDetailsMap.get("customadsstatus"), "true")) {
            Glide.with(this).load(AppData.CustomAdsDetailsMap.get("custombannerurl")).into(customBanner);
            customBanner.setOnClickListener(v -> {
                Intent openAds = new Intent(Intent.ACTION_VIEW);
                // Tapping the banner opens the configured event value as a URI with ACTION_VIEW.
                openAds.setData(Uri.parse(AppData.CustomAdsDetailsMap.get("customadsevent")));
                requireActivity().startActivity(openAds);
            });
        }
        if (AppData.CONNECTION_STEPS == AppData.STRONGSWAN_CONNECT) {
            ProtocolName.setText(R.string.protocol_a_fast);
        }else if (AppData.CONNECTION_STEPS == AppData.OPENVPN_CONNECT) {
            ProtocolName.setText(R.string.protocol_b_stable);
        }else if (AppData.CONNECTION_STEPS == AppData.PPTP_CONNECT) {
            ProtocolName.setText(R.string.protocol_c_stable);
        }else if (AppData.CONNECTION_STEPS == AppData.L2TP_CONNECT) {
            ProtocolName.setText(R.string.protocol_d_stable);
        }

        // The profile panel is filled here, after the settings data is available.
        EditMainProfileStatus();
    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd, NativeTemplateStyle nativeTemplateStyle) {
        if (MainNativeAdTemplate != null) {
            // A visible template already holds an ad, which is destroyed before the new one is
            // set; the first ad only makes the container visible.
            if(MainNativeAdTemplate.getVisibility() == View.VISIBLE)
                MainNativeAdTemplate.destroyNativeAd();
            else
                MainNativeAdTemplate.setVisibility(View.VISIBLE);

            MainNativeAdTemplate.setNativeAd(nativeAd);
            MainNativeAdTemplate.setStyles(nativeTemplateStyle);
        } else
            Log.e("NativeAdIsNull","MainNativeAdTemplate is Null!");

    }

    private void EditMainProfileStatus() {
        TextView bottom_sheet_username = MainFragmentView.findViewById(R.id.fm_tv_username);
        TextView bottom_sheet_date_created = MainFragmentView.findViewById(R.id.fm_tv_created_date);
        TextView bottom_sheet_exp_date = MainFragmentView.findViewById(R.id.fm_tv_exp_date);
        TextView bottom_sheet_first_login_date = MainFragmentView.findViewById(R.id.fm_tv_first_login_date);
        bottom_sheet_username.setText(Crypto.DecryptThis(setting_data.getString("username","Unknown")));
        bottom_sheet_date_created.setText(setting_data.getString("creation_date","2021.11.10 20:20"));
        // Both values must be decimal integers within int range, or Integer.parseInt throws
        // NumberFormatException up to onServersLoaded.
        long exp_length_time = Integer.parseInt(setting_data.getString("exp_length_time","43200"));
        long first_login_time = Integer.parseInt(setting_data.getString("first_login_time","1622386432"));
        // The values are seconds and the sum is multiplied into milliseconds in long arithmetic.
        // For example, first_login_time 1000 and exp_length_time 500 give new Date(1500000), that
        // is 1500 seconds after the epoch, formatted in the device time zone.
        String expLengthTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((first_login_time+exp_length_time)*1000));
        // A first_login_time of zero hides both date labels and shows a first-login message
        // instead of dates.
        if (!(first_login_time==0)){
            bottom_sheet_first_login_date.setText(setting_data.getString("first_login_date","2021.11.10 20:20"));
            bottom_sheet_exp_date.setText(expLengthTimeString);
        } else {
            MainFragmentView.findViewById(R.id.fm_tv_first_login_name).setVisibility(View.GONE);
            MainFragmentView.findViewById(R.id.fm_tv_exp_name).setVisibility(View.GONE);
            bottom_sheet_first_login_date.setText("");
            bottom_sheet_exp_date.setText("Your First Login!");
            bottom_sheet_exp_date.setGravity(Gravity.CENTER);
        }
    }


    @Override
    public void onConfirmDisconnect(Context context) {
        // Runs the stop only after the host has confirmed the request made in confirmDisconnect.
        stopVpn(context);
    }

    @Override
    public void stateChanged() {
        // VpnStateService callback while this fragment is registered; it goes to the same refresh
        // as the initial bind.
        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // strongswanService is non-null only while bound.
        if (strongswanService != null) {
            requireContext().unbindService(strongswanServiceConnection);
        }
    }

    private void updateView() {
        // Callers only reach this with strongswanService set, so getState is never called on null.
        VpnStateService.State currentState = strongswanService.getState();
        // While OpenVPN is flagged as running, strongSwan states are ignored; states not listed
        // below leave the UI unchanged.
        if (!AppData.openVpnStart)
            switch (currentState) {
                case DISABLED:
                    AppData.strongswanStart = false;
                    status("connect");
                    break;
                case CONNECTED:
                    AppData.strongswanStart = true;
                    status("connected");
                    break;
                case CONNECTING:
                    status("connecting");
                    break;
                // Disconnecting keeps the spinner, and only DISABLED clears the strongSwan flag
                // and returns to "connect".
                case DISCONNECTING:
                    status("connecting");
                    break;
            }


    }

}
