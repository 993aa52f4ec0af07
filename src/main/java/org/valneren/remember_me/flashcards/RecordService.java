package org.valneren.remember_me.flashcards;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

import org.valneren.remember_me.App;
import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;

/**
 * Records microphone audio to one fixed file as a foreground service. State is kept in statics so
 * the UI can query it without binding.
 */
public class RecordService extends Service {

    // Background service handling audio recording
    // Extended Service has to override onBind and could override onCreate

    public static final int RECORD_NOTIFICATION_ID = R.id.outline;

    // Where to store the recorded file:
    static private final String sFileName;

    /**
     * Id of the card being recorded, taken from the "start_id" extra. It is 0 when idle and is
     * sent back with the saved broadcast.
     */
    private static long sRecordedId;

    private static final String DEBUG_TAG = "rm.Recorder";

    static {
        // Runs once when the class loads and creates the folder if it is missing. Each recording
        // overwrites the same audio.3gp.
        String dirName = Environment.getExternalStorageDirectory().getAbsolutePath()
                + App.getRes().getString(R.string.dir_name);
        File dbFolder = new File(dirName);
        if (!dbFolder.isDirectory()) {
            dbFolder.mkdir();
        }
        sFileName = dirName + "/audio.3gp";
    }

    private static boolean sInProgress = false;

    public static String getFileName() { return sFileName; }
    public static long getRecordedId() { return sRecordedId; }
    public static boolean inProgress() { return sInProgress; }

    public RecordService() { }
    @Override
    public void onCreate() {
    }

    private void showNotification(Bundle extras) {
        Intent notificationIntent = new Intent(this, FlashcardActivity.class);
        notificationIntent.putExtras(extras);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel "rm_notification_v2" has to exist already for the notification to appear on
        // newer Android.
        Notification notification =
                new NotificationCompat.Builder(App.getCtx(),  "rm_notification_v2")
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_mic_medium_light)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(false)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.recording))
                        .setLocalOnly(true)
                        .setOnlyAlertOnce(true)
                        .build();

        // Promotes the service to the foreground, so recording continues while the app is in the
        // background.
        startForeground(RECORD_NOTIFICATION_ID, notification);
    }

    private MediaRecorder mRecorder = null;

    private void startRecording(Bundle extras) {
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(sFileName);
            mRecorder.prepare();
            // Any failure before this line leaves sInProgress false, so the button still treats a
            // tap as "start".
            mRecorder.start();
            // after starting so the state won't be wrong if it crashes
            sRecordedId = extras.getLong("start_id", 0);
            sInProgress = true;
        } catch (IOException e) {
            Log.e(DEBUG_TAG, "prepare() failed");
            // so the screen and record button won't be left in a state
            // which cannot be recovered, send a broadcast to reset them:
            Broadcast.send(Broadcast.ACTION_RECORDER_BROKEN);
            // The broadcast lets the screen reset its button before the service stops, which in
            // turn runs stopRecording via onDestroy.
            stopSelf();
        } catch (RuntimeException e) {
            Log.e(DEBUG_TAG, e.toString());
            Broadcast.send(Broadcast.ACTION_RECORDER_BROKEN);
            stopSelf();
        }
    }

    private void stopRecording() {
        // Cleared first so the UI sees recording as stopped even if stop() throws.
        sInProgress = false;
        if (mRecorder == null) return;

        try {
            // Throws a RuntimeException if nothing was captured. The catch below then skips the
            // saved broadcast, so the play button is not enabled.
            mRecorder.stop();
            mRecorder.reset();
            mRecorder.release();

            // after saving the file is ready to play, send a broadcast to enable the
            // play button, using the id of the recorded card (in case the user has been
            // carousing):
            Intent intent = new Intent(Broadcast.ACTION_RECORDING_SAVED);
            intent.putExtra("recorded_id", sRecordedId);
            Broadcast.send(intent);

        } catch (RuntimeException e) {
            // in case the user pressed stop without actually saying anything; the recorder is
            // still released
            Log.v(DEBUG_TAG, e.toString());
            mRecorder.release();
        }
        finally {
            // Runs on every path, so a second call returns early at the null check.
            mRecorder = null;
            sRecordedId = 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopRecording();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY can restart the service with a null intent. Recording is then not resumed.
        if (intent != null) {
            showNotification(intent.getExtras());
            startRecording(intent.getExtras());
        }
        return START_STICKY;
    }
}
