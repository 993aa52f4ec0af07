/*
 * Base activity that owns the app-wide zoom factor. On creation it loads the factor from the
 * zoom_pref percentage. When pinch zoom is enabled, it feeds touches to a lazily created pinch
 * detector, and updateZoomViews pushes the factor to every registered Zoomable. Zoom helpers
 * register their views through addZoomView while being constructed. A ZoomReceiver is registered
 * in onCreate and unregistered in onDestroy. The activity also keeps pending share-action fields
 * across state saves and builds a filtered chooser for sharing a verse as plain text.
 */
package org.valneren.remember_me.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Verse;

@SuppressLint("Registered")
public class ZoomActivity extends AppCompatActivity implements SupportActionBarOwner {
	public final static String DEBUG_TAG = "rm.ZoomActivity";
	public final static List<String> PERMISSIONS = Arrays.asList("publish_actions");
	public final static int ACTION_LIKES = 0;
	public final static int ACTION_MEMORIZED = 1;

	protected final boolean hasApi09 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	public SharedPreferences mPrefs;
	private boolean mTouchDisabled = false;
	private boolean mZooming;

	// Facebook sharing/likes info
	public int pendingAction = -1;
	public long pendingVerseId = -1;
	public boolean pendingPublishReauthorization = false;

	protected float mZoomFactor = 1.0f;
	protected List<Zoomable> mZoomViews = new ArrayList<Zoomable>();
	/**
	 * Held as Object and cast where used. It is created on the first touch that passes the
	 * preference check.
	 */
	private Object mScaleGestureDetector;
	private ZoomReceiver mZoomReceiver;

	public void addZoomView(Zoomable view) {
		mZoomViews.add(view);
	}

	// Dispatch touch events to the scale detector for pinch zoom
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every event still reaches the normal dispatch after the detector sees it, so pinching
		// does not swallow touches.
		if (mPrefs.getBoolean("pinch_zoom_pref", true) && ! mTouchDisabled) {
			if (mScaleGestureDetector == null) {
                mScaleGestureDetector = new ScaleGestureDetector(this, new PinchZoomListener(this));
            }
            ((ScaleGestureDetector)mScaleGestureDetector).onTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.fade_out);
	}

	public float getZoomFactor() {
		return mZoomFactor;
	}

	public List<Zoomable> getZoomViews() {
		return mZoomViews;
	}
	
	public boolean isZooming() {
		return mZooming;
	}

	protected void loadZoomFactor() {
		try {
			int i = Integer.parseInt(mPrefs.getString("zoom_pref", "100"));
			// The value is clamped to the pinch range: "250" gives 2.5, "20" gives 0.5 and "900"
			// gives 4.0. An unparsable string leaves the current factor unchanged.
			mZoomFactor = Math.max(0.5f, Math.min(i / 100.0f, 4.0f));
		}
		catch (NumberFormatException e) {
			Log.v(DEBUG_TAG, e.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		loadZoomFactor();

		mZoomReceiver = new ZoomReceiver(this);
		mZoomReceiver.register();
	}
	
	@Override
	protected void onDestroy() {
		mZoomReceiver.unregister();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("pendingPublishReauthorization", pendingPublishReauthorization);
		// A pending action (ACTION_LIKES or ACTION_MEMORIZED) is saved with its verse.
		if (pendingAction >= ACTION_LIKES) {
			outState.putInt("pendingAction", pendingAction);
			outState.putLong("pendingVerseId", pendingVerseId);
		}
		super.onSaveInstanceState(outState);
	}

	public void setZoomFactor(float factor) {
		mZoomFactor = factor;
	}

	public void setZooming(boolean status) {
		mZooming = status;
	}

	public void shareVerse(long id) {
		int sdk = Build.VERSION.SDK_INT;
		Verse verse = Verse.find(id);

		if (verse == null) {
			return;
		}

		List<Intent> targetedIntents = new ArrayList<Intent>();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, verse.reference);
		intent.putExtra(Intent.EXTRA_TITLE, verse.topic);
		intent.putExtra(Intent.EXTRA_TEXT, verse.passage + "\n" + verse.reference + "\n" + "www.app.example");

		// In multi-window mode, the share target is asked to open as a new task in an adjacent
		// window.
		if (sdk >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TASK |
							Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
		}
		// Makes one copy of the send intent per resolving activity, pinned to its package.
		// Packages whose name contains a particular substring are left out.
		for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, 0)) {
			String pkg = resolveInfo.activityInfo.packageName;
			if (pkg.contains("facebook")) {
				continue;
			}
			Intent targeted = new Intent(intent);
			targeted.setPackage(pkg);
			targetedIntents.add(targeted);
		}

		// Below Android Q, the first targeted intent becomes the chooser's base and the rest are
		// added as initial intents. From Q on, the generic send intent is the base and all
		// targeted intents are added.
		Intent chooser = Intent.createChooser(sdk < Build.VERSION_CODES.Q ? targetedIntents.remove(0) : intent, getString(R.string.share_via));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Intent[0]));
		startActivity(chooser);
	}

	public void updateZoomViews() {
		for (Zoomable view : getZoomViews()) {
			view.getZoom().setFactor(mZoomFactor);
		}
	}
}
