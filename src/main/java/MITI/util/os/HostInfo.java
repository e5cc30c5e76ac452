/*
 * Holds a host's name, host id and MAC address as plain strings, each null until its setter is
 * called; the class stores the values and never checks or derives them.
 */
package MITI.util.os;

/**
 * Identifies the host: its name, host id and MAC address.
 */
public class HostInfo {

    private String hostName   = null;
    private String hostId     = null;
    private String macAddress = null;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
