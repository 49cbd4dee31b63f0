package in.goi.UIDAI.DALLAVAN;

import android.os.AsyncTask;
import android.view.View;

class OtpSubmitListener implements View.OnClickListener {
    final DialogShowListener listener;

    OtpSubmitListener(DialogShowListener dialogShowListener) {
        this.listener = dialogShowListener;
    }

    /**
     * Stores the trimmed OTP before starting the task. On the thread pool, each press starts
     * another task that can overlap earlier ones.
     */
    @Override
    public void onClick(View v) {
        listener.activity.otp = listener.text.getText().toString().trim();
        listener.activity.new RegistrationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
