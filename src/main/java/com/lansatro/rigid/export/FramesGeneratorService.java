/*
 * Turns a saved scene into a video in a background worker thread. Each request stops leftover
 * ":remote" processes, loads the scene from the given file and deletes that file, then plays the
 * recording one 40 ms step at a time and writes each step as a numbered JPEG. It ends by sending a
 * separate processing service one command line that encodes the frames plus any voice or music,
 * with a PendingIntent that starts the YouTube share service afterwards. A foreground notification
 * is held for the whole run and removed on every exit path.
 */
package com.lansatro.rigid.export;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.director.R;
import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.audio.AudioManager;
import com.lansatro.rigid.record.Player;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.share.yt.YtShareService;
import com.lansatro.rigid.util.FileUtils;
import com.lansatro.rigid.util.LoadUtils;
import com.lansatro.rigid.util.ScrProps;
import com.lansatro.rigid.view.SceneDrawer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import ru.prinoto.stickman.vp.ProcessingControlService;
import ru.prinoto.stickman.vp.ProcessingService;
import ru.prinoto.stickman.vp.ProcessingService1;
import ru.prinoto.stickman.vp.ProcessingService2;

public class FramesGeneratorService extends IntentService {

	private static final String TAG = "FramesGeneratorService";

	public static final String ACTION_SAVED_CONVERTING = "com.lansatro.rigid.converting";
	public static final String EXTRA_SAVED = "com.lansatro.rigid.export.save";
	public static final String EXTRA_OUT_PATH = "com.lansatro.rigid.export.out";

	/**
	 * Picks the render scale in generateFrames: HD 1, AVERAGE 0.5, SHITTY 0.25.
	 */
	public enum VIDEO_QUALITY {
		HD, AVERAGE, SHITTY;
	}

	/**
	 * 25 frames per second matches the 40 ms step in generateFrames (1000 / 40 = 25).
	 */
	private static final int FRAMERATE = 25;

	/**
	 * Used for this service's own notification and also passed on as notif_id to the processing
	 * service.
	 */
	public static final int ONGOING_NOTIF_ID = 100500;
	public static final int NOTIF_COMPLETED = 100502;

	private VIDEO_QUALITY mDefaultQuality = VIDEO_QUALITY.AVERAGE;

	public FramesGeneratorService() {
		super("frame_generator");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String savedName = intent.getStringExtra(EXTRA_SAVED);
		String outPath = intent.getStringExtra(EXTRA_OUT_PATH);

		Bundle sharedata = intent.getBundleExtra("share_data");
		start(savedName, outPath, sharedata);
	}

	/**
	 * The order matters: foreground first, leftover processes stopped next, then load, render and
	 * hand off.
	 */
	private void start(String savedName, String outPath, Bundle sharedata) {
		startForeground();
		killActiveProcesses();

		try {
			Scene newScene = new Scene();
			// load scene
			Log.d(TAG, "Loading scene: " + savedName);
			try {
				LoadUtils.loadScene(savedName, newScene, this);
				Log.d(TAG, "audio data: " + newScene.mAudioData.toString());
			} catch (Exception e) {
				Log.e(TAG, "Failed to load scene", e);
				Toast.makeText(this, "Can't load scene.", Toast.LENGTH_SHORT).show();
				return;
			} finally {
				// Runs whether or not loading succeeded, including after the return above, so the
				// saved file is always removed.
				new File(savedName).delete();
			}
			
			try {
				Log.d(TAG, "Generating frames");
				generateFrames(newScene, outPath, sharedata);
			} catch (IOException e) {
				Log.e(TAG, "Failed to generate frames", e);
				Toast.makeText(this, "Can't generate frames.", Toast.LENGTH_SHORT).show();
				return;
			}
		} finally {
			// Also runs after the early returns and when an unchecked exception escapes, so the
			// notification never lingers.
			stopForeground(true);
		}
	}
	
	private void startForeground() {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.icon_gray_small)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.video_processing))
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray));
		
		Notification notification = mBuilder.build();
		startForeground(ONGOING_NOTIF_ID, notification);
	}

	private void launchConvertingIntent(Scene scene, String name, String outPath, File tmp_workdir, Bundle data) {
		String audiocommand = "";
		// Audio is a first ffmpeg-style input; any other mode leaves the string empty and the
		// video is silent.
		switch (scene.mAudioData.mMode) {
		case VOICE:
				audiocommand = "-i " + AudioManager.saveVoice(scene.mAudioData, tmp_workdir) + " ";
			break;
		case MUSIC:
				audiocommand = "-i " + AudioManager.getMusicFullPath(scene.mAudioData) + " ";
			break;
		}

		File out = null;
		if (outPath != null) {
			out = new File(outPath);
		} else {
			out = new File(RigidApp.VIDEO_UTIL, name + ".mp4");
		}

		// Rounds the recording length up to whole seconds, e.g. end 12345 ms gives 12 + 1 = 13,
		// which -t then uses as the output duration.
		int timeSec = (int) (scene.record.end / 1000 + 1);
		String command1 = "-f image2 -r " + FRAMERATE + " -i " + tmp_workdir.getAbsolutePath() + "/frame%03d.jpeg -y -f mp4";
		String command2 = " -f mp4 -qscale 1 -t " + timeSec + " " + out.getAbsolutePath();
		String fullcommand = audiocommand + command1 + command2;
		
		String [] cmds = {fullcommand};
	
		Intent i = new Intent(this, YtShareService.class);
		i.putExtra("com.lansatro.rigid.share.yt.filepath", out.getAbsolutePath());
		i.putExtra("com.lansatro.rigid.share.yt.workdir", tmp_workdir.getAbsolutePath());
		i.putExtra("share_data", data);
		
		
		// A random request code keeps this PendingIntent from being merged with earlier ones,
		// because extras alone do not make PendingIntents differ.
		PendingIntent pendingIntent = PendingIntent.getService(this, new Random().nextInt(), i, 0);
		Intent processingIntent = new Intent(this, ProcessingControlService.class);
		processingIntent.setAction("ru.prinoto.stickman.vp.START_ACTION");
	
		processingIntent.putExtra("version", 2);
		processingIntent.putExtra("name", scene.name);
		processingIntent.putExtra("num", 0);

		processingIntent.putExtra("commands", cmds); // array of commands
		processingIntent.putExtra("package", getPackageName());
		processingIntent.putExtra("pending", pendingIntent); // starts the upload service
		processingIntent.putExtra("fullpath", out.getAbsolutePath()); // path of the resulting video file
		processingIntent.putExtra("appname", getString(R.string.app_name));
		processingIntent.putExtra("progress_message", getString(R.string.video_processing));
		processingIntent.putExtra("finish_message", getString(R.string.video_ready));
		processingIntent.putExtra("notif_id", ONGOING_NOTIF_ID);
		processingIntent.putExtra("no_queue", true);

		Log.d(TAG, "Calling for the processing service...");
		startService(processingIntent);
	}

	private void generateFrames(Scene scene, String outPath, Bundle sharedata) throws IOException {

		// The work directory is named after the scene file without ".zip"; if it already exists,
		// it is emptied so frames from an earlier run cannot mix in.
		String name = scene.filename.replace(".zip", "");
		File tmp_workdir = new File(RigidApp.VIDEO_UTIL, name);
		if (!tmp_workdir.mkdir() && tmp_workdir.exists()) {
			FileUtils.cleanDirectory(tmp_workdir);
		}

		// With the default AVERAGE, a 1080×1920 screen renders to 540×960.
		float fraction = 1f;
		if (mDefaultQuality == VIDEO_QUALITY.SHITTY) {
			fraction = 0.25f;
		} else if (mDefaultQuality == VIDEO_QUALITY.AVERAGE) {
			fraction = 0.5f;
		}

		// RGB_565 has no alpha, which JPEG output cannot keep anyway.
		Bitmap bm = Bitmap.createBitmap((int) (ScrProps.screenWidth * fraction), (int) (ScrProps.screenHeight * fraction), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		Matrix m = new Matrix();
		// The scene is drawn in screen coordinates, and this scale shrinks it to fit the smaller
		// bitmap.
		m.setScale(fraction, fraction);
		canvas.setMatrix(m);

		Player player = new Player(scene, scene.record, new Runnable() {

			@Override
			public void run() {
			}
		});
		// Every character is drawn at full size.
		SceneDrawer drawer = new SceneDrawer(scene, new SceneDrawer.Downscaled() {

			@Override
			public float downscale(Char c) {
				return 1F;
			}
		});

		// one frame every 40 ms
		int frameNum = 0;
		// Frame times run 0, 40, 80 and so on while below end, e.g. end 1000 gives 25 frames, 0 to
		// 960 ms.
		for (long frameSt = 0; frameSt < scene.record.end; frameSt += 40) {
			player.set(frameSt);
			drawer.drawScene(canvas, false, null);

			// Zero-pads to three digits to match frame%03d; from 1000 on the number simply grows
			// longer, e.g. "frame1000", which %03d also produces.
			String num = "";
			if (frameNum < 10) {
				num = "00" + frameNum;
			} else if (frameNum < 100) {
				num = "0" + frameNum;
			} else {
				num = frameNum + "";
			}
			File f = new File(tmp_workdir, "frame" + num + ".jpeg");
			f.createNewFile();
			FileOutputStream out = new FileOutputStream(f);
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}

			++frameNum;
		}

		// Runs only after every frame has been written, since the encoder reads them all from
		// tmp_workdir.
		launchConvertingIntent(scene, name, outPath, tmp_workdir, sharedata);
	}

	private void killActiveProcesses() {
		// Matches this package's ":remote…" processes; the last character picks which processing
		// service receives the stop action.
		String processNamePrefix = getPackageName() + ":remote";
		ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = actManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
			if (appProcess.processName.startsWith(processNamePrefix)) {
				Intent i = new Intent("ru.prinoto.stickman.vp.STOP_ACTION");
				char lastChar = appProcess.processName.charAt(appProcess.processName.length() - 1);
				// For any other last character the intent keeps only its action and no class.
				switch (lastChar) {
				case '1':
					i.setClass(this, ProcessingService.class);
					break;
				case '2':
					i.setClass(this, ProcessingService1.class);
					break;
				case '3':
					i.setClass(this, ProcessingService2.class);
					break;
				}

				startService(i);
				Log.d(TAG, "killing " + appProcess.processName);
			}
		}
	}

}
