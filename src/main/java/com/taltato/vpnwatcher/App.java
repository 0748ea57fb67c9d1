/*
 * Keeps a static reference to the single Application object, set in onCreate, so other code can
 * reach it through get(), and hands out one shared Parser created on first use. It also decides
 * where the server list is read from: the bundled raw resource until a download succeeds, then the
 * app's private file. downloadParserFile writes the remote list to a side file and renames it over
 * the active one. Only then does it record the downloaded-file flag and the refresh time in the
 * default shared preferences, which getInputStream and getRefreshTimeMs read back.
 */
package com.taltato.vpnwatcher;

import android.app.Application;
import android.preference.PreferenceManager;

import com.taltato.vpnwatcher.data.Parser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class App extends Application {
	
	private Parser parser;
	/**
	 * Assigned in onCreate, so get() returns null before the Application has been created.
	 */
	private static App instance = null;
	private static final String SERVERS_FILE = "servers.xml";
	private static final String SERVERS_URL = "https://api.serverlist.example/vpnwatcher/get/servers";
	/**
	 * Default for PREF_LAST_REFRESH_TIME, in milliseconds like System.currentTimeMillis, so it is
	 * the time reported while no download has been recorded.
	 */
	private static long RAW_FILE_REFRESH_TIME = 1366022201153L;
	
	private static final String PREF_LAST_REFRESH_TIME = "PREF_LAST_REFRESH_TIME";
	private static final String PREF_DOWNLOADED_FILE = "PREF_DOWNLOADED_FILE";
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		instance = this;
	}
	
	public static App get(){
		return instance;
	}
	
	public Parser getParser() throws FileNotFoundException{
		// Created once on the first call and reused by every later caller.
		if(parser == null){
			parser = new Parser();
		}
		return parser;
		
	}
	
	public InputStream getInputStream() throws FileNotFoundException{
		// The flag stays false until downloadParserFile has renamed a complete copy into place, so
		// a fresh install reads R.raw.servers.
		boolean usePersonalizedFile = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_DOWNLOADED_FILE, false);
		return usePersonalizedFile ? openFileInput(SERVERS_FILE) : getResources().openRawResource(R.raw.servers);
	}
	
	public long getRefreshTimeMs(){
		System.out.println("getting refresh time: " + PreferenceManager.getDefaultSharedPreferences(this).getLong(PREF_LAST_REFRESH_TIME, RAW_FILE_REFRESH_TIME));
		return PreferenceManager.getDefaultSharedPreferences(this).getLong(PREF_LAST_REFRESH_TIME, RAW_FILE_REFRESH_TIME);
	}
	
	public void downloadParserFile() throws Exception{
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			// A JVM system property named vpnwatcher.servers.url, when set, replaces SERVERS_URL.
			URL url = new URL(System.getProperty("vpnwatcher.servers.url", SERVERS_URL));
		    HttpURLConnection con = (HttpURLConnection) url.openConnection();
		    InputStream is = con.getInputStream();
		    reader = new BufferedReader(new InputStreamReader(is));
		    // The copy goes to a side file that replaces the active one only once it is complete.
		    FileOutputStream fos = openFileOutput(SERVERS_FILE + ".part", MODE_PRIVATE);
		    writer = new BufferedWriter(new OutputStreamWriter(fos));
		    // copy the downloaded list line by line into the local file
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		       // readLine strips line terminators, so each line is written back with one.
		       writer.write(line);
		       writer.newLine();
		    }
		    writer.flush();
		    // A failed rename throws, so the flag and refresh time below are not written and the
		    // previous file stays in use.
		    if (!getFileStreamPath(SERVERS_FILE + ".part").renameTo(getFileStreamPath(SERVERS_FILE))) {
		        throw new IOException("Could not replace " + SERVERS_FILE);
		    }
		    
		    // Both preferences are written only after the complete copy is in place; a failed copy
		    // leaves the previous source, file and time in place.
		    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_DOWNLOADED_FILE, true).commit();
		    System.out.println("Setting refresh time: " + System.currentTimeMillis());
			PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(PREF_LAST_REFRESH_TIME, System.currentTimeMillis()).commit();
		   
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after logging so the caller, PickActivity.refresh, can show its error
			// message.
			throw e;
		}
		finally{
			try{
				reader.close();
				writer.close();
			}catch(Exception e){}
		}
	}
}
