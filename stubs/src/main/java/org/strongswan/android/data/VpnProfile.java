// Stand-in for strongSwan's VPN profile: the settings the app fills in, plus the id and UUID
// the profile store and the daemon stand-in use.
package org.strongswan.android.data;

import java.util.UUID;

public class VpnProfile {

    public enum SelectedAppsHandling {
        /**
         * Only the default; strongSwan also has modes that exclude or include only the selected
         * apps.
         */
        SELECTED_APPS_DISABLE
    }

    private long mId = -1;
    private UUID mUUID;
    private String mName;
    private String mGateway;
    private VpnType mVpnType;
    private String mUsername;
    private String mPassword;
    private String mCertificateAlias;
    private Integer mFlags;
    private SelectedAppsHandling mSelectedAppsHandling = SelectedAppsHandling.SELECTED_APPS_DISABLE;

    public VpnProfile() {
        mUUID = UUID.randomUUID();
    }

    /** The database row id, or -1 while the profile is not stored. */
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public UUID getUUID() {
        return mUUID;
    }

    public void setUUID(UUID uuid) {
        mUUID = uuid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }

    public void setVpnType(VpnType type) {
        mVpnType = type;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /** Alias of the CA certificate in the local certificate store. */
    public String getCertificateAlias() {
        return mCertificateAlias;
    }

    public void setCertificateAlias(String alias) {
        mCertificateAlias = alias;
    }

    public Integer getFlags() {
        return mFlags;
    }

    public void setFlags(Integer flags) {
        mFlags = flags;
    }

    public SelectedAppsHandling getSelectedAppsHandling() {
        return mSelectedAppsHandling;
    }

    public void setSelectedAppsHandling(SelectedAppsHandling handling) {
        mSelectedAppsHandling = handling;
    }
}
