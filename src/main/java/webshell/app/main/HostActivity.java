/*
 * Shows the app's bundled web page in a WebView and sends Android callbacks back to the
 * ChromeClient that serves the page. onCreate applies the display flags of one ActivationKeys
 * object, which ChromeClient also receives. It then wires the clients and swipe handling, loads
 * index.html, and shows a prompt that can't be cancelled unless a stored flag marks activation as
 * done. onActivityResult and onRequestPermissionsResult answer the callbacks ChromeClient left
 * pending in its public fields, matched by request codes 1, 99 and 101. Swipes move through the
 * WebView history.
 */
package webshell.app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import app.webview.client.ActivationDialogListener;
import app.webview.client.ActivationKeys;
import app.webview.client.ChromeClient;
import app.webview.client.GestureHost;
import app.webview.client.GestureTouchListener;
import runtime.strings.codec.StringDecoder;

public class HostActivity extends Activity implements GestureHost {

    public ActivationKeys activationKeys = new ActivationKeys();
    public ChromeClient chromeClient;
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        if (activationKeys.fullscreen) {
            ChromeClient.setFullscreen(this, true);
        }
        ChromeClient.setScreenOrientation(this, activationKeys.landscape
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        webView = findViewById(R.id.aw);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // The activity is passed both as context and as host. Because the activationKeys instance
        // is shared, later flag changes reach the client.
        chromeClient = new ChromeClient(this, activationKeys, this);
        webView.setWebChromeClient(chromeClient);
        webView.setOnTouchListener(new GestureTouchListener(this, this));
        webView.loadUrl("file:///android_asset/index.html");

        // On a fresh install the flag is not stored, so the default false shows the prompt.
        if (!getSharedPreferences(StringDecoder.decode(-159643355116151L), MODE_PRIVATE)
                .getBoolean(StringDecoder.decode(-159570340672119L), false)) {
            EditText input = new EditText(this);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("请输入激活码")
                    .setView(input)
                    .setPositiveButton("确定", null)
                    .setCancelable(false)
                    .create();
            dialog.setOnShowListener(new ActivationDialogListener(this, dialog, input));
            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 1, the file chooser, is handled, and only while a callback is waiting;
        // otherwise no one needs the answer.
        if (requestCode != 1 || chromeClient.filePathCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            // A picked file arrives as the intent's data. Without data, the path ChromeClient
            // stored for a camera capture is used. A cancel, or neither source, leaves results
            // null.
            if (data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (chromeClient.cameraPhotoPath != null) {
                results = new Uri[]{Uri.parse(chromeClient.cameraPhotoPath)};
            }
        }
        chromeClient.filePathCallback.onReceiveValue(results);
        // Cleared after its single answer so that a later result can't reach a callback that was
        // already answered.
        chromeClient.filePathCallback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when a request is dropped, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 99) {
            // granted is passed as both allow and retain, so a grant is remembered for the origin
            // and a denial is not.
            chromeClient.geoCallback.invoke(chromeClient.geoOrigin, granted, granted);
        } else if (requestCode == 101) {
            if (granted) {
                ChromeClient.grantPermissions(chromeClient.pendingPermissionRequest,
                        new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                chromeClient.pendingPermissionRequest.deny();
            }
        }
    }

    @Override
    public void onSwipeRight() {
        // A right swipe goes back in history; on the first page it does nothing.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public void onSwipeLeft() {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }
}
