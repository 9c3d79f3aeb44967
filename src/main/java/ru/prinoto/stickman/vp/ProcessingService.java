/*
 * Runs one ffmpeg command per service start. A START_ACTION intent carries a "commands" array and
 * a "stage" index, and a background thread runs commands[stage] through the native callFfmpeg. It
 * then either restarts the same intent on the next service class for stage+1, or on the last stage
 * makes the output readable, fires the caller's PendingIntent and broadcasts FINISH_ACTION to
 * ProcessingControlService. Every completed stage ends with System.exit.
 */
package ru.prinoto.stickman.vp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.newvp.R;

import java.io.File;

public class ProcessingService extends Service {
	/**
	 * Number of service classes that processing stages rotate through.
	 */
	public static final int FAKE_SERVICES_CNT = 3;
	
	private static final String TAG = "ProcessingService";
	public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";
	public static final String STOP_ACTION = "ru.prinoto.stickman.vp.STOP_ACTION";
	
	public static final String NUM_EXTRA = "num";
	
	private String mPipename = "11";
	
	private static final String STAGE_EXTRA = "stage";
	
	static {
        // Both libraries load when the class initializes, before any callFfmpeg call.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("pipes");
	}
	/**
	 * Receives arguments in C main style: a count and the argument array.
	 */
	private native void callFfmpeg(int argc, String[] argv);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    private void processMedia(final String command) {
    	Log.d(TAG, "Processing: ffmpeg " + command);
    	// Splits on single spaces, so "-i in.mp4 out.mp4" becomes 3 arguments; an argument cannot
    	// itself contain a space.
    	String []argv = command.split(" ");
    	callFfmpeg(argv.length, argv);
    }	
    

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null) {
			Log.w(TAG, "Service received null intent.");
		} else if (STOP_ACTION.equals(intent.getAction())) {
			// The toast is shown, then the whole process is killed, stopping any native ffmpeg run
			// inside it.
			Toast.makeText(this, "Processing video has been stopped", Toast.LENGTH_SHORT).show();
			/*
			 * terminate native ffmpeg loop
			 */
			System.exit(0);
		} else if (START_ACTION.equals(intent.getAction())) {
			String appname = intent.getStringExtra("appname");
			String packageName = intent.getStringExtra("package");
			
			int smallIcon = R.drawable.stickman_icon_gray_small;
			int largeIcon = R.drawable.stickman_icon_gray;
			
			// Only that package gets the alternate icons; every other caller gets the stickman
			// ones.
			if ("com.lansatro.rigid".equals(packageName)) {
				smallIcon = R.drawable.rigid_icon_gray_small;
				largeIcon = R.drawable.rigid_icon_gray;

			}
			
			/*
			 * status bar notification - there has to be one
			 */
			NotificationCompat.Builder builder = 
					new NotificationCompat.Builder(this)
				    .setSmallIcon(smallIcon)
				    .setContentTitle(appname)
				    .setContentText(intent.getStringExtra("progress_message"))
				    .setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIcon));
			int notifId = intent.getIntExtra("notif_id", -1);

			Notification not = builder.build();
			// The foreground notification is set up before the long-running work begins.
			startForeground(notifId, not);
			
			// callFfmpeg blocks until the command ends, so it runs off the thread that delivers
			// onStartCommand.
			new Thread (new Runnable() {
				@Override
				public void run() {
					process(intent);
				}
			}).start();
		}
		return START_NOT_STICKY;
	}
	
	public void process(final Intent intent) {
        
		// A missing stage means the first command.
		int stage = intent.getIntExtra(STAGE_EXTRA, 0);
		String commands[] = intent.getStringArrayExtra("commands");
		
		// With no commands or a stage past the end, nothing runs and the process is not exited.
		if (commands != null && stage <= commands.length-1) {			
			String command = commands[stage];
			processMedia(command);
			
			stage++;
			int num = serviceNum();

			// With 3 commands started on ProcessingService2, stage 0 runs there (num 2) and stage
			// 1 goes to num 3, which maps to ProcessingService. Stage 2 then goes to
			// ProcessingService1, and after it stage 3 equals the length, so the job finishes.
			if (stage == commands.length) {
				successfulFinish(intent, num);
				// Echoes the id ProcessingControlService attached, or -1 if the intent never
				// passed through its queue.
				sendBroadcast(new Intent(ProcessingControlService.FINISH_ACTION).putExtra(
						ProcessingControlService.START_ID_EXTRA, intent.getIntExtra(ProcessingControlService.START_ID_EXTRA, -1)));
				exitProcess();
			} else {
				// start next stage in another service instance
				num++;
				startServiceByNum(this, intent, num, stage);
				exitProcess();
			}
		}				
	}
	
	/**
	 * Each stage runs in its own process (":remote1".. in the manifest), which ends after it.
	 */
	protected void exitProcess() {
		System.exit(0);
	}

	/**
	 * Derives this class's index from its simple name: a name ending in "2" gives 2, one ending in
	 * "1" gives 1, any other gives 0.
	 */
	private int serviceNum() {
		String clsName = getClass().getSimpleName();
		if (clsName.endsWith("2")) {
			return 2;
		} else if (clsName.endsWith("1")) {
			return 1;
		} else {
			return 0;
		}		
	}
	
	/**
	 * Makes the result file readable and notifies the caller when everything is over
	 */
	private void successfulFinish(final Intent intent, final int num) {
		// Without a "version" extra, nothing here runs: no permission change, no callback, no
		// stopForeground.
		if (intent.hasExtra("version")) {
			int version = intent.getIntExtra("version", 0);
			String packageName = intent.getStringExtra("package");
			
			// A zero version or an empty package also returns before the file, callback and
			// notification steps.
			if (version == 0 || TextUtils.isEmpty(packageName)) {
				Log.e(TAG, "version is 0");			
				return;
			} else {
				Log.d(TAG, "from package: "+packageName);
			}
			
			// Needs the "fullpath" extra, since a null path makes the File constructor throw.
			File f = new File(intent.getStringExtra("fullpath"));
			f.setReadable(true);
			
			/**
			 * Send the pending intent back to the calling app
			 */
			PendingIntent pending = intent.getParcelableExtra("pending");
			if (pending != null) {
				try {
					pending.send();
				} catch (PendingIntent.CanceledException e) {
					Log.e(TAG, "Pending intent was cancelled.");
				}
			}
			stopForeground(true);	
		}		
	}	
	
	public static void startServiceByNum(Context ctx, Intent intent, int num, int stage) {
		Class<?> cl = null;
		
		// The index is reduced modulo 3, so a num of 3 maps back to ProcessingService.
		switch (num%FAKE_SERVICES_CNT) {
			case 0:
				cl = ProcessingService.class;
				break;
			case 1:
				cl = ProcessingService1.class;
				break;
			case 2:
				cl = ProcessingService2.class;
				break;
		}
		// The same intent object is retargeted and passed on, so all extras carry over and only
		// the stage is overwritten.
		intent.setClass(ctx, cl);
		intent.putExtra(STAGE_EXTRA, stage);
		ctx.startService(intent);
	}
}
