/*
 * Shows the servers for the country and provider passed in the launching intent, pings each one
 * and fills a list sorted by ping time. onCreate reads the extras and binds the views, then uses a
 * one-shot Timer to call fillList after 300 ms. fillList loads the servers on a background thread,
 * waits, and hands them to Server.populatePings. The ping pool then calls serverPinged once per
 * server from its own threads. The shared pingedServers counter drives the progress bar, and when
 * it reaches the list size allReady swaps the loading view for the list. Rescan resets the bar and
 * the counter and runs the same path again.
 */
package com.taltato.vpnwatcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.taltato.vpnwatcher.data.Provider;
import com.taltato.vpnwatcher.data.Server;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;

public class ResultsActivity extends Activity implements Server.ServerPingedCallback {

    private ListView listView;
    private Button rescan;
    private Button close;
    private View loading;
    private ImageView progress;
    private Button cancel;

    public static final String COUNTRY = "COUNTRY";
    public static final String PROVIDER = "PROVIDER";

    private String country = null;
    private Provider provider = null;

    private int pingedServers = 0;
    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are optional; a missing country stays null and is passed through to the
        // parser as is.
        if (getIntent().getExtras().containsKey(COUNTRY)) {
            country = getIntent().getExtras().getString(COUNTRY);
        }
        // A missing or unparseable provider leaves the field null, which Parser.getServers treats
        // as a request for every provider's servers.
        if (getIntent().getExtras().containsKey(PROVIDER)) {
            try {
                provider = Provider.fromJSON(getIntent().getExtras().getString(PROVIDER));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        setContentView(R.layout.activity_results);
        listView = (ListView) findViewById(R.id.list);
        rescan = (Button) findViewById(R.id.rescan);
        close = (Button) findViewById(R.id.close);
        loading = findViewById(R.id.result_loading);
        progress = (ImageView) findViewById(R.id.result_progress);
        cancel = (Button) findViewById(R.id.result_cancel);

        cancel.setOnClickListener(closeListener);
        rescan.setOnClickListener(rescanListener);
        close.setOnClickListener(closeListener);

        // The full screen width is the progress bar's width at 100 %; serverPinged hands out one
        // equal slice of it per server.
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        // The 300 ms delay lets the layout appear before loading starts.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer runs this once, so its thread is ended here.
                t.cancel();
                fillList(country, provider);
            }
        }, 300);

    }

    /**
     * Runs on a new thread because parsing the XML and dispatching pings must not block the UI
     * thread; the UI is touched only through runOnUiThread.
     */
    private void fillList(final String country, final Provider provider) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Server> servers = new ArrayList<Server>();
                try {
                    servers = App.get().getParser().getServers(country, provider);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (XPathExpressionException e) {
                    e.printStackTrace();
                }

                // The counter is cleared before any ping task exists, since serverPinged compares
                // it to the list size to detect the last reply.
                pingedServers = 0;
                try {
                    // Waits 1000 ms when there are more than 50 servers and 4000 ms otherwise, for
                    // example 60 servers wait one second and 12 servers wait four.
                    Thread.sleep(servers.size() > 50 ? 1000 : 4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // With an empty list no ping task runs, so the empty result is shown directly.
                Server.populatePings(servers, ResultsActivity.this);
                if (servers.isEmpty()) {
                    allReady(servers);
                }
            }
        }).start();
    }

    /**
     * Rescan shrinks the bar to zero and shows the loading view again before reloading, so the bar
     * restarts from the left.
     */
    private View.OnClickListener rescanListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progress.getLayoutParams();
            params.width = 0;
            progress.setLayoutParams(params);

            loading.setVisibility(View.VISIBLE);
            // The counter must be zero again, or a second scan would never reach the exact count
            // that triggers allReady.
            pingedServers=0;
            fillList(country,provider);
        }
    };

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    // Called concurrently from the ping pool threads
    @Override
    public synchronized void serverPinged(final List<Server> servers) {
        // The method is synchronized so that the increment and the comparison happen as one step
        // across pool threads; exactly one call sees the count equal the size and shows the list.
        pingedServers++;
        if (pingedServers == servers.size()) {
            allReady(servers);
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("pinged: " + pingedServers + " all " + servers.size());
                    // With a 1080-pixel screen and 40 servers, each server gets 27 px, so after 10
                    // replies the bar is 270 px wide; the last reply goes to allReady instead,
                    // which hides the whole loading view.
                    int serverWidth = screenWidth / servers.size();
                    int newWidth = pingedServers * serverWidth;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progress.getLayoutParams();
                    params.width = newWidth;
                    progress.setLayoutParams(params);
                }
            });
        }

    }

    /**
     * May be called from a pool thread or from fillList's thread, so all view work is posted to
     * the UI thread.
     */
    private void allReady(final List<Server> servers) {
        System.out.println("all ready");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.GONE);
                ServersAdapter serversAdapter = new ServersAdapter(ResultsActivity.this, servers);
                listView.setAdapter(serversAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // A tap opens the server's provider link with ACTION_VIEW, so every server
                        // of one provider opens the same page.
                        Server server = (Server) listView.getAdapter().getItem(i);
                        String url = server.getLink();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                });
            }

        });
    }
}
