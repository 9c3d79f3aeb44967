/*
 * Plays one video file full screen and, in tutorial mode, shows timed subtitles read from an SRT
 * file. The file path comes from an intent extra, or in tutorial mode from a fixed file in the
 * tutorial directory, whose subtitles are chosen by device language. play starts playback and
 * schedules a SubtitlesUpdate runnable that polls the playback position, shows the subtitle whose
 * time range contains it, and reposts itself until playback ends. When playback completes the
 * replay button appears, and pressing it calls play again.
 */
package com.lansatro.rigid;

import android.app.Activity;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.lansatro.director.R;
import com.lansatro.rigid.export.FramesGeneratorService;
import com.lansatro.rigid.util.Analytics;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dorvitra.jsrt.api.InvalidSRTException;
import org.dorvitra.jsrt.api.SRT;
import org.dorvitra.jsrt.api.SRTInfo;
import org.dorvitra.jsrt.api.SRTReader;
import org.dorvitra.jsrt.api.SRTReaderException;

public class VideoPlayerActivity extends Activity implements View.OnClickListener{
    public static final String TAG = "VideoPlayerActivity";
    
	public static final String EXTRA_FILE_TO_PLAY = "play_video";
	public static final String EXTRA_FILE_SUBTITLE = "subtitle";
	public static final String EXTRA_CONTROLLER = "controller";
	public static final String EXTRA_TUTORIAL = "tutorial";
	private VideoView mVideoView;
	private Button mReplay;
	private RelativeLayout mSubtLayout;
	private TextView mSubtText;
	
	private SRTInfo mSubt;
    
    
	public void onCreate(Bundle savedInstanceState) {
		// Set the view and find our video view
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videoview);

		mVideoView = (VideoView) findViewById(R.id.video_view);
		mReplay = (Button) findViewById(R.id.video_replay);
		mSubtLayout = (RelativeLayout)findViewById(R.id.subt_lay);
		mSubtText = (TextView)findViewById(R.id.subt_text);
		
		mSubtText.setTypeface(RigidApp.getTypeface(false));
		
		// Tutorial mode replaces the file extra with the bundled tutorial video and skips the
		// media controller.
		final boolean tutorialMode = getIntent().getBooleanExtra(EXTRA_TUTORIAL, false);
		
		final String filename;
		if (tutorialMode) {
		    filename = new File(RigidApp.TUTORIAL_DIR, "tutorial.mp4").getAbsolutePath();
		} else {
		    filename = getIntent().getStringExtra(EXTRA_FILE_TO_PLAY);
		}
		// With no usable filename the activity finishes at once and no listeners or playback are
		// set up.
		if (TextUtils.isEmpty(filename)) {
		    finish();
		    Log.e(TAG, "Error: no filename specified");
		} else {
		    if (tutorialMode) {
                String lang = Locale.getDefault().getLanguage();
		        String subtName = "tutorial_";
		        // Russian locales get tutorial_ru.srt; every other language gets tutorial_en.srt.
		        if ("ru".equalsIgnoreCase(lang)) {
		            subtName += "ru";
		        } else {
		            subtName += "en";
		        }
                subtName += ".srt";
		        
                File subt = new File(RigidApp.TUTORIAL_DIR, subtName);
                // A missing or unreadable subtitle file leaves mSubt null, and the video then
                // plays without subtitles.
                if (subt.exists()) {
                    try {
                        mSubt = SRTReader.read(subt);
                    } catch (InvalidSRTException e) {
                        Log.e(TAG, "Failed to read subtitle", e);
                    } catch (SRTReaderException e) {
                        Log.e(TAG, "Failed to read subtitle", e);
                    }
                }
		    } else {
		        MediaController mediaController = new MediaController(this);
		        mVideoView.setMediaController(mediaController);
		    }
            Log.d(TAG, "Video "+filename+", subtitle"+mSubt);
		    
		    
            mVideoView.setVideoURI(Uri.fromFile(new File(filename)));
            play();
            // Finishing playback only reveals the replay button; the subtitle runnable stops on
            // its own once the position reaches the duration.
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mReplay.setVisibility(View.VISIBLE);
                }
            });
            
            mReplay.setOnClickListener(this);
            
		}
		
		
		

	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.video_replay:
            play();
            break;
        }
    }
		/**
		 * Each call creates a new SubtitlesUpdate with a fresh iterator, so a replay reads cues
		 * again from the first one.
		 */
		private void play() {
            mReplay.setVisibility(View.GONE);
            mVideoView.start();
            mVideoView.requestFocus();
            
            if (mSubt != null) {
                // postOnAnimation, available from API 16, runs the update on the next display
                // frame; older versions post it at once and later repost with a 100 ms delay.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mVideoView.postOnAnimation(new SubtitlesUpdate(mSubt));
                } else {
                    mVideoView.post(new SubtitlesUpdate(mSubt));
                }
            }
        }
		
		
		
		@Override
		protected void onStart() {
		    super.onStart();
		    // Cancelling this notification each time the player becomes visible removes the
		    // ongoing notification from the export service.
		    Analytics.startSession(this);
		    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		    // Dismisses the ongoing notification when the player becomes visible.
		    nm.cancel(FramesGeneratorService.ONGOING_NOTIF_ID);
		};
		
		@Override
		protected void onStop() {
		    super.onStop();
		    Analytics.endSession(this);
		};
		
        /**
         * Steps through the cues in order, keeping the current cue; it assumes cues are sorted by
         * start time, since it never moves backwards.
         */
        private class SubtitlesUpdate implements Runnable {

            
            private final Iterator<SRT> srts;
            private SRT cur;
            
            private SubtitlesUpdate(SRTInfo srt) {
                srts = srt.iterator();
            }
            
            @Override
            public void run() 
            {
                
                int pos = mVideoView.getCurrentPosition();
                // At most one cue is advanced per run: the first run takes the first cue, and
                // later runs move on only once the position passes the current cue's end.
                if (srts.hasNext() && (cur == null || pos > toTime(cur.endTime))) {
                    cur = srts.next();
                }
                
                if (cur != null) {
                    // Between cues the layout is hidden; for example, with the cue at 1000 to 3000
                    // ms and the next starting at 4000 ms, at 3100 ms the next cue is taken but
                    // stays hidden until 4000 ms.
                    if ( pos >= toTime(cur.startTime) && pos <= toTime(cur.endTime)) {
                        mSubtLayout.setVisibility(View.VISIBLE);
                        mSubtText.setText(join(cur.text));
                    } else {
                        mSubtLayout.setVisibility(View.INVISIBLE);
                    }
                }
                
                // A negative duration means the video is not prepared yet, so polling goes on; it
                // stops once the position reaches the duration.
                if (mVideoView.getDuration() < 0 || mVideoView.getCurrentPosition() < mVideoView.getDuration()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mVideoView.postOnAnimation(this);
                    } else {
                        mVideoView.postDelayed(this, 100);
                    }
                }
                
            }
        }
        
        /**
         * Turns only the time-of-day fields of the Date into milliseconds; for example 0 h, 1 min,
         * 2 s and 500 ms gives 62,500.
         */
        public static long toTime(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.get(Calendar.HOUR) * 60*60*1000 + cal.get(Calendar.MINUTE) * 60*1000 + cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.MILLISECOND);
        }   
        
        /**
         * Joins subtitle lines with newlines and removes the trailing one; the list needs at least
         * one line, because deleteCharAt(-1) throws on an empty builder.
         */
        private static String join(List<String> strs) {
            StringBuilder sb = new StringBuilder();
            for (String s: strs) {
                sb.append(s).append('\n');
            }
            sb.deleteCharAt(sb.length()-1);    // nl
            return sb.toString();
        }
        
}
