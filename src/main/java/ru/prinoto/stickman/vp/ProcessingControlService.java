/*
 * Serializes processing jobs: each START_ACTION intent is queued with its startId, and only one
 * queued job is dispatched at a time to a ProcessingService class chosen round-robin through
 * nextNum. A job counts as done when a FINISH_ACTION broadcast carries its id or when
 * PROCESSING_TIMEOUT expires. Either event clears curStart and calls pollQueue to start the next
 * job. The service stays in the foreground while a job is active and leaves it once nothing is
 * running.
 */
package ru.prinoto.stickman.vp;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import com.lansatro.newvp.R;

import java.util.LinkedList;
import java.util.Queue;

public class ProcessingControlService extends Service {

	private static final String TAG = "ProcessingControlService";
	/**
	 * Five minutes in milliseconds (300000), after which a job that has not finished is treated as
	 * over.
	 */
	public static final int PROCESSING_TIMEOUT = 5 * 60 * 1000;

	/**
	 * Руководит очередью процессинга, поэтому всё, что стартует ffmpeg - должно пройти через этот сервис.
	 */
	public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";

	public static final String START_ID_EXTRA = "ru.prinoto.stickman.vp.start_id";

	/**
	 * Sent by the last processing stage with the job's START_ID_EXTRA, so the next queued job starts.
	 */
	public static final String FINISH_ACTION = "ru.prinoto.stickman.vp.FINISH_ACTION";

	/**
	 * Pending jobs in arrival order, each paired with the startId that later identifies it in
	 * FINISH_ACTION broadcasts.
	 */
	private Queue<Pair<Integer, Intent>> intQueue = new LinkedList<Pair<Integer, Intent>>();

	private BroadcastReceiver mRecv;

	/**
	 * The startId of the running job, or null when none runs; pollQueue starts work only while it
	 * is null.
	 */
	private Integer curStart;

	private Handler mTimeoutHandler = new Handler();

	/**
	 * Service index (0 to FAKE_SERVICES_CNT-1) used for the next queued job.
	 */
	private int nextNum = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Checking null first keeps the unboxing comparison from failing; a broadcast for
				// any other id is ignored.
				if (curStart != null && curStart == intent.getIntExtra(START_ID_EXTRA, -1)) {
					curStart = null;
					pollQueue();
				}
			}
		};
		// Registered for the service's lifetime and paired with the unregister in onDestroy.
		registerReceiver(mRecv, new IntentFilter(FINISH_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mRecv);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		/*
		 * status bar notification - there has to be one
		 */
		int notification_id = intent.getIntExtra("notif_id", -1);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.rigid_icon_gray_small)
				.setContentTitle(intent.getStringExtra("appname"))
				.setContentText(intent.getStringExtra("progress_message"))
				.setOngoing(true).setOnlyAlertOnce(true)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.rigid_icon_gray));

		Notification notif = builder.build();
		startForeground(notification_id, notif);

		if (START_ACTION.equals(intent.getAction())) {
			// Bypasses the queue: the job starts at stage 0 right away, and neither curStart nor
			// nextNum changes.
			if (intent.hasExtra("no_queue")) {
				ProcessingService.startServiceByNum(this, intent, nextNum, 0);
				return START_NOT_STICKY;
			}
			Log.d(TAG, "Putting intent into queue.");
			Pair<Integer, Intent> p = new Pair<Integer, Intent>(startId, intent);
			intQueue.offer(p);

		}
		// Also runs for intents without START_ACTION, so such starts just re-check the queue.
		pollQueue();
		return START_NOT_STICKY;
	}

	private void pollQueue() {
		Log.d(TAG, "Polling queue cur=" + curStart + ", size=" + intQueue.size());

		if (curStart == null) {
			Pair<Integer, Intent> next = intQueue.poll();
			if (next != null) {
				Intent intent = next.second;
				// The id travels with the intent through every stage, so the last stage can echo
				// it back in FINISH_ACTION.
				intent.putExtra(START_ID_EXTRA, next.first);
				Log.d(TAG, "Starting work service: " + intent);
				ProcessingService.startServiceByNum(this, intent, nextNum, 0);
				// Cycles 0, 1, 2, 0 with FAKE_SERVICES_CNT = 3.
				nextNum = (nextNum + 1) % ProcessingService.FAKE_SERVICES_CNT;
				curStart = next.first;

				// Each timer remembers its own job id. If job 4 finished and job 5 is now current,
				// job 4's timer finds curStart 5, does nothing, and cannot cut job 5 short.
				final int curStart0 = curStart;
				mTimeoutHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Timeout set="+curStart0+", cur="+curStart);
						if (curStart != null && curStart == curStart0) {
							curStart = null;
							pollQueue();
						}
					}
				}, PROCESSING_TIMEOUT);

			}
		}
		// Reached both when the queue was empty and when a job was already running; in the second
		// case curStart is non-null and the foreground state is kept.
		if (curStart == null) {
			Log.d(TAG, "No active task after polling. Going background.");
			stopForeground(true);
		}
	}
}
