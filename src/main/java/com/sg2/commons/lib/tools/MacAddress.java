package com.sg2.commons.lib.tools;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The hardware address of the first network interface that has one, as upper-case hex pairs
 * joined by '-'; "00-00-00-00-00-00" when the machine shows none.
 */
public final class MacAddress {
    private MacAddress() {
    }

    public static String get() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Loopback interfaces and those without a hardware address are skipped. The
                // platform sets the order, so which interface wins can differ between machines.
                if (mac != null && mac.length > 0 && !ni.isLoopback()) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // %02X prints a byte as its unsigned value, so -1 shows as FF.
                        sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (SocketException e) {
            throw new IllegalStateException("Could not read the network interfaces", e);
        }
        // Same shape as a real address, so callers can use it unchanged.
        return "00-00-00-00-00-00";
    }
}
