/*
 * Robolectric tests of Mp4Activity started with a "path" extra: it must lock to landscape, go full
 * screen, give the path to a VideoView, start playback only when the prepared listener fires, and
 * finish on completion or on any touch. The video view is found at a fixed place in the view tree,
 * so these tests depend on that layout.
 */
package jp.co.misarel.unity_plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class Mp4ActivityTest {
    private static Mp4Activity play() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Mp4Activity.class).putExtra("path", "/sdcard/opening.mp4");
        return Robolectric.buildActivity(Mp4Activity.class, intent).setup().get();
    }

    private static VideoView video(Mp4Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Expects the content view's first child to be a FrameLayout whose own first child is the
        // VideoView; any other layout makes these casts fail.
        return (VideoView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void playsThePathFullScreenInLandscapeOncePreparedAndClosesAtTheEnd() {
        Mp4Activity activity = play();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ShadowVideoView shadow = shadowOf(video(activity));
        assertEquals("/sdcard/opening.mp4", shadow.getVideoPath());
        assertFalse(video(activity).isPlaying());
        // No media is played here, so the prepared and completion callbacks are called by hand
        // through the shadow, with null as the MediaPlayer.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTouchClosesIt() {
        Mp4Activity activity = play();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is enough to close the activity; no ACTION_UP is sent.
        video(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(activity.isFinishing());
    }
}
