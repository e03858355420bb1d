/*
 * Robolectric tests that launch HostActivity through its launcher intent and then call its
 * ChromeClient directly. They cover page loading, the activation prompt, the progress bar,
 * JavaScript dialogs, fullscreen video, permission flows, file upload and swipe navigation.
 * Permission answers are replayed through the activity-result path Android uses for runtime
 * permissions, so they reach onRequestPermissionsResult as they would on a device. The fake
 * PermissionRequest and geolocation callbacks log each answer as a string, so tests compare the
 * order of answers.
 */
package webshell.app.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.webview.client.ChromeClient;
import app.webview.client.GestureTouchListener;

import runtime.strings.codec.StringDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {

    HostActivity activity;
    ChromeClient chrome;

    /**
     * Resolving the launcher intent first proves the manifest makes HostActivity the entry point.
     * setup then runs create, start and resume, so onCreate's dialog and WebView wiring already
     * exist. The ChromeClient is read from the WebView's shadow, so tests drive the client the
     * view actually holds.
     */
    @Before
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("webshell.app.main");
        assertEquals(HostActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(HostActivity.class, launcher).setup().get();
        chrome = (ChromeClient) shadowOf(activity.webView).getWebChromeClient();
    }

    /**
     * A page request for one resource. grant records the resources joined by commas and deny
     * records "deny".
     */
    static PermissionRequest mediaRequest(List<String> answers, String resource) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://page.test"); }
            public String[] getResources() { return new String[]{resource}; }
            public void grant(String[] resources) { answers.add("grant " + String.join(",", resources)); }
            public void deny() { answers.add("deny"); }
        };
    }

    static GeolocationPermissions.Callback geolocation(List<String> answers) {
        return (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
    }

    @Test
    public void startLoadsThePageWithTheClients() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        // Opening the asset throws, and so fails the test, if index.html is not among the app's
        // assets.
        activity.getAssets().open("index.html").close();
        assertSame(activity.chromeClient, chrome);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(activity.webView).getOnTouchListener() instanceof GestureTouchListener);
        // Portrait because ActivationKeys.landscape defaults to false.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void activationAsksForTheKeyAndRefusesAWrongOne() {
        // The activation dialog was opened by onCreate during launch, since fresh preferences hold
        // no activation flag.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请输入激活码", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        EditText input = (EditText) shadowOf(dialog).getView();
        // A wrong key and an empty key must both show the same refusal toast and keep the dialog
        // open. The toast is reset each round so the next check can't pass on an old toast.
        for (String key : new String[]{"not-the-key", ""}) {
            input.setText(key);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs work posted to the main thread so the click's effects are visible before the
            // asserts.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(StringDecoder.decode(-159608995377783L), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            ShadowToast.reset();
        }
        // A refused key must leave the stored flag unset, so the prompt returns on the next
        // launch.
        assertFalse(activity.getSharedPreferences(StringDecoder.decode(-159643355116151L), 0)
                .getBoolean(StringDecoder.decode(-159570340672119L), false));
    }

    @Test
    public void progressShowsWhileLoadingAndHidesAtTheEnd() {
        // With showProgress on by default, a value below 100 shows the bar at that progress and
        // 100 hides it.
        ProgressBar bar = activity.findViewById(R.id.cf);
        chrome.onProgressChanged(activity.webView, 50);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(50, bar.getProgress());
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // activationKeys is the object HostActivity handed to ChromeClient, so turning the flag
        // off here takes effect at once; the bar then stays hidden even mid-load.
        activity.activationKeys.showProgress = false;
        chrome.onProgressChanged(activity.webView, 50);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void alertAndConfirmShowThePagesMessage() {
        JsResult alert = new JsResult(r -> { });
        assertTrue(chrome.onJsAlert(activity.webView, "file:///", "hello", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("hello", shadowOf(dialog).getMessage().toString());
        // The alert is confirmed as soon as it is shown, before any button is pressed.
        assertTrue(alert.getResult());

        JsResult yes = new JsResult(r -> { });
        chrome.onJsConfirm(activity.webView, "file:///", "sure?", yes);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(yes.getResult());

        JsResult no = new JsResult(r -> { });
        chrome.onJsConfirm(activity.webView, "file:///", "sure?", no);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling is checked through the shadow, which records whether cancel was called.
        assertTrue(((ShadowJsResult) Shadow.extract(no)).wasCancelled());
    }

    @Test
    public void fullscreenVideoComesAndGoes() {
        // The container ChromeClient fills with a page's custom view.
        FrameLayout container = activity.findViewById(R.id.be);
        View video = new View(activity);
        List<String> hidden = new ArrayList<>();
        chrome.onShowCustomView(video, () -> hidden.add("first"));
        assertSame(container, video.getParent());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        // Showing a custom view also sets FLAG_FULLSCREEN and forces landscape.
        assertTrue(fullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // A second show while one is active is refused. Its own hide callback runs at once, and
        // the first view stays in place.
        chrome.onShowCustomView(new View(activity), () -> hidden.add("second"));
        assertEquals(List.of("second"), hidden);

        // Hiding ends the first view through its callback, empties and hides the container, shows
        // the WebView again and returns to windowed portrait.
        chrome.onHideCustomView();
        assertEquals(List.of("second", "first"), hidden);
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertFalse(fullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /**
     * True while FLAG_FULLSCREEN is set on the activity's window.
     */
    boolean fullscreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void grantedPermissionsPassStraightToThePage() {
        // With both permissions already granted, nothing asks the user. Geolocation is allowed and
        // retained and the audio request is granted at once, in the order they were made.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        List<String> answers = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("https://page.test", geolocation(answers));
        chrome.onPermissionRequest(mediaRequest(answers, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals(List.of("https://page.test true true", "grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers);
    }

    @Test
    public void swipingRightGoesBack() {
        // Two history entries give the WebView a page to go back to; onSwipeRight goes back only
        // when canGoBack is true.
        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/index.html");
        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/next.html");
        long t = SystemClock.uptimeMillis();
        // The touch moves from x 100 to x 400 in 40 ms while y changes by only 10. That is a fast
        // rightward fling, which must cause exactly one goBack.
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 305, 0));
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 310, 0));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    }

    /**
     * Replays a permission answer the way Activity.requestPermissions receives it: an activity
     * result tagged with the request-permissions prefix, whose extras carry the names and results.
     * Activity turns this into a call to onRequestPermissionsResult.
     */
    void answer(int requestCode, String permission, int result) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    /**
     * Checks the latest runtime permission request by code and by its exact permission list, in
     * order.
     */
    void assertAsked(int requestCode, String... permissions) {
        ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, last.requestCode);
        assertArrayEquals(permissions, last.requestedPermissions);
    }

    @Test
    public void fileUploadHandsThePickedFileOrNothing() {
        List<Object> picked = new ArrayList<>();
        // Records the delivered URIs as a list, or null when the page is given nothing.
        ValueCallback<Uri[]> callback = uris -> picked.add(uris == null ? null : List.of(uris));
        chrome.onShowFileChooser(activity.webView, callback, null);
        // Opening the chooser first requests storage and camera under code 1, the same code
        // onActivityResult accepts.
        assertAsked(1, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(1, chooser.requestCode);
        Uri file = Uri.parse("content://files/1");
        // RESULT_OK with a data URI delivers that URI. onActivityResult then clears
        // filePathCallback, so the second chooser can register again.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));

        chrome.onShowFileChooser(activity.webView, callback, null);
        // A cancel delivers null, not an empty array, so the pending upload still gets its one
        // answer.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(List.of(file), null), picked);
    }

    @Test
    public void geolocationWaitsForTheUsersAnswer() {
        List<String> answers = new ArrayList<>();
        // A grant answers allow and retain; a denial answers neither, since HostActivity passes
        // one flag for both.
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            chrome.onGeolocationPermissionsShowPrompt("https://page.test", geolocation(answers));
            assertAsked(99, Manifest.permission.ACCESS_FINE_LOCATION);
            answer(99, Manifest.permission.ACCESS_FINE_LOCATION, result);
        }
        // a second prompt while one is pending: Android answers it at once with empty results
        chrome.onGeolocationPermissionsShowPrompt("https://a.test", (origin, allow, retain) -> { });
        // The later prompt overwrites the stored origin and callback. The empty answer therefore
        // reaches b.test's callback as a denial, and a.test's callback is never called.
        chrome.onGeolocationPermissionsShowPrompt("https://b.test", geolocation(answers));
        assertEquals(List.of("https://page.test true true", "https://page.test false false",
                "https://b.test false false"), answers);
    }

    @Test
    public void microphoneWaitsForTheUsersAnswer() {
        List<String> answers = new ArrayList<>();
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            // Audio is requested under code 101, and the pending request is granted
            // RESOURCE_AUDIO_CAPTURE or denied according to the answer.
            chrome.onPermissionRequest(mediaRequest(answers, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
            assertAsked(101, Manifest.permission.RECORD_AUDIO);
            answer(101, Manifest.permission.RECORD_AUDIO, result);
        }
        assertEquals(List.of("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, "deny"), answers);
    }

    @Test
    public void microphoneRationaleComesFirst() {
        // When Android reports that a rationale is due, a dialog comes before the system prompt;
        // its positive button leads to the code 101 request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        chrome.onPermissionRequest(mediaRequest(new ArrayList<>(), PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(rationale).getTitle().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertAsked(101, Manifest.permission.RECORD_AUDIO);

        List<String> answers = new ArrayList<>();
        chrome.onPermissionRequest(mediaRequest(answers, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        // A negative answer in the rationale dialog denies the page's request and shows a toast
        // without asking Android.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("用户禁止录音", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("deny"), answers);
    }

    @Test
    public void cameraIsDenied() {
        List<String> answers = new ArrayList<>();
        // A video capture request gets an immediate deny.
        chrome.onPermissionRequest(mediaRequest(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(List.of("deny"), answers);
    }
}
