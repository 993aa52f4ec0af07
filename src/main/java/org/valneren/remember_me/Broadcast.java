/*
 * Sends and receives in-process broadcasts through LocalBroadcastManager, always bound to the
 * context from App.getCtx(), and holds the action strings that senders and receivers must share.
 * Receivers see an intent only if their filter names the same constant.
 */
package org.valneren.remember_me;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Broadcast {

  /**
   * Action names from several app areas; only the string value is matched, so changing one breaks
   * any receiver filtering on it.
   */
  public static final String ACTION_CANCEL_REFRESH = "main.action.CANCEL_REFRESH";
  public static final String ACTION_CURRENT_ACCOUNT_CHANGED = "main.action.ACCOUNT_CHANGED";
  public static final String ACTION_DATA_VERSES_CHANGED =   "entities.action.VERSES_CHANGED";
  public static final String ACTION_MOVE_TO_DUE = "main.action.MOVE_TO_DUE";
  public static final String ACTION_MOVE_TO_NEW = "main.action.MOVE_TO_NEW";
  public static final String ACTION_RECORDER_BROKEN = "org.valneren.remember_me.intent.action.RECORDER_BROKEN";
  public static final String ACTION_RECORDING_SAVED = "org.valneren.remember_me.intent.action.RECORDING_SAVED";
  public static final String ACTION_REVIEW_CORRECT = "main.action.REVIEW_CORRECT";
  public static final String ACTION_SET_PROGRESS = "main.action.SET_PROGRESS";
  public static final String ACTION_SHOW_REFRESH = "main.action.SHOW_REFRESH";
  public static final String ACTION_SPEAKER_INFO = "tts.action.INFO";
  public static final String ACTION_SPEAKER_STATE_CHANGED = "tts.action.STATE_CHANGED";
  public static final String ACTION_SPEAKER_VERSE_CHANGED = "tts.action.VERSE_CHANGED";
  public static final String ACTION_ZOOMED = "view.action.ZOOMED";

  /**
   * A receiver registered here must later be passed to unregister with the same instance.
   */
  public static void register(BroadcastReceiver receiver, IntentFilter intentFilter) {

    LocalBroadcastManager.getInstance(App.getCtx()).registerReceiver(receiver, intentFilter);
  }

  public static void unregister(BroadcastReceiver receiver) {

    LocalBroadcastManager.getInstance(App.getCtx()).unregisterReceiver(receiver);
  }

  public static void send(Intent intent) {

    LocalBroadcastManager.getInstance(App.getCtx()).sendBroadcast(intent);
  }

  /**
   * Sends an intent that carries only the action and no extras.
   */
  public static void send(String action) {

    send(new Intent(action));
  }

  /**
   * Receivers read the ids as long extras under the keys "account_id" and "verse_id".
   */
  public static void send(long accountId, long verseId, String action) {
    final Intent intent = new Intent(action);

    intent.putExtra("account_id", accountId);
    intent.putExtra("verse_id", verseId);

    Broadcast.send(intent);
  }
}
