/*
 * Wires the OTP dialog's buttons once it is shown, because the dialog's buttons can be fetched
 * only after showing. Yes gets an OtpSubmitListener and Cancel gets a CancelClickListener. Both
 * reach the activity, and the OTP field, through this object.
 */
package in.goi.UIDAI.DALLAVAN;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class DialogShowListener implements DialogInterface.OnShowListener {
    final InfoActivity activity;
    final EditText text;

    DialogShowListener(InfoActivity infoActivity, EditText editText) {
        this.activity = infoActivity;
        this.text = editText;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button yesBtn = activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelBtn = activity.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        //set callbacks for each button
        yesBtn.setOnClickListener(new OtpSubmitListener(this));
        cancelBtn.setOnClickListener(new CancelClickListener(this));
    }
}
