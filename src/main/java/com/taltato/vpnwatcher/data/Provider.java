/*
 * Holds a provider's title and link. getJSON and fromJSON turn a provider into a string and back,
 * so it can travel in an intent extra. getAllProviders builds an entry titled with the
 * all-providers string, which Parser.getServers reads as "every provider".
 */
package com.taltato.vpnwatcher.data;

import com.taltato.vpnwatcher.App;
import com.taltato.vpnwatcher.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Provider {
    private String title;
    private String link;

    /**
     * The all-providers entry has no link; its title alone is what Parser checks.
     */
    public static Provider getAllProviders() {
        Provider all = new Provider();
        all.setTitle(App.get().getString(R.string.all_providers));
        return all;
    }

    public static Provider fromJSON(String json) throws JSONException {
        // A null string gives a null provider, and keys missing from the JSON leave the matching
        // fields null.
        if (json == null) return null;
        JSONObject obj = new JSONObject(json);
        Provider provider = new Provider();
        if (obj.has("title"))
            provider.setTitle(obj.getString("title"));
        if (obj.has("link"))
            provider.setLink(obj.getString("link"));
        return provider;
    }

    public static String getJSON(Provider provider) throws JSONException {
        JSONObject obj = new JSONObject();
        // JSONObject.put with a null value drops the key, so a provider without a link has no link
        // key and decodes with a null link.
        obj.put("title", provider.getTitle());
        obj.put("link", provider.getLink());
        return obj.toString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
