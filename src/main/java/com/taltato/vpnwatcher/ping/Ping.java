/*
 * Resolves a host and checks it is reachable within five seconds, returning elapsed milliseconds
 * or throwing on timeout.
 */
package com.taltato.vpnwatcher.ping;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class Ping {
    // The port is not used; reachability is checked with InetAddress.isReachable.
    public static long ping(String hostname, int port) throws UnknownHostException, IOException, SocketTimeoutException {
        // Timing starts before name lookup, so the result includes resolution time.
        long time = System.currentTimeMillis();

        InetAddress address = InetAddress.getByName(hostname);
        if (!address.isReachable(5000))
            throw new UnknownHostException("Ping timeout");

        time = System.currentTimeMillis() - time;
        return time;
    }
}
