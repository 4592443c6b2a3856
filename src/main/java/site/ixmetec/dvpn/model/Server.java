/*
 * Immutable server description: country, flag and signal image URLs, a string held in ovpn, a user
 * name, a password and an IP, all set once in the constructor and read through getters.
 */
package site.ixmetec.dvpn.model;

public class Server {
    private final String ovpnUserPassword;
    private final String country;
    private final String flagUrl;
    private final String signalUrl;
    /**
     * ServerListRVAdapter compares this value to pick the highlighted row, so there it acts as the
     * server's identity.
     */
    private final String ovpn;
    private final String ovpnUserName;
    private final String Ip;


    public Server(String country, String flagUrl, String ovpn, String signalUrl, String ovpnUserName, String ovpnUserPassword, String Ip) {
        this.country = country;
        this.flagUrl = flagUrl;
        this.ovpn = ovpn;
        this.signalUrl = signalUrl;
        this.ovpnUserName = ovpnUserName;
        this.ovpnUserPassword = ovpnUserPassword;
        this.Ip = Ip;
    }

    public String getCountry() {
        return country;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public String getOvpn() {
        return ovpn;
    }

    public String getOvpnUserName() {
        return ovpnUserName;
    }

    public String getOvpnUserPassword() {
        return ovpnUserPassword;
    }

    public String getSignalUrl() {
        return signalUrl;
    }

    public String getIp() {
        return Ip;
    }
}
