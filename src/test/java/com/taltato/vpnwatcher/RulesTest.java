/*
 * Checks three app rules directly, without going through screens. The servers list adapter must
 * order rows by ping and colour each ping by speed, and the parser must narrow servers by country
 * and provider. Ping threads must end once their pings are done, and that check reuses
 * JobsTest.waitFor to idle the main looper while waiting.
 */
package com.taltato.vpnwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.widget.TextView;

import com.taltato.vpnwatcher.data.Parser;
import com.taltato.vpnwatcher.data.Provider;
import com.taltato.vpnwatcher.data.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void serversAdapterSortsByPingAndColoursBySpeed() {
        Provider provider = new Provider();
        provider.setTitle("Nordic Tunnel");
        List<Server> servers = new ArrayList<Server>();
        // Pings are given out of order; Integer.MAX_VALUE is what the adapter shows as "no
        // response" and places last.
        for (long ping : new long[] {600, Integer.MAX_VALUE, 150, 501, 200, 500, 201}) {
            Server server = new Server().setName("s" + ping);
            server.setProvider(provider);
            server.setPingTime(ping);
            servers.add(server);
        }
        ServersAdapter adapter = new ServersAdapter(App.get(), servers);

        // The expected colours put the cut-offs at 200 and 500: 200 is green and 201 orange, 500
        // is orange and 501 red, and no response is red.
        int green = Color.rgb(0, 137, 23);
        int orange = Color.rgb(255, 170, 0);
        int red = Color.rgb(255, 0, 0);
        String[] texts = {"150 ms", "200 ms", "201 ms", "500 ms", "501 ms", "600 ms", "no response"};
        int[] colours = {green, green, orange, orange, red, red, red};
        for (int i = 0; i < texts.length; i++) {
            // Row i is read from the adapter, so the order checked is the adapter's, not the input
            // list's.
            TextView ping = adapter.getView(i, null, null).findViewById(R.id.item_ping);
            assertEquals(texts[i], ping.getText().toString());
            assertEquals(texts[i], colours[i], ping.getCurrentTextColor());
        }
    }

    @Test
    public void parserWidensAllProvidersAndQuotesApostrophes() throws Exception {
        Parser parser = App.get().getParser();
        // The catch-all provider returns every Germany server, while a named provider narrows them
        // to its own.
        assertEquals(Arrays.asList("Berlin", "Frankfurt"), names(parser.getServers("Germany", Provider.getAllProviders())));
        Provider nordic = new Provider();
        nordic.setTitle("Nordic Tunnel");
        assertEquals(Arrays.asList("Berlin"), names(parser.getServers("Germany", nordic)));

        // The title with an apostrophe must come back unchanged and, used as a filter, still find
        // its one server.
        Provider joes = parser.getProviders("United States").get(0);
        assertEquals("Joe's VPN", joes.getTitle());
        assertEquals("https://joesvpn.example/", joes.getLink());
        assertEquals(Arrays.asList("New York"), names(parser.getServers("United States", joes)));
    }

    @Test
    public void pingPoolThreadsEndOnceTheirPingsAreDone() throws Exception {
        final List<Thread> pingers = new CopyOnWriteArrayList<Thread>();
        // The callback records the thread it runs on; two servers are expected to give two calls.
        Server.populatePings(Arrays.asList(new Server().setAddr("127.0.0.1"), new Server().setAddr("localhost")),
                servers -> pingers.add(Thread.currentThread()));
        JobsTest.waitFor(() -> pingers.size() == 2);
        for (Thread pinger : pingers) {
            // Each recorded thread must have ended within a 10-second join, so ping threads may
            // not linger after their work.
            pinger.join(10000);
            assertFalse(pinger.getName(), pinger.isAlive());
        }
    }

    private static List<String> names(List<Server> servers) {
        List<String> names = new ArrayList<String>();
        for (Server server : servers) {
            names.add(server.getName());
        }
        return names;
    }
}
