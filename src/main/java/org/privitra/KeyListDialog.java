/*
 * Builds a dialog of three text fields (user, password and domain), prefilled from values. OK
 * passes the three current texts, in that order, to the activity's remote view through
 * onCredentials. Cancel finishes the activity.
 */
package org.privitra;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.common.util.ResUtil;

/**
 * Asks for the user, password and domain that the logon needs, filled with what is known; OK hands
 * the three to the view, which then connects. Cancel closes the screen.
 */
class KeyListDialog extends AlertDialog {
    final EditText[] fields = new EditText[3];

    KeyListDialog(Context context, final RemoteActivity activity, String[] values) {
        super(context);
        setTitle(ResUtil.getIdentifier(context, "string", "cred_title"));
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        String[] hints = { "cred_user", "cred_password", "cred_domain" };
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditText(context);
            fields[i].setHint(ResUtil.getIdentifier(context, "string", hints[i]));
            // values needs at least three entries, one per field, in the order of hints.
            fields[i].setText(values[i]);
            form.addView(fields[i]);
        }
        // Masks only the password field.
        fields[1].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setView(form);
        // Back and outside touches cannot dismiss it, so the user must pick OK or Cancel.
        setCancelable(false);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) ->
                activity.remoteView.onCredentials(new String[] { text(0), text(1), text(2) }));
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> activity.finish());
    }

    private String text(int field) {
        return fields[field].getText().toString();
    }
}
