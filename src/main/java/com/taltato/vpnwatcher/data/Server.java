/*
 * Holds one server read from the XML together with its measured ping time. populatePings queues
 * one task per server on a 30-thread pool. Each task pings its server and then calls the callback
 * with the whole list, so the callback runs once per server on pool threads and must deal with
 * that concurrency. pingTime starts at -1. A failed ping stores Integer.MAX_VALUE, which
 * getPingText shows as "no response" and ServersAdapter sorts last.
 */
package com.taltato.vpnwatcher.data;

import com.taltato.vpnwatcher.ping.Ping;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Server {

    private String name;
    private String addr;
    private String country;
    private String port;
    private String type;
    private Provider provider;
    private String psk;
    /**
     * -1 means the server has not been pinged yet.
     */
    private long pingTime = -1;


    public static List<Server> populatePings(final List<Server> servers, final ServerPingedCallback callback) {
        // At most 30 pings run at once and the rest wait in the queue; the method returns the same
        // list straight away, before the pings finish.
        ExecutorService ex = Executors.newFixedThreadPool(30);
        for (final Server s : servers) {
            ex.execute(new Runnable() {
                @Override
                public void run() {

                    System.out.println(Thread.currentThread().getId() + " Ping of " + s.getName()+"  "+servers.size());
                    serverPing(s);
                    callback.serverPinged(servers);
                }
            });
        }
        // Lets the queued pings finish, then ends the pool's threads.
        ex.shutdown();

        return servers;
    }

    private static boolean serverPing(Server s) {
        int port = 80;
        try {
            Integer.valueOf(s.getPort());
        }
        catch (Exception ex) {}
        // Any exception from Ping.ping records Integer.MAX_VALUE, so an unreachable server still
        // triggers the callback and counts toward completion.
        try {
            s.setPingTime(Ping.ping(s.getAddr(), port));
            return true;
        }
        catch (Exception exception) {
            s.setPingTime(Integer.MAX_VALUE);
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public String getAddr() {
        return addr;
    }

    /**
     * The link comes from the provider, so it fails when no provider is set and is shared by all
     * of that provider's servers.
     */
    public String getLink() {
        return provider.getLink();
    }

    public String getType() {
        return type;
    }

    public String getCountry() {
        return country;
    }

    public String getPsk() {
        return psk;
    }

    public String getPort() {
        return port;
    }

    /**
     * The setters return this so that values can be chained on one server.
     */
    public Server setName(String name) {
        this.name = name;
        return this;
    }

    public Server setAddr(String addr) {
        this.addr = addr;
        return this;
    }

    public Server setType(String type) {
        this.type = type;
        return this;
    }

    public Server setCountry(String country) {
        this.country = country;
        return this;
    }

    public Server setPsk(String psk) {
        this.psk = psk;
        return this;
    }

    public Server setPort(String port) {
        this.port = port;
        return this;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public long getPingTime() {
        return pingTime;
    }

    public String getPingText() {
        // A reply time of 42 reads as "42 ms"; only the failure marker gets the no-response text.
        return pingTime == Integer.MAX_VALUE ? "no response" : pingTime + " ms";
    }

    public String getTitle() {
        // A server named alpha at address host is titled alpha(host).
        return getName() + "(" + getAddr() + ")";
    }

    public void setPingTime(long pingTime) {
        this.pingTime = pingTime;
    }

    @Override
    public String toString() {
        return "[srv name=" + name + " provider=" + provider.getTitle() + " country=" + country
                + " addr=" + addr + " link=" + provider.getLink() + " port=" + port + " psk=" + psk
                + " ping=" + pingTime + " type=" + type
                + "  ]";
    }

    /**
     * Implemented by ResultsActivity; it is called from pool threads, once per finished ping.
     */
    public interface ServerPingedCallback {
        void serverPinged(List<Server> servers);
    }
}
