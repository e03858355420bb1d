/*
 * Supplies the browser UI around the activity's WebView. It shows JavaScript alerts and confirms
 * as native dialogs, drives a progress bar, and answers geolocation and microphone requests from
 * pages. It also offers a file chooser that can include a camera capture, and moves fullscreen
 * video into a separate container. Views are looked up once in the constructor, and ActivationKeys
 * flags decide progress visibility, the denial toast and the state restored after fullscreen.
 * Pending work is kept in public fields tied to request codes 99 (location), 1 (storage, camera
 * and chooser) and 101 (audio): geoCallback/geoOrigin, filePathCallback/cameraPhotoPath and
 * pendingPermissionRequest. onShowCustomView and onHideCustomView share customView and
 * customViewCallback, and each show must be paired with a hide.
 */
package app.webview.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import support.core.app.FullscreenHelper;
import androidx.core.app.ActivityCompat;
import app.common.util.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import webshell.app.main.R;
import webshell.app.main.HostActivity;

public class ChromeClient
        extends WebChromeClient {

    public HostActivity activity;
    /**
     * Set only when the location permission is missing; this class never invokes the stored
     * callback itself.
     */
    public GeolocationPermissions.Callback geoCallback;
    public String geoOrigin;
    public Context context;
    /**
     * At most one chooser callback is held; a new chooser first answers the old one with null.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public String cameraPhotoPath;
    /**
     * Non-null exactly while a fullscreen custom view is displayed; it doubles as the "in
     * fullscreen" flag.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public FrameLayout fullscreenContainer;
    public WebView webView;
    public ProgressBar progressBar;
    public PermissionRequest pendingPermissionRequest;
    /**
     * Supplies showProgress, fullscreen, landscape and showDeniedToast.
     */
    public ActivationKeys settings;

    public ChromeClient(
            Context context,
            ActivationKeys settings,
            HostActivity activity
    ) {
        this.context = context;
        this.settings = settings;
        this.activity = activity;
        // findViewById only works after the activity's content view is set, so this object must be
        // built after that.
        this.fullscreenContainer = activity.findViewById(R.id.be);
        this.webView = (WebView) findChildView(activity, R.id.aw);
        this.progressBar = activity.findViewById(R.id.cf);
    }

    @Override
    public boolean onJsAlert(WebView webview, String url, String message, JsResult jsresult) {
        // The dialog is only informational: jsresult.confirm() runs straight away, so the page's
        // script resumes without waiting for the user to press OK.
        showDialog(buildDialog(new AlertDialog.Builder(webview.getContext())
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })));
        jsresult.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
        (new AlertDialog.Builder(webView.getContext())).setTitle("提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        }).create().show();
        return true;
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        // The bar is made visible only while loading is below 100, it is currently hidden and
        // showProgress is set. For example, with showProgress false and progress 30, the bar stays
        // hidden but its value is still updated to 30. At 100 it is always hidden.
        if (progress < 100 && (progressBar.getVisibility() == View.GONE) && settings.showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
        if (progress == 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The second true asks the WebView to remember the grant for this origin.
            callback.invoke(origin, true, true);
        } else {
            geoCallback = callback;
            geoOrigin = origin;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    99);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Double check that we don't have any existing callbacks
        if (this.filePathCallback != null) {
            // Passing null tells the earlier chooser it was cancelled before its callback is
            // replaced.
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            // The permission request is asynchronous; the chooser below is launched at once
            // without waiting for the user's answer.
            if (writePermission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
                        }, 1);
            }
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A camera option is prepared only if some app can handle image capture.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
            } catch (IOException ex) {
            }
            // If the temp file could not be created (IOException), the camera intent is dropped
            // and only content picking is offered.
            if (photoFile != null) {
                // Kept as "file:" followed by the absolute path, so it can later be matched with
                // the captured image.
                cameraPhotoPath = TextUtils.newStringBuilder("file:").append(getFilePath(photoFile)).toString();
                Uri photoURI = fileToUri(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                takePictureIntent = null;
            }
        }

        // Any openable file of any MIME type can be picked; this is the chooser's main intent.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        // Zero or one camera intent goes into EXTRA_INITIAL_INTENTS, so the camera appears next to
        // the content pickers.
        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        putParcelableArrayExtra(chooserIntent, Intent.EXTRA_INITIAL_INTENTS, intentArray);
        // The result comes back under request code 1; returning true means this client now owns
        // filePathCallback and must answer it.
        activity.startActivityForResult(chooserIntent, 1);
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view can be shown at a time; a second request is refused at once through
        // its own callback.
        if (customView == null) {

            customView = view;


            // The WebView is hidden and the container shown, so the custom view fills the screen;
            // then fullscreen and landscape are forced.
            webView.setVisibility(View.GONE);

            fullscreenContainer.setVisibility(View.VISIBLE);

            addToContainer(fullscreenContainer, customView);
            customViewCallback = callback;

            setFullscreen(context, true);

            setScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            callback.onCustomViewHidden();
        }
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // A hide without an active custom view does nothing, so repeated calls are harmless.
        if (customView == null)
            return;
        webView.setVisibility(View.VISIBLE);
        fullscreenContainer.setVisibility(View.GONE);
        // The view is removed before the WebView is notified and customView is cleared last, which
        // lets a later onShowCustomView be accepted.
        customView.setVisibility(View.GONE);
        removeFromContainer(fullscreenContainer, customView);
        notifyCustomViewHidden(customViewCallback);
        customView = null;

        // Fullscreen is left on when the configuration asks for it, and the orientation is set
        // from settings.landscape, not restored to what it was before.
        if (!settings.fullscreen) {
            setFullscreen(context, false);

        }
        if (!settings.landscape) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] requestedResources = request.getResources();
            // Only RESOURCE_AUDIO_CAPTURE has a case. Any other resource in the request falls
            // through without action.
            for (String r : requestedResources) {
                switch (r) {
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        // Marking the request as pending is what keeps it from being denied after
                        // the loop.
                        this.pendingPermissionRequest = request;
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            // Only the audio resource is granted; a request for audio plus video
                            // gets just audio.
                            grantPermissions(request, new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    && activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                                // When a rationale is due, the user first chooses between
                                // requesting the permission from the system (code 101) and denying
                                // the page's request, optionally with a toast.
                                setDialogMessage(setDialogTitle(new AlertDialog.Builder(context), "提示"), "需要录音权限才可以使用该APP中的录音功能, 是否允许?").setPositiveButton("允许", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(ChromeClient.this.activity, new String[]{Manifest.permission.RECORD_AUDIO}, 101);
                                    }
                                }).setNegativeButton("禁止", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (settings.showDeniedToast) {
                                            makeToast(activity, "用户禁止录音", Toast.LENGTH_SHORT).show();
                                        }
                                        request.deny();
                                    }
                                }).create().show();

                            } else {
                                // No rationale is needed, so the system permission prompt is
                                // requested directly with code 101.
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 101);
                            }
                        }
                }
            }
            // A request without audio capture never becomes pending and is denied here. For
            // example, a page asking only for VIDEO_CAPTURE matches no case,
            // pendingPermissionRequest keeps its previous value, and the request is denied.
            if (this.pendingPermissionRequest != request) {
                request.deny();
            }
        }
    }

    public final File createImageFile() throws IOException {
        // The timestamp uses the default locale and time zone. createTempFile adds a unique suffix
        // and ".jpg" in the public Pictures directory, and throws IOException if it cannot create
        // the file there.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = TextUtils.buildFileName("img_", timeStamp, "_");
        return File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    public static void notifyCustomViewHidden(WebChromeClient.CustomViewCallback callback) {
        callback.onCustomViewHidden();
    }

    public static AlertDialog.Builder setDialogTitle(AlertDialog.Builder builder, CharSequence title) {
        return builder.setTitle(title);
    }

    public static AlertDialog buildDialog(AlertDialog.Builder builder) {
        return builder.create();
    }

    public static void showDialog(AlertDialog dialog) {
        dialog.show();
    }

    public static Intent putParcelableArrayExtra(Intent intent, String name, Parcelable[] value) {
        return intent.putExtra(name, value);
    }

    public static AlertDialog.Builder setDialogMessage(AlertDialog.Builder builder, CharSequence message) {
        return builder.setMessage(message);
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static void setScreenOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public static StringBuilder appendString(StringBuilder builder, String string) {
        return builder.append(string);
    }

    public static void grantPermissions(PermissionRequest request, String[] resources) {
        request.grant(resources);
    }

    public static void setFullscreen(Context context, boolean enable) {
        FullscreenHelper.setFullscreen(context, enable);
    }

    public static Uri fileToUri(File file) {
        return Uri.fromFile(file);
    }

    public static void removeFromContainer(FrameLayout frameLayout, View view) {
        frameLayout.removeView(view);
    }

    public static void addToContainer(FrameLayout frameLayout, View view) {
        frameLayout.addView(view);
    }

    public static String getFilePath(File file) {
        return file.getAbsolutePath();
    }

    public static View findChildView(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
