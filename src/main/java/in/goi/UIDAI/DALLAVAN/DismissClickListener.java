/*
 * Handles Cancel on the information dialog built in onCreate. It dismisses that dialog,
 * disconnects the shared scanner client if present, and finishes the activity.
 */
package in.goi.UIDAI.DALLAVAN;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final InfoActivity activity;

    DismissClickListener(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
        if (null != InfoActivity.dallaVanClient) {
            InfoActivity.dallaVanClient.disconnect();
        }
        activity.finish();
    }
}
