/*
 * Persists a first-launch flag and the user's selected VPN server in the DVPNPreference file.
 * saveServer writes server fields under fixed keys, and getServer rebuilds a Server from them,
 * falling back to a built-in default for each key that is not stored. All writes go through one
 * editor created in the constructor and are committed synchronously.
 */
package site.ixmetec.dvpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.model.Server;

/**
 * This utility helper helps to manage all shared preferences
 * If you want to save read or write data to SharedPreference then write all shared
 * preferences data here
 *
 * Here i am saving user current selected Vpn Server.
 */
public class SharedPreference {

    private static final String APP_PREFS_NAME = "DVPNPreference";
    private final SharedPreferences mPreference;
    /**
     * One editor is kept for the object's lifetime, and each write method commits its own puts
     * through it.
     */
    private final SharedPreferences.Editor mPrefEditor;
    private static final String SERVER_COUNTRY = "server_country";
    private static final String SERVER_FLAG = "server_flag";
    private static final String SERVER_OVPN = "server_ovpn";
    private static final String SERVER_OVPN_USER = "server_ovpn_user";
    private static final String SERVER_OVPN_PASSWORD = "server_ovpn_password";
    private static final String SERVER_SIGNAL = "server_signal";
    private static final String SERVER_IP = "server_ip";

    public SharedPreference(Context context) {
        mPreference = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
        mPrefEditor = mPreference.edit();
    }
    
    public boolean IsFirstTimeAppOpen() {
        // Returns true until SetFirstTimeAppOpen stores false.
        return mPreference.getBoolean("IsFirstTimeAppOpen", true);
    }

    public void SetFirstTimeAppOpen() {

        mPrefEditor.putBoolean("IsFirstTimeAppOpen", false);
        // commit() writes on the calling thread and returns whether it succeeded, and that result
        // is not used here.
        mPrefEditor.commit();
    }

    public void saveServer(Server server) {
        mPrefEditor.putString(SERVER_COUNTRY, server.getCountry());
        mPrefEditor.putString(SERVER_FLAG, server.getFlagUrl());
        mPrefEditor.putString(SERVER_OVPN, server.getOvpn());
        mPrefEditor.putString(SERVER_OVPN_USER, server.getOvpnUserName());
        mPrefEditor.putString(SERVER_OVPN_PASSWORD, server.getOvpnUserPassword());
        mPrefEditor.putString(SERVER_IP,server.getIp());
        mPrefEditor.commit();
    }

    public Server getServer() {
        // Defaults apply key by key: an empty file yields a Server for "Germany" with ovpn "0",
        // user and password "vpn", and IP 192.168.1.1.
        String country = mPreference.getString(SERVER_COUNTRY, "Germany");
        String flag = mPreference.getString(SERVER_FLAG, Utils.getImgURL(R.drawable.ic_flag_uknown));
        String ovpn = mPreference.getString(SERVER_OVPN, "0");
        String signal = mPreference.getString(SERVER_SIGNAL, Utils.getImgURL(R.drawable.ic_signal_medium));
        String ovpnUser = mPreference.getString(SERVER_OVPN_USER, "vpn");
        String ovpnPassword = mPreference.getString(SERVER_OVPN_PASSWORD, "vpn");
        String ip = mPreference.getString(SERVER_IP,"192.168.1.1");
        
        return new Server(country, flag, ovpn, signal, ovpnUser, ovpnPassword, ip);
    }
}
