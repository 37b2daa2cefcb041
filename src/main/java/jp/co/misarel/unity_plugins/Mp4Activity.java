/*
 * Plays a video file full screen in landscape and closes itself when playback ends or the video is
 * touched. The file path comes from the launching Intent's "path" extra. Playback starts from the
 * prepared callback once the VideoView has loaded the file, and both ways of stopping call finish.
 */
package jp.co.misarel.unity_plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class Mp4Activity extends Activity
{
	private VideoView mVideoView;
	private String mPath;
	private FrameLayout mLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// The title feature is requested before any content view is added, as Android requires,
		// and the fullscreen flags hide the status bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = getWindow();
		win.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		mPath = intent.getStringExtra("path");

		mLayout = new FrameLayout(this);
		addContentView(mLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mVideoView = new VideoView(this);
		mLayout.addView(mVideoView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER));
		
		setContentView(mLayout);

		// Returning true consumes the touch, so any tap ends playback at once.
		mVideoView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					stop();
					return true;
				}
			});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp) {
					mVideoView.start();
				}
			});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp) {
					stop();
				}
			});

		// Set last so that all listeners are in place before loading begins.
		mVideoView.setVideoPath(mPath);
	}

	private void stop()
	{
		finish();
	}
}
