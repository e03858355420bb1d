/*
 * Checks an activation key typed into a dialog and records success. Once the dialog is showing,
 * onShow replaces the positive button's click handler, so a wrong key no longer closes the dialog.
 * Each tap computes a key from the typed text through the host activity's ActivationKeys and
 * compares it with expectedKey, ignoring case. A mismatch shows a toast and leaves the dialog
 * open. A match dismisses the dialog and stores a true boolean flag in private SharedPreferences.
 */
package app.webview.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import runtime.strings.codec.StringDecoder;

import webshell.app.main.HostActivity;

public class ActivationDialogListener implements DialogInterface.OnShowListener {

    public final HostActivity activity;
    public final AlertDialog dialog;
    public final EditText inputField;

    public ActivationDialogListener(HostActivity activity, AlertDialog dialog, EditText inputField) {
        this.activity = activity;
        this.dialog = dialog;
        this.inputField = inputField;
    }

    public static void setButtonClickListener(Button button, View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // getButton only returns the button after the dialog has been shown, which is why the
        // handler is installed here rather than in the constructor.
        Button button = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        setButtonClickListener(button, new View.OnClickListener() {
            public void onClick(View v) {
                String inputKey = inputField.getText().toString();
                ActivationKeys keyManager = activity.activationKeys;

                // 由输入计算密钥，再与期望密钥比较（不区分大小写）
                String computedKey = keyManager.computeKey(activity, inputKey);
                // expectedKey must not be null, because it is the receiver of equalsIgnoreCase; a
                // null computed key simply compares as unequal.
                if (!isSameIgnoreCase(keyManager.expectedKey, computedKey)) {
                    Toast.makeText(activity, StringDecoder.decode(-159608995377783L), Toast.LENGTH_SHORT).show();
                } else {
                    // 密钥正确时关闭对话框并保存标记
                    dialog.dismiss();
                    SharedPreferences prefs = activity.getSharedPreferences(StringDecoder.decode(-159643355116151L), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(StringDecoder.decode(-159570340672119L), true);
                    // commit writes the flag synchronously, so it is on disk before this handler
                    // returns.
                    editor.commit();
                }
            }
        });
    }

    /**
     * Compares ignoring case, so "AbC1" and "abc1" count as the same key.
     */
    public static boolean isSameIgnoreCase(String first, String second) {
        return first.equalsIgnoreCase(second);
    }
}
