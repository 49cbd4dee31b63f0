/*
 * Handles the Cancel button of the OTP dialog. It dismisses that dialog, disconnects the shared
 * scanner client when one exists, and finishes the owning InfoActivity.
 */
package in.goi.UIDAI.DALLAVAN;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final DialogShowListener listener;

    CancelClickListener(DialogShowListener dialogShowListener) {
        this.listener = dialogShowListener;
    }

    @Override
    public void onClick(View v) {
        listener.activity.dialog.dismiss();

        // Disconnect from the device:
        if (null != InfoActivity.dallaVanClient) {
            InfoActivity.dallaVanClient.disconnect();
        }
        listener.activity.finish();
    }
}
