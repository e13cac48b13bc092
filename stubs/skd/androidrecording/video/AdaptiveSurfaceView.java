package skd.androidrecording.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/*
 * Stand-in for the android-recording library's preview view, which no registry serves: the
 * SurfaceView in the layout that VideoRecordingManager shows the camera preview on.
 */
public class AdaptiveSurfaceView extends SurfaceView {

    public AdaptiveSurfaceView(Context context) {
        super(context);
    }

    public AdaptiveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
