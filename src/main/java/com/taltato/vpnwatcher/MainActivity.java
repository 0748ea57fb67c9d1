/*
 * Drives the main screen, where the user chooses a country and a provider and then starts a check.
 * A splash view is hidden after 1500 ms. The country and provider labels each open PickActivity
 * for a result with request code 1, and onActivityResult stores what comes back before refreshUI
 * redraws the labels. The check button passes the country and the provider, as JSON, to
 * ResultsActivity. refreshNumbers reads the country and server counts from the shared Parser on a
 * background thread and posts the text back to the UI thread.
 */
package com.taltato.vpnwatcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.taltato.vpnwatcher.data.Provider;

import java.io.FileNotFoundException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;

public class MainActivity extends Activity {
	
	private Button check;
	private TextView country;
	private TextView provider;
	/**
	 * refreshUI swaps null for the all-providers entry, so after onCreate this holds a picked
	 * provider or that entry.
	 */
	private Provider selectedProvider;
	/**
	 * Null until a country is picked; refreshUI enables the check button only once this is set.
	 */
	private String selectedCountry;
	private ArrayAdapter<String> providersAdapter;
	private ArrayAdapter<String> countriesAdapter;
	private TextView numberProviders;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		final Timer splash = new Timer();
		// Runs once after 1500 ms on the timer's own thread, so the view change is posted to the
		// UI thread.
		splash.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// The timer runs this once, so its thread is ended here.
				splash.cancel();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						findViewById(R.id.splash).setVisibility(View.GONE);
					}
				});
			}
		}, 1500);
		country = (TextView) findViewById(R.id.country);
		provider = (TextView) findViewById(R.id.provider);
		check = (Button) findViewById(R.id.check);
		selectedProvider = null;
		
		numberProviders = (TextView) findViewById(R.id.number_of_providers);
		
		country.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, PickActivity.class);
				i.putExtra(PickActivity.REQUEST_TYPE, PickActivity.TYPE_COUNTRY);
				startActivityForResult(i, 1);
			}
		});
		
		provider.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, PickActivity.class);
				i.putExtra(PickActivity.REQUEST_TYPE, PickActivity.TYPE_PROVIDER);
				// Passes the current country, which is still null if none has been picked.
				i.putExtra(PickActivity.PICKED_COUNTRY, selectedCountry);
				startActivityForResult(i, 1);
			}
		});
		
		check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, ResultsActivity.class);
				i.putExtra(ResultsActivity.COUNTRY, selectedCountry);
				// The provider extra is added only when it serializes; on a JSONException
				// ResultsActivity starts with the country alone.
				if(selectedProvider != null){
					try {
						i.putExtra(ResultsActivity.PROVIDER, Provider.getJSON(selectedProvider));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				startActivity(i);
			}
		});
		
		refreshNumbers();
		// On first start this sets the provider label to the all_providers string, since nothing
		// has been picked yet.
		refreshUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so the counts are loaded twice on first start.
		refreshNumbers();
	}
	
	private void refreshNumbers() {
		System.out.println("refreshing......");
		new Thread(new Runnable() {
			// Kept as a field of the runnable because it is reassigned, and the UI-thread runnable
			// below still needs to read it.
			String providersText;
			@Override
			public void run() {
				// Placeholders are replaced with the counts, for example 12 countries and 340
				// servers give "340 servers available in 12 countries".
				providersText = "XXX servers available in YYY countries";
				try {
					Set<String> countries = App.get().getParser().getCountries();
					providersText = providersText.replace("YYY", "" + countries.size());
					
					int servers = (int) App.get().getParser().getServersNumber();
					providersText = providersText.replace("XXX", "" + servers);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							numberProviders.setText(providersText);
							numberProviders.setVisibility(View.VISIBLE);
						}
					});
				} catch (XPathExpressionException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both pickers use request code 1; a cancelled pick leaves the previous country and
		// provider in place.
		if(requestCode == 1 && resultCode == RESULT_OK){
			// The provider picker sends back the country it was given, so either result keeps this
			// field current.
			selectedCountry = data.getStringExtra(PickActivity.PICKED_COUNTRY);
			try {
				selectedProvider = Provider.fromJSON(data.getStringExtra(PickActivity.PICKED_PROVIDER));
				// A null provider from the result falls back to the all-providers entry.
				if(selectedProvider == null){
					selectedProvider = Provider.getAllProviders();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			refreshUI();
		}
	}
	
	private void refreshUI() {
		if(selectedCountry != null){
			country.setText(selectedCountry);
			check.setEnabled(true);
		}
		
		if(selectedProvider != null){
			provider.setText(selectedProvider.getTitle());			
		}else{
			selectedProvider = Provider.getAllProviders();
			provider.setText(getString(R.string.all_providers));
		}
	}
	

}
