/*
 * Shows one list for picking either a country or a VPN provider, depending on REQUEST_TYPE, and
 * returns the choice to the caller as a result. Country mode lists the Parser's countries in
 * sorted order. Provider mode lists an all-providers entry and then the providers for the country
 * it was given. A tap returns PICKED_COUNTRY and, in provider mode, a provider rebuilt from the
 * item's title and link as JSON. The refresh button calls App.downloadParserFile on a background
 * thread and shows the stored refresh time once it ends.
 */
package com.taltato.vpnwatcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltato.vpnwatcher.SingleItemAdapter.Item;
import com.taltato.vpnwatcher.data.Parser;
import com.taltato.vpnwatcher.data.Provider;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;

public class PickActivity extends Activity {
	
	public static final String REQUEST_TYPE = "REQUEST_TYPE";
	/**
	 * Values of the REQUEST_TYPE extra; any value other than TYPE_PROVIDER opens the country list.
	 */
	public static final int TYPE_PROVIDER = 2;
	public static final int TYPE_COUNTRY = 1;
	
	public static final String PICKED_COUNTRY = "PICKED_COUNTRY";
	public static final String PICKED_PROVIDER = "PICKED_PROVIDER";
	private TextView lastUpdate;
	private ImageView refresh;
	private ListView listView;
	private Provider pickedProvider;
	private String pickedCountry;
	private boolean pickProvider;
	private SingleItemAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras, because getExtras is used here without a null
		// check.
		pickProvider = getIntent().getExtras().getInt(REQUEST_TYPE) == TYPE_PROVIDER;
		// MainActivity sends this only for the provider picker, so in country mode it is null
		// until a row is tapped.
		pickedCountry = getIntent().getExtras().getString(PICKED_COUNTRY);
		try {
			// MainActivity puts no PICKED_PROVIDER extra, so this parses a null string when
			// launched from there.
			pickedProvider = Provider.fromJSON(getIntent().getExtras().getString(PICKED_PROVIDER));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.activity_pick);
		if(pickProvider){
			((TextView)findViewById(R.id.select_type_text)).setText(R.string.select_vpn_provider);
		}else{
			((TextView)findViewById(R.id.select_type_text)).setText(R.string.select_country);
		}
		listView = (ListView) findViewById(R.id.list);
		
		refresh = (ImageView) findViewById(R.id.refresh);
		
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		lastUpdate = (TextView) findViewById(R.id.last_updated_at);
		// Shows the stored refresh time; hh in the pattern is the 12-hour field.
		lastUpdate.setText( DateFormat.format("MMM dd. yyyy hh:mm", App.get().getRefreshTimeMs()));
		
		
		
		try {
			// If reading the list fails, no adapter is set and the list stays empty.
			fillList();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				Intent i = new Intent();
				if(pickProvider){
					// fillList stores each provider's title as the item text and its link as the
					// tag, so the provider is rebuilt from those two.
					Item item = (Item) adapter.getItem(position);
					pickedProvider = new Provider();
					pickedProvider.setTitle(item.text);
					pickedProvider.setLink(item.tag);
					System.out.println("picked "+ pickedProvider.getTitle() + " " + pickedProvider.getLink());
					try {
						i.putExtra(PICKED_PROVIDER, Provider.getJSON(pickedProvider));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else{
					pickedCountry = "" + ((Item)adapter.getItem(position)).text;
				}
				
				// In provider mode this is the country received in onCreate, echoed back so the
				// caller keeps it.
				i.putExtra(PICKED_COUNTRY, pickedCountry);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}



	private void fillList() throws FileNotFoundException, XPathExpressionException {
		if(!pickProvider){
			Parser parser = App.get().getParser();
			// TreeSet sorts the country names and drops duplicates.
			Set<String> countries = new TreeSet<String>();
			countries.addAll(parser.getCountries());
			ArrayList<Item> items = new ArrayList<SingleItemAdapter.Item>();
			for(String c: countries){
				items.add(new Item(c, null));
			}
			adapter = new SingleItemAdapter(this, items);
			listView.setAdapter(adapter);
		}else{
			Parser parser = App.get().getParser();
			List<Provider> providers = new ArrayList<Provider>();
			Provider all = Provider.getAllProviders();
			// The all-providers entry goes first, at position 0 of the list.
			providers.add(all);
			// pickedCountry may be null here when no country has been picked yet.
			providers.addAll(parser.getProviders(pickedCountry));
			ArrayList<Item> items = new ArrayList<SingleItemAdapter.Item>();
			for(Provider p: providers){
				items.add(new Item(p.getTitle(), p.getLink()));
			}
			
			adapter = new SingleItemAdapter(this, items);
			listView.setAdapter(adapter);
		}
	}
	
	private void refresh() {
		// Disabled while a download runs, so this button starts only one download at a time.
		refresh.setEnabled(false);
		lastUpdate.setText("updating..");
		new Thread(new Runnable() {
			
			
			@Override
			public void run() {
				try {
					App.get().downloadParserFile();
					// View changes must run on the UI thread, so they are posted from the download
					// thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							refresh.setEnabled(true);
							// Now shows the time saved by downloadParserFile after the new file
							// was renamed into place.
							lastUpdate.setText( DateFormat.format("MMM dd. yyyy hh:mm", App.get().getRefreshTimeMs()));
							
						}
					});
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(PickActivity.this, "Error occured", Toast.LENGTH_SHORT).show();
						// allow another attempt after a failed download
						refresh.setEnabled(true);
						// A failed download leaves the preferences unchanged, so the previous
						// refresh time is shown again.
						lastUpdate.setText( DateFormat.format("MMM dd. yyyy hh:mm", App.get().getRefreshTimeMs()));
						
					}
				});
					e.printStackTrace();
				}
			}
		}).start();
	}
}
