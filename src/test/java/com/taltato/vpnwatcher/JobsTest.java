/*
 * Drives the app's screens end to end under Robolectric. The home screen opens country and
 * provider pickers, and their answers are fed back into home. The check button then opens a
 * results screen that pings the chosen servers. Every test starts from a fresh home activity held
 * in a field, and shared helpers open pickers, tap rows and read text out of list rows. The
 * refresh tests point the app at a local HTTP server or at a closed port through a JVM-wide system
 * property, and clear it afterwards.
 */
package com.taltato.vpnwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.taltato.vpnwatcher.data.Provider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The home screen's summary for the bundled server list before any refresh; the failed-refresh
     * test expects it to come back unchanged.
     */
    private static final String BUNDLED_COUNT = "8 servers available in 5 countries";
    /**
     * The bundled countries in the order the country picker lists them, so row 0 is Germany and
     * row 3 is Sweden.
     */
    private static final List<String> BUNDLED_COUNTRIES = Arrays.asList("Germany", "Netherlands", "Norway", "Sweden", "United States");

    /**
     * JUnit creates a new test instance for each test method, so every test starts from its own
     * set-up home activity with nothing chosen.
     */
    private final ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Builds whichever activity the launcher intent names instead of assuming one, so the test
        // covers the real entry point.
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
        waitFor(() -> main.findViewById(R.id.splash).getVisibility() == View.GONE);
        waitFor(() -> text(main, R.id.number_of_providers).equals(BUNDLED_COUNT));
        // With no country chosen yet, the check button stays disabled.
        assertFalse(main.findViewById(R.id.check).isEnabled());
    }

    @Test
    public void pickCountry() {
        PickActivity picker = openPicker(R.id.country);
        assertEquals(getString(R.string.select_country), text(picker, R.id.select_type_text));
        assertEquals(BUNDLED_COUNTRIES, rows(picker));

        // Row 3 of the list above is Sweden; picking it fills the home field and enables check.
        choose(picker, 3);
        assertEquals("Sweden", text(home.get(), R.id.country));
        assertTrue(home.get().findViewById(R.id.check).isEnabled());
    }

    @Test
    public void pickProvider() {
        // A country is chosen first so the provider picker has providers to list; row 0 is
        // Germany.
        choose(openPicker(R.id.country), 0);
        PickActivity picker = openPicker(R.id.provider);
        assertEquals(getString(R.string.select_vpn_provider), text(picker, R.id.select_type_text));
        // For Germany the list opens with the catch-all "All providers" row, so row 2 is the
        // second real provider.
        assertEquals(Arrays.asList("All providers", "Nordic Tunnel", "Joe's VPN"), rows(picker));

        choose(picker, 2);
        assertEquals("Joe's VPN", text(home.get(), R.id.provider));
        assertEquals("Germany", text(home.get(), R.id.country));
    }

    @Test
    public void check() throws Exception {
        // Only a country is chosen, so the request carries the "All providers" default, read back
        // from its JSON extra below.
        choose(openPicker(R.id.country), 0);
        home.get().findViewById(R.id.check).performClick();
        Intent request = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("Germany", request.getStringExtra(ResultsActivity.COUNTRY));
        assertEquals("All providers", Provider.fromJSON(request.getStringExtra(ResultsActivity.PROVIDER)).getTitle());

        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, request).setup().get();
        waitFor(() -> results.findViewById(R.id.result_loading).getVisibility() == View.GONE);
        // Both Germany servers appear, each formatted by servers() as title with address, provider
        // and ping text; neither host answers.
        assertEquals(Arrays.asList("Berlin(de1.nordictunnel.example) | Nordic Tunnel | no response",
                "Frankfurt(fra.joesvpn.example) | Joe's VPN | no response"), servers(results));

        ListView list = results.findViewById(R.id.list);
        // Position 1 is the Frankfurt row, so the tap opens Joe's VPN site through a view intent.
        list.performItemClick(null, 1, 1);
        Intent site = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://joesvpn.example/", site.getDataString());

        results.findViewById(R.id.rescan).performClick();
        assertEquals(View.VISIBLE, results.findViewById(R.id.result_loading).getVisibility());
        // Rescan brings the loading overlay back and resets the progress bar to zero width.
        assertEquals(0, ((RelativeLayout.LayoutParams) results.findViewById(R.id.result_progress).getLayoutParams()).width);
        waitFor(() -> results.findViewById(R.id.result_loading).getVisibility() == View.GONE);
        assertEquals(2, servers(results).size());

        results.findViewById(R.id.close).performClick();
        assertTrue(results.isFinishing());
        // A second results screen built from the same request checks that the cancel button also
        // finishes the activity.
        ResultsActivity cancelled = Robolectric.buildActivity(ResultsActivity.class, request).setup().get();
        cancelled.findViewById(R.id.result_cancel).performClick();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void refresh() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path other than /dropped gets the full stub list, since the server picks the
        // context with the longest matching path prefix.
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get("stubs/servers.xml"));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/dropped", exchange -> {
            // A length of 0 means a chunked body of unknown size. After 600 bytes of the stub the
            // handler throws, so the client gets a truncated download with a 200 status.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(Files.readAllBytes(Paths.get("stubs/servers.xml")), 0, 600);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        server.start();
        try {
            String address = "http://127.0.0.1:" + server.getAddress().getPort();
            // The app is pointed at the local server through this property, which is cleared in
            // finally so other tests use the bundled list.
            System.setProperty("vpnwatcher.servers.url", address + "/servers.xml");
            // Germany is chosen before refreshing, so the later check runs against a country the
            // downloaded list has no servers for.
            choose(openPicker(R.id.country), 0);
            long before = System.currentTimeMillis();
            PickActivity picker = refreshIn(openPicker(R.id.country));
            String shown = text(picker, R.id.last_updated_at);
            // The stamp has only minute resolution, so both the minute before and the minute after
            // the refresh are accepted in case the clock rolls over.
            assertTrue(shown, shown.equals(stamp(before)) || shown.equals(stamp(System.currentTimeMillis())));

            // Pausing and resuming home is what makes it show the refreshed count.
            home.pause().resume();
            waitFor(() -> text(home.get(), R.id.number_of_providers).equals("5 servers available in 2 countries"));
            home.get().findViewById(R.id.check).performClick();
            ResultsActivity germany = Robolectric.buildActivity(ResultsActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
            waitFor(() -> germany.findViewById(R.id.result_loading).getVisibility() == View.GONE);
            // Germany stays selected, but the downloaded list has no servers there, so the result
            // is empty.
            assertEquals(0, servers(germany).size());

            System.setProperty("vpnwatcher.servers.url", address + "/dropped");
            picker = refreshIn(openPicker(R.id.country));
            // The truncated download must fail with a toast and leave both the stamp and the list
            // from the previous good refresh.
            assertEquals("Error occured", ShadowToast.getTextOfLatestToast());
            assertEquals(shown, text(picker, R.id.last_updated_at));
            picker = openPicker(R.id.country);
            assertEquals(Arrays.asList("Iceland", "Sweden"), rows(picker));
            choose(picker, 0);
            assertEquals(Arrays.asList("All providers", "Homebase VPN", "Nordic Tunnel"), rows(openPicker(R.id.provider)));

            home.get().findViewById(R.id.check).performClick();
            ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
            waitFor(() -> results.findViewById(R.id.result_loading).getVisibility() == View.GONE);
            List<String> servers = servers(results);
            assertEquals(4, servers.size());
            for (String answering : servers.subList(0, 3)) {
                assertTrue(answering, answering.matches(".*\\((127\\.0\\.0\\.[12]|localhost)\\) \\| .* \\| \\d+ ms"));
            }
            // The .invalid top-level domain is reserved and never resolves, so this server gets no
            // response and sorts after those that answered.
            assertEquals("Offline(offline.vpnwatcher.invalid) | Homebase VPN | no response", servers.get(3));
        } finally {
            server.stop(0);
            System.clearProperty("vpnwatcher.servers.url");
        }
    }

    @Test
    public void refreshFailureKeepsTheList() throws Exception {
        int port;
        // Binding to port 0 and closing the socket at once yields a loopback port with nothing
        // listening, so the refresh fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        System.setProperty("vpnwatcher.servers.url", "http://127.0.0.1:" + port + "/servers.xml");
        try {
            PickActivity picker = refreshIn(openPicker(R.id.country));
            assertEquals("Error occured", ShadowToast.getTextOfLatestToast());
            // After the failed refresh, the label goes back to its fixed earlier stamp instead of
            // staying at "updating..".
            assertEquals(stamp(1366022201153L), text(picker, R.id.last_updated_at));

            home.pause().resume();
            waitFor(() -> text(home.get(), R.id.number_of_providers).equals(BUNDLED_COUNT));
            assertEquals(BUNDLED_COUNTRIES, rows(openPicker(R.id.country)));
        } finally {
            System.clearProperty("vpnwatcher.servers.url");
        }
    }

    /** Taps refresh and waits until the picker takes taps again. */
    private static PickActivity refreshIn(PickActivity picker) {
        // While the refresh runs, the button is disabled and the label reads "updating..". Waiting
        // for the button to be enabled again therefore marks the end of the refresh, whether it
        // succeeded or failed.
        View refresh = picker.findViewById(R.id.refresh);
        refresh.performClick();
        assertFalse(refresh.isEnabled());
        assertEquals("updating..", text(picker, R.id.last_updated_at));
        waitFor(refresh::isEnabled);
        return picker;
    }

    private PickActivity openPicker(int field) {
        home.get().findViewById(field).performClick();
        // The picker is built from the very intent that home started for a result, so it gets the
        // extras that decide which list it shows.
        Intent request = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PickActivity.class, request).setup().get();
    }

    /** Taps a picker row and hands the picker's answer back to home. */
    private void choose(PickActivity picker, int row) {
        ((ListView) picker.findViewById(R.id.list)).performItemClick(null, row, row);
        assertTrue(picker.isFinishing());
        // Robolectric does not hand a finished activity's result to its caller by itself. So the
        // picker's result code and data are passed to home here, matched by the picker's starting
        // intent.
        shadowOf(home.get()).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static List<String> rows(PickActivity picker) {
        ListView list = picker.findViewById(R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built straight from the adapter with no recycled view, so every
            // item is read whether or not the list has laid it out.
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.item_title));
        }
        return rows;
    }

    private static List<String> servers(ResultsActivity results) {
        ListView list = results.findViewById(R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Joins each row's title, provider and ping text with " | ", for example
            // "Berlin(de1.nordictunnel.example) | Nordic Tunnel | no response".
            rows.add(text(row, R.id.item_title) + " | " + text(row, R.id.item_provider) + " | " + text(row, R.id.item_ping));
        }
        return rows;
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window, so any view in the activity can be read by id.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String stamp(long ms) {
        // Must equal the app's last-updated text exactly; hh is the 12-hour hour with no AM/PM
        // marker.
        return DateFormat.format("MMM dd. yyyy hh:mm", ms).toString();
    }

    /** Runs the main looper until the condition holds; the app's timers and workers are real threads. */
    static void waitFor(BooleanSupplier condition) {
        // The 30-second limit makes a stuck condition fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs the tasks queued on the main looper so far, so posted UI updates take effect
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The check comes after the condition, so a condition that holds at the deadline still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The helper declares no checked exceptions, so an interrupt becomes a test
                // failure.
                throw new AssertionError(e);
            }
        }
    }
}
