/*
 * Backs the results list with the pinged servers, ordered from fastest to slowest reply. The
 * constructor copies the given list and sorts the copy by ping time. getView then draws each row
 * with a background that depends on the row's position in the list. It also shows the server
 * title, the provider title and the ping text, coloured by how fast the reply was.
 */
package com.taltato.vpnwatcher;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltato.vpnwatcher.data.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServersAdapter extends BaseAdapter {

    /**
     * The adapter keeps its own copy, so sorting never reorders the list owned by the caller.
     */
    private List<Server> data = new ArrayList<Server>();
    private Context context;
    private int green = Color.rgb(0, 137, 23);
    private int orange = Color.rgb(255, 170, 0);
    private int red = Color.rgb(255, 0, 0);

    public ServersAdapter(Context context, List<Server> d) {
        data.addAll(d);
        Collections.sort(data, new Comparator<Server>() {
            @Override
            public int compare(Server server, Server server2) {
                // Sorts ascending by ping time; 120 ms against 350 ms gives -230, putting the
                // faster server first, and failed servers at Integer.MAX_VALUE end up last.
                return (int) (server.getPingTime() - server2.getPingTime());
            }
        });
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position in the sorted copy.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item, null);
        }

        // A lone row gets the single-item background; otherwise the first row, the last row and
        // the middle rows each get their own drawable.
        if (data.size() == 1) {
            convertView.findViewById(R.id.item_root).setBackgroundResource(R.drawable.item_single);
        }
        else {
            if (position == 0) {
                convertView.findViewById(R.id.item_root).setBackgroundResource(R.drawable.item_first);
            }
            else if (position == data.size() - 1) {
                convertView.findViewById(R.id.item_root).setBackgroundResource(R.drawable.item_last);
            }
            else {
                convertView.findViewById(R.id.item_root).setBackgroundResource(R.drawable.item);
            }
        }

        ((TextView) convertView.findViewById(R.id.item_title)).setText(data.get(position).getTitle());
        ((TextView) convertView.findViewById(R.id.item_provider)).setText(data.get(position).getProvider().getTitle());
        ((TextView) convertView.findViewById(R.id.item_ping)).setText(data.get(position).getPingText());
        // Integer.MAX_VALUE marks a failed ping and is shown in red; up to 200 ms is green, 201 to
        // 500 ms is orange and anything slower is red, so 350 ms shows orange.
        if (data.get(position).getPingTime() == Integer.MAX_VALUE) {
            ((TextView) convertView.findViewById(R.id.item_ping)).setTextColor(red);
        }
        else if (data.get(position).getPingTime() <= 200) {
            ((TextView) convertView.findViewById(R.id.item_ping)).setTextColor(green);
        }
        else if (data.get(position).getPingTime() <= 500) {
            ((TextView) convertView.findViewById(R.id.item_ping)).setTextColor(orange);
        }
        else {
            ((TextView) convertView.findViewById(R.id.item_ping)).setTextColor(red);
        }
        return convertView;
    }
}
