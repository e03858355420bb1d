/*
 * Routes every touch on a view to a GestureDetector that uses a SwipeGestureListener bound to the
 * given GestureHost. onTouch returns the detector's result, so a touch counts as consumed only
 * when the detector handles it.
 */
package app.webview.client;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {
    public final GestureDetector gestureDetector;

    public GestureTouchListener(Context context, GestureHost controller) {


        this.gestureDetector = new GestureDetector(context, new SwipeGestureListener(controller));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
