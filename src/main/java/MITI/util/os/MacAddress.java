/*
 * Lists the MAC addresses of the machine's network interfaces as lowercase colon-separated hex,
 * tagging those whose leading octets match a table of virtualization vendors. getMacAddresses
 * builds the sorted set once and caches it; the ordering puts untagged addresses first, so the
 * public lookups, which return the first match, prefer adapters without a vendor tag. Every public
 * method returns addresses in the form rendered by get, with any tag appended.
 */
package MITI.util.os;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class MacAddress implements Comparable<MacAddress> {

    /**
     * Returns the first interface that is up in the sorted order, or null when none is up.
     */
    public static String getMacAddress() {
        for (MacAddress mac : getMacAddresses()) {
            if (mac.isUp) return mac.get();
        }
        return null;
    }

    public static String getMacAddress(String iface) {
        for (MacAddress mac : getMacAddresses()) {
            if (mac.name.equals(iface) || mac.displayName.equals(iface)) {
                return mac.get();
            }
        }
        return null;
    }

    public static List<String> getMacAddresses(boolean upOnly) {
        ArrayList<String> ret = new ArrayList<>();
        for (MacAddress mac : getMacAddresses()) {
            if (upOnly && !mac.isUp) continue;
            ret.add(mac.get());
        }
        return ret;
    }

    private String name;
    private String displayName;
    private String address;
    private String virtual;
    private boolean isUp;

    /**
     * Leaves address null when the interface has no hardware address or it is not 6 bytes long,
     * and getMacAddresses skips such interfaces. Example: bytes 08 00 27 12 34 56 give
     * "08:00:27:12:34:56", whose three-octet prefix "08:00:27" matches VirtualBox; the two-octet
     * prefix, such as "02:42", is tried only when three octets match nothing.
     */
    private MacAddress(NetworkInterface iface) throws SocketException {
        this.name = iface.getName();
        this.displayName = iface.getDisplayName();
        this.isUp = iface.isUp();
        byte[] mac = iface.getHardwareAddress();
        if (mac == null || mac.length != 6) return;
        StringBuilder macStringBuilder = new StringBuilder();
        for (int i=0; i < mac.length; i++) {
            if (i!=0) macStringBuilder.append(":");
            macStringBuilder.append(String.format("%02x", mac[i]));
        }
        this.address = macStringBuilder.toString();
        this.virtual = vmMacs.get(this.address.substring(0, 8));
        if (this.virtual == null) this.virtual = vmMacs.get(this.address.substring(0, 5));
    }

    /**
     * Example: "08:00:27:12:34:56(VirtualBox?)"; an untagged address is returned as is.
     */
    private String get() {
        return address + (virtual != null ? "(" + virtual + "?)" : "");
    }

    @Override
    public int compareTo(MacAddress other) {
        // Addresses that compare equal count as one in the TreeSet, so interfaces sharing a MAC
        // appear only once.
        if (this.virtual == null && other.virtual != null) return -1;
        if (this.virtual != null && other.virtual == null) return 1;
        return this.address.compareTo(other.address);
    }

    private static final HashMap<String, String> vmMacs = new HashMap<>();
    static {
        vmMacs.put("00:50:56", "VMware");
        vmMacs.put("00:0c:29", "VMware");
        vmMacs.put("00:05:69", "VMware");

        // Microsoft
        vmMacs.put("00:03:ff", "Microsoft");
        vmMacs.put("00:15:5d", "Microsoft");

        vmMacs.put("00:1c:42", "Parallels");
        vmMacs.put("00:0f:4b", "VirtualIron");
        vmMacs.put("00:16:3e", "Xen");
        vmMacs.put("00:ff", "VirtualAdapter");

        vmMacs.put("02:42", "Docker");

        // VirtualBox
        vmMacs.put("08:00:27", "VirtualBox");
        vmMacs.put("0a:00:27", "VirtualBox");
    }

    /**
     * Cached after the first call, even when empty; a failure to list interfaces yields an empty
     * set, and a SocketException on one interface skips only that interface.
     */
    private static TreeSet<MacAddress> addresses = null;
    private static synchronized TreeSet<MacAddress> getMacAddresses() {
        if (addresses != null) return addresses;
        addresses = new TreeSet<>();

        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            interfaces = Collections.emptyEnumeration();
        }

        while (interfaces.hasMoreElements()) {
            try {
                NetworkInterface iface = interfaces.nextElement();
                // Loopback, point-to-point and virtual sub-interfaces are never listed.
                if (iface.isLoopback() || iface.isPointToPoint() || iface.isVirtual()) continue;
                if (new MacAddress(iface).address == null) continue;
                addresses.add(new MacAddress(iface));
            } catch (SocketException ignored) {

            }
        }
        return addresses;
    }

}
