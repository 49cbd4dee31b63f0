/*
 * Callback contract through which FingerprintScanner reports scanner events, decoded payloads,
 * card results, track reports and connection changes; each reply that handleResponse dispatches
 * produces at most one of these calls.
 */
package app.reader;

public interface ScannerListener {

   public void onAbort();
   public void onAcquireStart();
   public void onBlink();
   public void onCancelled();
   public void onCancelScan();
   public void onCapture();
   public void onCaptureStatus();
   public void onCaptureStopped();
   public void onComplete();
   public void onFingerRemoved();
   public void onNoFinger();
   public void onFingerDetected();
   /**
    * Receives data[0] widened from a signed byte, so values from 0x80 up arrive negative.
    */
   public void onIdentify(int index);
   public void onLiveScan();
   public void onReady();
   public void onRecalibrate();
   /**
    * Gets data[1] masked to 0..255 from an identifier 0x4C reply, or 0 when the reply status is
    * 0x01.
    */
   public void onStatusCode(int status);

   public void onNotify();

   public void onScanMessage(String status);
   public void onLatentFingerprint(String message);

   public void onSensorReady();
   public void onDeviceReady();

   public void onLock();
   public void onPause2();
   public void onSample();
   public void onStandby();
   public void onIdle();

   public void onRetry();
   public void onTimeout();
   public void onWriteSuccess();
   public void onWriteFailed();
   /**
    * Called both for checksum-verified identifier 0x15 payloads and for the completed card read,
    * each with the length prefix removed.
    */
   public void onDataReceived(byte[] data);
   public void onAck();

   public void onPending();
   public void onVerified();

   public void onTemplate(byte[] data);

   public void onChecksumError();
   public void onImage(byte[] data);
   public void onRecord(byte[] data);
   public void onMatchData(byte[] data);
   public void onPayload(byte[] data);
   public void onRawResponse(byte[] data);
   /**
    * Always 1..5, as clamped by toSignalBars.
    */
   public void onQuality(int signalBars);
   public void onWsqDone();

   public void onFault();
   public void onCardError();
   public void onCardApdu(byte[] data);

   /**
    * The whole multi-track text for one reply, built by parseTrackData.
    */
   public void onTrackData(String report);

   public void onAck2();
   public void onEnd();
   public void onHold();
   public void onStop();
   public void onStart2();
   public void onCommandDone();

   public void onConnected();
   public void onDisconnected();
   /**
    * Forwarded unchanged from the transport error callback.
    */
   public void onConnectionError(int code, String msg);

}
