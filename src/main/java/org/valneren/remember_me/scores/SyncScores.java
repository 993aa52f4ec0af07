package org.valneren.remember_me.scores;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.valneren.remember_me.db.ScoreDAO;
import org.valneren.remember_me.entities.Account;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pulls score operations changed since the account's last score sync, merges them with local ones
 * by timestamp, and posts the local ones the server lacks.
 */
public class SyncScores {

	private static final String DEBUG_TAG = "rm.SyncScoresTask";
	private static final String URL_BASE = "https://server.example/sync_scores";
	private Context mContext;
	private Account mAccount;
	
	public SyncScores(Context context) {
		mContext = context;
		mAccount = Account.getCurrent();
	}
	
	/**
	 * The device id is URL-encoded so any characters in the stored preference survive as one query
	 * value.
	 */
	private String getURL() throws UnsupportedEncodingException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String device = prefs.getString("device_id", "anonymous");
		device = URLEncoder.encode(device, "UTF-8");
		return URL_BASE + "?device=" + device;
	}
	
	/**
	 * Sends ops as a JSON body to the base URL; IO failures are printed and passed on, so sync keeps
	 * its last sync time and sends the ops again next time.
	 */
	private void post(JSONArray ops) throws IOException {
		HttpsURLConnection urlConnection;
		try {
			URL url = new URL(URL_BASE);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Cookie",
					Account.getCurrent().cookie);
			// The writer uses the platform default charset rather than an explicit one.
			OutputStreamWriter out = new OutputStreamWriter(
			
					urlConnection.getOutputStream());
			out.write(ops.toString());
			out.close();
			// Reading the response code sends the request
			urlConnection.getResponseCode();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Runs network and database work inline, so callers must not invoke it on the main thread.
	 */
	public void sync() {
		long sinceDate = mAccount.lastScoreSync;
		try {
			URL url = new URL(getURL() + "&since=" + sinceDate);
			String result = "";
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.addRequestProperty("Cookie", mAccount.cookie);
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line = null;
			// reading stops at the first empty line
			while((line = reader.readLine()) != null && line.length() > 0){
			   result += line.trim();
			}
			reader.close();
			
			// An empty response leaves result as "", which JSONArray rejects, so the catch below
			// skips the merge and the sync time is not advanced.
			JSONArray remote = new JSONArray(result);
			JSONArray local = mAccount.getScoreOps(0);
			JSONArray localNew = new JSONArray();
			// Both arrays are walked oldest first (ascending timestamp at index 3); the merge
			// picks whichever side holds the older entry, and equal timestamps are one entry.
			int r = 0, l = 0;
			
			while (r < remote.length() || l < local.length()) {
				// Local entry is older (or remote is exhausted): it exists only locally, so it is
				// sent only if it is newer than the last sync.
				if (l < local.length()
					&& (r < remote.length()
							&& remote.getJSONArray(r).getLong(3) > local.getJSONArray(l).getLong(3)
						|| r >= remote.length())) {
					if (local.getJSONArray(l).getLong(3) > sinceDate) {
						localNew.put(local.getJSONArray(l));
					}
					l++;
				} else if (r < remote.length()
						&& (l < local.length()
								&& remote.getJSONArray(r).getLong(3) < local.getJSONArray(l).getLong(3)
							|| l >= local.length())) {
					ScoreDAO.getInstance().create(mAccount.rowId,
						remote.getJSONArray(r).getString(0),
						remote.getJSONArray(r).getString(1),
						remote.getJSONArray(r).getInt(2),
						remote.getJSONArray(r).getLong(3)); 
					r++;
				} else {
					r++;
					l++;
				}
			}
			
			if (localNew.length() > 0) {
				post(localNew);
			}
			
			// Set only after the merge and post complete, so a JSON or IO failure keeps the old
			// value and the next sync retries the same range.
			mAccount.lastScoreSync = System.currentTimeMillis();
			mAccount.save(false);
		} catch (IOException e) {
			Log.v(DEBUG_TAG, e.toString());
		} catch (JSONException e) {
			Log.v(DEBUG_TAG, e.toString());
		}
	}
	
}
