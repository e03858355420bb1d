/*
 * Turns a fling into a swipe on its GestureHost. A fling counts only when it is mostly horizontal,
 * at least SWIPE_DISTANCE pixels long and at least SWIPE_VELOCITY fast. The sign of dx then picks
 * the direction.
 */
package app.webview.client;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    public static final int SWIPE_DISTANCE = 100;
    public static final int SWIPE_VELOCITY = 100;

    public final GestureHost controller;

    public SwipeGestureListener(GestureHost controller) {
        this.controller = controller;
    }

    @Override
    public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
        // The first event of a fling can be null; the fling is then reported as not handled.
        if (down == null) {
            return false;
        }
        float dx = up.getX() - down.getX();
        float dy = up.getY() - down.getY();
        // Example: dx 300 with dy 10 at high speed passes. dx 80 is too short. dx 150 with dy 200
        // is mostly vertical, so it is ignored.
        if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
            return false;
        }
        if (dx > 0) {
            controller.onSwipeRight();
        } else {
            controller.onSwipeLeft();
        }
        return true;
    }
}
