/*
 * Callbacks a swipe detector uses to report horizontal flings; HostActivity implements them.
 */
package app.webview.client;

public interface GestureHost {

    void onSwipeLeft();

    void onSwipeRight();
}
