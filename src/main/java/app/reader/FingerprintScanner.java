/*
 * Drives a fingerprint scanner over a Bluetooth connection: connect builds the transport, the
 * public send methods write escape-prefixed command frames, and every reply comes back through the
 * inner DeviceListener into handleResponse. handleResponse checks the status byte first and the
 * identifier byte second, then turns the reply into one ScannerListener callback. Some replies are
 * first checked against a table-driven checksum, and magnetic track payloads are parsed into a
 * text report. Smart-card replies advance a small state machine in cardState, which picks the next
 * card command until a read or write finishes. Every send method needs connect to have run first,
 * because transport is only created there.
 */
package app.reader;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.reader.comm.Response;
import app.reader.comm.ResponseListener;
import bluetooth.connection.DeviceConnection;
import bluetooth.connection.SppConnectionBase;

public class FingerprintScanner {

	/**
	 * Set to 0 by connect and onDisconnected and to 3 by onConnected; no other value is assigned
	 * in this class.
	 */
	public int connectionState;
	int signalBars;
	/**
	 * writePending and readPending pick the branch taken in the Select_MF and Select_EF steps of
	 * the card state machine; pendingData is what sendWriteBinary writes once the target file is
	 * selected.
	 */
	private boolean writePending = false;
	private boolean readPending = false;
	private byte[] pendingData;
	private byte pendingFileId;
	/**
	 * Current step of the card sequence, read only when a reply with identifier 0x2E arrives;
	 * Card_Idle ignores such replies through the default branch.
	 */
	private CardState cardState = CardState.Card_Idle;
	/**
	 * Set by sendScanSettings and compared against the reply identifier in handleResponse; it
	 * stays 0 until sendScanSettings runs, so until then identifier 0 reaches the checksum-checked
	 * payload branch.
	 */
	private byte templateFormat;
	/**
	 * cardId goes into byte 2 of every card command frame; fileSize is the single-byte length sent
	 * by sendReadBinary and sendCreateEf, so values above 255 are truncated by the byte cast.
	 */
	private int cardId = 1, fileSize = 0;
	private SppConnectionBase transport;
	private ScannerListener listener;
	public static String markedFrame;

	public static int markerFound;

	String format = "wsq";

	/**
	 * Built up by appendReport during parseTrackData and cleared just before each parse, so each
	 * onTrackData call carries only the tracks of one reply.
	 */
	String report = "";

	/**
	 * p1 is the reply status, p2 its identifier and data its options. Status 0 dispatches on the
	 * identifier, and the branches that use data read from it, often at data[0]. Each non-zero
	 * status maps to one callback that ignores data. Unknown statuses go to onRawResponse, while
	 * an unknown identifier with status 0 that does not match templateFormat is dropped.
	 */
	private void handleResponse(byte p1, byte p2, byte[] data) {
		byte crc[] = {};
		// Masking with 0xFF turns the signed bytes into 0..255, so values such as 0xC3 or 0xFF
		// compare correctly against the int constants.
		int  u1 = p1 &0xFF, u2 = p2 &0xFF;
		if (u1 == 0) {
			if (u2 == 0x01) {
				// Sub-event code of an acquisition progress reply; codes with no case are ignored.
				switch (data[0]) {
				default:
					break;
				case 0x00:
					listener.onNoFinger();
					break;
				case 0x01:
					listener.onAcquireStart();
					break;
				case 0x02:
					listener.onAbort();
					break;
				case 0x03:
					listener.onBlink();
					break;
				case 0x04:
					listener.onComplete();
					break;
				case 0x05:
					listener.onCapture();
					break;
				case 0x06:
					listener.onLatentFingerprint("Possible latent fingerprint. The fingerprint detected on the sensor is at the same place as a previous fingerprint acquisition.");
					break;
				case 0x07:
					listener.onFingerDetected();
					break;
				case 0x08:
					listener.onScanMessage("Finger acquisition competed with success.Acquiring Data...");
					break;
				case 0x21:
					listener.onTemplate(data);
					break;
				}
			} else if (u2 == 0x04)
				listener.onIdentify(data[0]);
			else if (u2 == 0x08) {
				listener.onImage(data);
			}
			else if(u2 == 0x15)
			{
				// The last two bytes of data carry the checksum, low byte first, computed over
				// everything before them; data must hold at least two bytes or the index
				// data.length-2 fails.
				crc = computeCrc(data, data.length-2);
				boolean c = (crc[0] == data[data.length-2]);
				boolean c2 = (crc[1] == data[data.length-1]);
				if (c & c2)
				{
					// Little-endian payload length in the first two bytes, with the payload
					// starting at index 2; for example, bytes 0x05,0x00 give length 5 and copy
					// data[2..6].
					int length = ((data[1] & 0xFF) << 8) + (data[0] &0xFF);
					if (length <= data.length - 2) {
						byte[] data2 = new byte[length];
						System.arraycopy(data, 2, data2, 0, length);
						listener.onDataReceived(data2);
					} else
						listener.onChecksumError();
				}
				else
					listener.onChecksumError();
			}else if (u2 == 0x18)
			{
				crc = computeCrc(data, data.length-2);
				boolean c = (crc[0] == data[data.length-2]);
				boolean c2 = (crc[1] == data[data.length-1]);
				if (c & c2)
				{
					// Cleared before parsing, because appendReport only ever adds to the shared
					// report string.
					report="";
					parseTrackData(data);
					listener.onTrackData(report);
				}
				else
					listener.onChecksumError();
			}
			else if (u2 == 0x2E) {
				// smart card reply: the status word drives the pending card operation
				int returnCode = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
				// The status word is big-endian in data[0..1], so 0x90,0x00 gives 0x9000, the
				// value each step below treats as success.
				switch (cardState) {
				case Card_CPU_APDU:
					listener.onCardApdu(data);
					break;
				case Card_Read:
					// Any non-zero status word counts as data here; data[0] is then reused as a
					// one-byte length with the payload from index 1, and a length longer than the
					// reply reports onCardError.
					if (returnCode > 0x00) {
						int length = data[0] & 0xFF;
						cardState = CardState.Card_Idle;
						if (length <= data.length - 1) {
							byte[] data2 = new byte[length];
							System.arraycopy(data, 1, data2, 0, length);
							listener.onDataReceived(data2);
						} else {
							listener.onCardError();
						}
					} else {
						cardState = CardState.Card_Idle;
						listener.onCommandDone();
					}
					break;
				case Card_Write:
					cardState = CardState.Card_Idle;
					if (returnCode == 0x9000) {
						listener.onWriteSuccess();
					} else {
						listener.onWriteFailed();
					}
					break;
				// After a file is created, selecting it again returns to the Select_EF step, which
				// then performs the pending write.
				case Create_EF:
					if (returnCode == 0x9000) {
						cardState = CardState.Select_EF;
						sendSelectEf(cardId, pendingFileId);
					} else {
						cardState = CardState.Card_Idle;
						listener.onCardError();
					}
					break;
				// On a successful select the pending write or read is issued. On a failed select,
				// a pending write creates the file first, while a pending read ends with
				// onCommandDone because there is nothing to read.
				case Select_EF:
					if (returnCode == 0x9000) {
						if (writePending == true) {
							cardState = CardState.Card_Write;
							sendWriteBinary(cardId, pendingData);
						} else if (readPending == true) {
							cardState = CardState.Card_Read;
							sendReadBinary();
						}
					} else if (writePending == true) {
						cardState = CardState.Create_EF;
						sendCreateEf(cardId, fileSize, pendingFileId);
					} else if (readPending == true) {
						cardState = CardState.Card_Idle;
						listener.onCommandDone();
					}
					break;
				case Create_MF:
					if (returnCode == 0x9000) {
						cardState = CardState.Select_MF;
						sendSelectMf(cardId);
					} else {
						cardState = CardState.Card_Idle;
						listener.onCardError();
					}
					break;
				// On a successful select, the sequence moves on to the file select. On a failed
				// select, a pending write creates the master file and then selects it again. With
				// neither flag set, a failure leaves the state at Select_MF.
				case Select_MF:
					if (returnCode == 0x9000) {
						cardState = CardState.Select_EF;
						sendSelectEf(cardId, pendingFileId);
					} else if (writePending) {
						cardState = CardState.Create_MF;
						sendCreateMf(cardId);
					} else if (readPending) {
						cardState = CardState.Card_Idle;
						listener.onCardError();
					}
					break;
				default:
					break;
				}
			}
			else if (u2 == 0x40) {
				// The raw value is converted to a 1..5 bar count by toSignalBars and also stored
				// in signalBars.
				signalBars = toSignalBars(data[0] & 0xFF);
				listener.onQuality(signalBars);
			} else if (u2 == 0x4C) {
				switch (data[0]) {
				case 0x01:
					listener.onStatusCode(data[1]&0xFF);
					break;
				case 0x02:
					listener.onRecalibrate();
					break;
				case 0x22:
					listener.onCancelScan();
					break;
				case 0x23:
					listener.onFingerRemoved();
					break;
				}
			} else if (u2 == 0x4D)
				listener.onMatchData(data);
			else if (u2 == 0x4E)
				listener.onRecord(data);
			else if (u2 == 0x4F)
				listener.onRawResponse(data);
			else if (p2 == templateFormat) {
				// Reached only when no earlier identifier matched, so a templateFormat equal to
				// one of those identifiers would never get here; the two trailing checksum bytes
				// are removed before onPayload.
				crc = computeCrc(data, data.length - 2);

				boolean c = (crc[0] == data[data.length-2]);
				boolean c2 = (crc[1] == data[data.length-1]);
				if (c & c2) {
					final byte[] data2 = new byte[data.length - 2];
					System.arraycopy(data, 0, data2, 0, data.length - 2);
					listener.onPayload(data2);
				} else
					listener.onChecksumError();
			}
		} else if (u1 == 0x01)
			listener.onStatusCode(0x00);
		else if (u1 == 0x02)
			listener.onRecalibrate();
		else if (u1 == 0x16)
			listener.onCommandDone();
		else if(u1 == 0x17)
			listener.onEnd();
		else if (u1 == 0x18)
			listener.onTimeout();
		else if (u1 == 0x19)
			listener.onWriteFailed();
		else if(u1 == 0x1A)
			listener.onRetry();
		else if (u1 == 0x22)
			listener.onCancelScan();
		else if (u1 == 0x23)
			listener.onFingerRemoved();
		else if (u1 == 0x41)
			listener.onCancelled();
		else if (u1 == 0x42)
			listener.onStart2();
		else if (u1 == 0x48)
			listener.onCaptureStatus();
		else if (u1 == 0x4A)
			listener.onHold();
		else if (u1 == 0x4B)
			listener.onWriteSuccess();
		else if (u1 == 0x50)
			listener.onSample();
		else if (u1 == 0x60)
			listener.onPending();
		else if (u1 == 0x80)
			listener.onWsqDone();
		else if(u1 == 0xC3)
			listener.onAck();
		else if(u1 == 0xC7)
			listener.onPause2();
		else if(u1 == 0xD1)
			listener.onIdle();
		else if(u1 == 0xDE)
			listener.onVerified();
		else if(u1 == 0xE4)
			listener.onDeviceReady();
		else if(u1 == 0xE5)
			listener.onAck2();
		else if(u1 == 0xEA)
			listener.onNotify();
		else if (u1 == 0xEC)
			listener.onLiveScan();
		else if (u1 == 0xED)
			listener.onReady();
		else if (u1 == 0xF1)
			listener.onCardError();
		else if(u1== 0xF4)
			listener.onSensorReady();
		else if(u1 == 0xF5)
			listener.onStop();
		else if(u1 == 0xF9)
			listener.onCaptureStopped();
		else if(u1 == 0xFA)
			listener.onLock();
		else if(u1 == 0xFE)
			listener.onStandby();
		else if(u1 == 0xFF)
			listener.onFault();
		else
			listener.onRawResponse(data);
	}
	/**
	 * Walks the reply once as a state machine: non-printable bytes 0x01, 0x02 and 0x03 select the
	 * track, and printable bytes (0x20..0x7E) are appended to the field named by state. Separator
	 * bytes 0x5E and 0x3D advance the field, and 0x3F closes a track and writes its non-empty
	 * fields into report. For track 1, the field is advanced only on 0x5E. For tracks 2 and 3, it
	 * is advanced only on 0x3D.
	 */
	private void parseTrackData(byte[] packet){
		int pointer = 0,track = 1;
		StringBuilder format_code = new StringBuilder();
		StringBuilder card_number= new StringBuilder();
		StringBuilder holder = new StringBuilder();
		StringBuilder month = new StringBuilder();
		StringBuilder year = new StringBuilder();
		StringBuilder service_code = new StringBuilder();
		StringBuilder disc_data = new StringBuilder();
		byte state = 0x00;
		for (int i = 0; i < packet.length; i++){
			if (packet[i]>=0x20 && packet[i]<=0x7E){
				switch(state){
				// State 0 occurs only before the first printable byte, so only that first byte can
				// become the format code; state advances whatever the byte is.
				case 0x00:
					if(packet[i]!=0x5E && packet[i]!=0x3D && packet[i]!=0x3F && packet[i] != 0x2F)
						format_code.append((char)packet[i]);
					state++;
					pointer = 0;
					break;
				case 0x01:
					if(packet[i]!=0x5E && packet[i]!=0x3D && packet[i]!=0x3F){
						pointer++;
						card_number.append((char)packet[i]);
					}
					break;
				case 0x02:
					if(packet[i]!=0x5E && packet[i]!=0x3D && packet[i]!=0x3F && packet[i]!=0x2F){
						pointer++;
						holder.append((char)packet[i]);
					}
					break;
				// In the last field, pointer splits consecutive characters by position: 0-1 year,
				// 2-3 month, 4-6 service code, and the rest discretionary. For example, digits
				// 2512101 give year 25, month 12 and service code 101, and the report prints "12 /
				// 25".
				case 0x03:
					if(packet[i]!=0x5E && packet[i]!=0x3D && packet[i]!=0x3F){
						if(pointer < 2)
							year.append((char)packet[i]);
						else if(pointer>=2 && pointer < 4)
							month.append((char)packet[i]);
						else if(pointer>=4 && pointer<7)
							service_code.append((char)packet[i]);
						else
							disc_data.append((char)packet[i]);
						pointer++;
					}
					break;
				default:
					break;
				}
				// The end byte is also checked after the field switch, but all the cases above
				// exclude it, so it is never stored in a field.
				if(packet[i]==0x3F){
					// end sentinel: report the fields collected for the current track
					switch(track){
					case 0x01:
						appendReport("\nTrack 1 Data : ");
						if(!format_code.toString().equals("")){
							appendReport("\nFormat Code : ");
							appendReport(format_code.toString());
							format_code = new StringBuilder();
						}
						if(!card_number.toString().equals("")){
							appendReport("\nCard Number : ");
							appendReport(card_number.toString());
							card_number = new StringBuilder();
						}
						if(!holder.toString().equals("")){
							appendReport("\nCard Holder's Name : ");
							appendReport(holder.toString());
							holder = new StringBuilder();
						}
						if(!month.toString().equals("")){
							appendReport("\nValid Upto (MMYY) : ");
							appendReport(month.toString());
							month = new StringBuilder();
						}
						if(!year.toString().equals("")){
							appendReport(" / ");
							appendReport(year.toString());
							year = new StringBuilder();
						}
						if(!service_code.toString().equals("")){
							appendReport("\nService Code : ");
							appendReport(service_code.toString());
							service_code = new StringBuilder();
						}
						if(!disc_data.toString().equals("")){
							appendReport("\nDiscretionary Data : ");
							appendReport(disc_data.toString());
							disc_data = new StringBuilder();
						}
						break;
					case 0x02:
						appendReport("\n\nTrack 2 Data : ");
						if(!card_number.toString().equals("")){
							appendReport("\nCard Number : ");
							appendReport(card_number.toString());
							card_number = new StringBuilder();
						}
						if(!month.toString().equals("")){
							appendReport("\nValid Upto (MMYY) : ");
							appendReport(month.toString());
							month = new StringBuilder();
						}
						if(!year.toString().equals("")){
							appendReport(" / ");
							appendReport(year.toString());
							year = new StringBuilder();
						}
						if(!service_code.toString().equals("")){
							appendReport("\nService Code : ");
							appendReport(service_code.toString());
							service_code = new StringBuilder();
						}
						if(!disc_data.toString().equals("")){
							appendReport("\nDiscretionary Data : ");
							appendReport(disc_data.toString());
							disc_data = new StringBuilder();
						}
						break;
					case 0x03:
						appendReport("\n\nTrack 3 Data : ");
						if(!card_number.toString().equals("")){
							appendReport("\nCard Number : ");
							appendReport(card_number.toString());
							card_number = new StringBuilder();
						}
						if(!disc_data.toString().equals("")){
							appendReport("\nDiscretionary Data : ");
							appendReport(disc_data.toString());
							disc_data = new StringBuilder();
						}
						break;
					default:
						break;
					}
					// The next track starts at the card number field, skipping the format code
					// step, because state is reset to 1 rather than 0.
					state = 0x01;
					pointer = 0;
				}
				else if(packet[i]==0x5E || packet[i]==0x3D){
					// field separators move to the next field of the current track
					switch(track){
					case 0x01:
						if(packet[i]==0x5E){
							state++;
							pointer = 0;
						}
						break;
					case 0x02:
						if(packet[i]==0x3D){
							state = 0x03;
							pointer = 0;
						}
						break;
					// Track 3 jumps straight to pointer 7, so everything after its separator lands
					// in discretionary data.
					case 0x03:
						if(packet[i]==0x3D){
							state = 0x03;
							pointer = 7;
						}
						break;
					default:
						break;
					}
				}
			}
			else if(packet[i] == 0x01)
				track = 0x01;
			else if(packet[i] == 0x02)
				track=0x02;
			else if (packet[i] == 0x03){
				track=0x03;
			}
		}
	}

	private void appendReport(String msg){
		report +=msg;
	}
	/**
	 * Every card command is framed as 0x1B, 0x2E, cardId and then a length byte, with 0x2E
	 * matching the reply identifier that handleResponse routes into the card state machine.
	 */
	private void sendSelectMf(int cardId) {
		byte[] cmd = new byte[] { 0x1B, 0x2E, (byte) cardId, 0x07, 0, 0, (byte) 0xA4, 0, 0, 0x02, 0x3F, 0x00 };
		transport.write(cmd, 0);
	}

	private void sendSelectEf(int cardId, int fileId) {
		byte[] cmd = new byte[] { 0x1B, 0x2E, (byte) cardId, 0x07, 0, 0, (byte) 0xA4, 0, 0, 0x02, 0x30, (byte) fileId };
		transport.write(cmd, 0);
	}

	/**
	 * This uses the cardId field rather than a parameter, and it sets cardState itself, so calling
	 * it directly still routes the reply to the Card_Read step.
	 */
	private void sendReadBinary() {
		byte[] cmd = new byte[] { 0x1B, 0x2E, (byte) cardId, 0x05, 0, 0, (byte) 0xB0, 0, 0, (byte) fileSize };
		transport.write(cmd, 0);
		cardState = CardState.Card_Read;

	}

	/**
	 * The two-byte frame 0x1B, 0x63 is written with no card framing.
	 */
	public void cancel() {
		final byte[] cancel = new byte[] { 0x1B, 0x63 };
		transport.write(cancel, 0);
	}

	private void sendCreateMf(int cardId) {
		byte[] createMf = new byte[] { 0x1B, 0x2E, (byte) cardId, 0x15, 0, 0, (byte) 0xE0, 0, 0, 0x10, 0x62, 0x0E, (byte) 0x82, 0x01, 0x38, (byte) 0x83, 0x02, 0x3F, 0x00, (byte) 0x84,
				0x05, 0x4D, 0x45, 0x54, 0x53, 0x4C };
		transport.write(createMf, 0);
	}

	private void sendCreateEf(int cardId, int fileSize, int fileId) {
		byte[] createEf = new byte[] { 0x1B, 0x2E, (byte) 0x01, 0x13, 0, 0, (byte) 0xE0, 0, 0, 0x0E, 0x62, 0x0C, (byte) 0x80, 0x02, 0, (byte) fileSize, (byte) 0x82, 0x02, 0x01, 0x01,
				(byte) 0x83, 0x02, 0x30, (byte) fileId };
		transport.write(createEf, 0);
	}

	/**
	 * The frame is the 11-byte header followed by data. For example, 4 data bytes give a 15-byte
	 * packet with bytes 3 and 4 equal to 10 and 0, byte 9 equal to 5, and byte 10 equal to 4.
	 */
	private void sendWriteBinary(int cardId, byte[] data) {
		byte[] packet = new byte[data.length + 11];
		// Written little-endian into bytes 3 and 4; bytes 9 and 10 are single bytes, so data
		// longer than 254 bytes is truncated there by the cast.
		int length = data.length + 6;

		packet[0] = 0x1B;
		packet[1] = 0x2E;
		packet[2] = (byte) cardId;
		packet[3] = (byte) length;
		packet[4] = (byte) (length >> 8);
		packet[5] = 0;
		packet[6] = (byte) 0xD6;
		packet[7] = 0;
		packet[8] = 0;
		packet[9] = (byte) (data.length + 1);
		packet[10] = (byte) data.length;
		System.arraycopy(data, 0, packet, 11, data.length);
		transport.write(packet, 0);
		cardState = CardState.Card_Write;
	}

	/**
	 * The template format byte set here is both sent to the device and kept, so that
	 * handleResponse can recognise replies whose identifier equals it; it must therefore run
	 * before the scan whose payload is expected. Only the low two bytes of enroll_settings are
	 * sent, low byte first, and quality and timeout are truncated to one byte.
	 */
	public void sendScanSettings(TemplateFormat purpose, long enroll_settings,
			int quality, int timeout) {
		byte b1 = (byte)(enroll_settings & 0xFF);
		byte b2 = (byte)((enroll_settings & 0xFF00) >> 8);
		// This default equals the PK_MAT_NORM value and covers any purpose with no case below.
		this.templateFormat = 0x35;
		switch (purpose){
		case ANSI_378:
			this.templateFormat = 0x41;
			break;
		case DIN_V66400_ORDERED:
			this.templateFormat = 0x7e;
			break;
		case DIN_V66400_UNORDERED:
			this.templateFormat = 0x7d;
			break;
		case ISO_FMC_CS:
			this.templateFormat = 0x6c;
			break;
		case ISO_FMC_CS_AA:
			this.templateFormat = 0x7f;
			break;
		case ISO_FMC_NS:
			this.templateFormat = 0x6d;
			break;
		case ISO_FMR:
			this.templateFormat = 0x6e;
			break;
		case MINEX_A:
			this.templateFormat = 0x6f;
			break;
		case PK_COMP:
			this.templateFormat = 0x02;
			break;
		case PK_COMP_NORM:
			this.templateFormat = 0x37;
			break;
		case PK_MAT:
			this.templateFormat = 0x03;
			break;
		case PK_MAT_NORM:
			this.templateFormat = 0x35;
			break;
		default:
			break;
		}
		byte[] cmd = new byte[]{0x1B, 0x73, templateFormat, b1, b2, (byte)quality, (byte)timeout};
		transport.write(cmd, 0);
	}
	/**
	 * Differs from startWsqScan only in the third byte, 0x00 instead of 0x01.
	 */
	public void startNormalScan() {
		byte[] cmd = new byte[]{0x1B, 0x77,0x00};
		Log.i("WSQTAG", "Normal Scan Command Sent");
		transport.write(cmd, 1);
	}
	public void startWsqScan(){
		byte[] cmd = new byte[] { 0x1B, 0x77, 0x01 };
		Log.i("WSQTAG", "WSQ Command Sent");
		transport.write(cmd, 1);
	}
	public void startCapture() {
		byte[] cmd = new byte[] { 0x1B, 0x76 };
		transport.write(cmd, 3);
	}

	/**
	 * Maps the raw value so that lower readings give more bars, then clamps the result to 1..5.
	 * For example, 0 gives 255/51 = 5, 100 gives 155/51 = 3 with integer division, and 255 gives
	 * 0, which is raised to 1.
	 */
	public int toSignalBars(int raw_signal_value) {
		int bars = (255 - raw_signal_value) / 51;
		if (bars < 1)
			bars = 1;
		if (bars > 5)
			bars = 5;
		return bars;
	}

	/**
	 * The bytes are written unchanged, without the 0x1B prefix or any card framing.
	 */
	public void sendRaw(byte[] raw) {
		transport.write(raw, 0);
	}

	/**
	 * The listener is stored before the transport starts, so callbacks arriving during connection
	 * find it set; each call builds a new DeviceConnection and replaces the previous transport
	 * field.
	 */
	public void connect(BluetoothDevice device, ScannerListener clientListener) {
		this.listener = clientListener;
		connectionState = 0;
		transport = new DeviceConnection(new DeviceListener(), true, device);
		transport.startConnecting();
	}

	public void disconnect() {
		transport.close();
	}

	/**
	 * Adapts transport callbacks: connection events update connectionState and are forwarded,
	 * progress is ignored, and each Response is unpacked into status, identifier and options for
	 * handleResponse.
	 */
	private class DeviceListener implements ResponseListener {

		@Override
		public void onConnected() {
			connectionState = 3;
			listener.onConnected();
		}

		@Override
		public void onDisconnected() {
			connectionState = 0;
			listener.onDisconnected();
		}

		@Override
		public void onError(int errorCode, String message) {
			listener.onConnectionError(errorCode, message);
		}

		@Override
		public void onProgress(int progress) {
		}

		@Override
		public void onResponse(Response response) {

			handleResponse(response.status, response.identifier, response.options);
		}

	}

	/**
	 * crcLowTable and crcHighTable are indexed by a value in 0..255 in computeCrc, so each holds
	 * 256 entries.
	 */
	private final int[] crcLowTable = { 0x00, 0x21, 0x42, 0x63, 0x84, 0xA5, 0xC6, 0xE7, 0x08, 0x29, 0x4A, 0x6B, 0x8C, 0xAD, 0xCE, 0xEF, 0x31, 0x10, 0x73, 0x52, 0xB5, 0x94, 0xF7, 0xD6, 0x39, 0x18, 0x7B, 0x5A, 0xBD, 0x9C, 0xFF, 0xDE, 0x62, 0x43, 0x20, 0x01, 0xE6, 0xC7, 0xA4, 0x85, 0x6A, 0x4B, 0x28, 0x09, 0xEE, 0xCF, 0xAC, 0x8D, 0x53,
			0x72, 0x11, 0x30, 0xD7, 0xF6, 0x95, 0xB4, 0x5B, 0x7A, 0x19, 0x38, 0xDF, 0xFE, 0x9D, 0xBC, 0xC4, 0xE5, 0x86, 0xA7, 0x40, 0x61, 0x02, 0x23, 0xCC, 0xED, 0x8E, 0xAF, 0x48, 0x69, 0x0A, 0x2B, 0xF5, 0xD4, 0xB7, 0x96, 0x71, 0x50, 0x33, 0x12, 0xFD, 0xDC, 0xBF, 0x9E, 0x79, 0x58, 0x3B, 0x1A, 0xA6, 0x87, 0xE4, 0xC5, 0x22, 0x03, 0x60, 0x41, 0xAE, 0x8F, 0xEC, 0xCD,
			0x2A, 0x0B, 0x68, 0x49, 0x97, 0xB6, 0xD5, 0xF4, 0x13, 0x32, 0x51, 0x70, 0x9F, 0xBE, 0xDD, 0xFC, 0x1B, 0x3A, 0x59, 0x78, 0x88, 0xA9, 0xCA, 0xEB, 0x0C, 0x2D, 0x4E, 0x6F, 0x80, 0xA1, 0xC2, 0xE3, 0x04, 0x25, 0x46, 0x67, 0xB9, 0x98, 0xFB, 0xDA, 0x3D, 0x1C, 0x7F, 0x5E, 0xB1, 0x90, 0xF3, 0xD2, 0x35, 0x14, 0x77, 0x56, 0xEA, 0xCB, 0xA8, 0x89, 0x6E,
			0x4F, 0x2C, 0x0D, 0xE2, 0xC3, 0xA0, 0x81, 0x66, 0x47, 0x24, 0x05, 0xDB, 0xFA, 0x99, 0xB8, 0x5F, 0x7E, 0x1D, 0x3C, 0xD3, 0xF2, 0x91, 0xB0, 0x57, 0x76, 0x15, 0x34, 0x4C, 0x6D, 0x0E, 0x2F, 0xC8, 0xE9, 0x8A, 0xAB, 0x44, 0x65, 0x06, 0x27, 0xC0, 0xE1, 0x82, 0xA3, 0x7D, 0x5C, 0x3F, 0x1E, 0xF9, 0xD8, 0xBB, 0x9A, 0x75, 0x54, 0x37, 0x16, 0xF1, 0xD0, 0xB3, 0x92,
			0x2E, 0x0F, 0x6C, 0x4D, 0xAA, 0x8B, 0xE8, 0xC9, 0x26, 0x07, 0x64, 0x45, 0xA2, 0x83, 0xE0, 0xC1, 0x1F, 0x3E, 0x5D, 0x7C, 0x9B, 0xBA, 0xD9, 0xF8, 0x17, 0x36, 0x55, 0x74, 0x93, 0xB2, 0xD1, 0xF0 };
	private final int[] crcHighTable = { 0x00, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, 0x81, 0x91, 0xA1, 0xB1, 0xC1, 0xD1, 0xE1, 0xF1, 0x12, 0x02, 0x32, 0x22, 0x52, 0x42, 0x72, 0x62, 0x93, 0x83, 0xB3, 0xA3, 0xD3, 0xC3, 0xF3, 0xE3, 0x24,
			0x34, 0x04, 0x14, 0x64, 0x74, 0x44, 0x54, 0xA5, 0xB5, 0x85, 0x95, 0xE5, 0xF5, 0xC5, 0xD5, 0x36, 0x26, 0x16, 0x06, 0x76, 0x66, 0x56, 0x46, 0xB7, 0xA7, 0x97, 0x87, 0xF7, 0xE7, 0xD7, 0xC7, 0x48, 0x58,
			0x68, 0x78, 0x08, 0x18, 0x28, 0x38, 0xC9, 0xD9, 0xE9, 0xF9, 0x89, 0x99, 0xA9, 0xB9, 0x5A, 0x4A, 0x7A, 0x6A, 0x1A, 0x0A, 0x3A, 0x2A, 0xDB, 0xCB, 0xFB, 0xEB, 0x9B, 0x8B, 0xBB, 0xAB, 0x6C, 0x7C,
			0x4C, 0x5C, 0x2C, 0x3C, 0x0C, 0x1C, 0xED, 0xFD, 0xCD, 0xDD, 0xAD, 0xBD, 0x8D, 0x9D, 0x7E, 0x6E, 0x5E, 0x4E, 0x3E, 0x2E, 0x1E, 0x0E, 0xFF, 0xEF, 0xDF, 0xCF, 0xBF, 0xAF, 0x9F, 0x8F, 0x91, 0x81,
			0xB1, 0xA1, 0xD1, 0xC1, 0xF1, 0xE1, 0x10, 0x00, 0x30, 0x20, 0x50, 0x40, 0x70, 0x60, 0x83, 0x93, 0xA3, 0xB3, 0xC3, 0xD3, 0xE3, 0xF3, 0x02, 0x12, 0x22, 0x32, 0x42, 0x52, 0x62, 0x72, 0xB5, 0xA5, 0x95, 0x85, 0xF5, 0xE5, 0xD5, 0xC5, 0x34, 0x24, 0x14, 0x04, 0x74, 0x64, 0x54, 0x44, 0xA7, 0xB7, 0x87, 0x97,
			0xE7, 0xF7, 0xC7, 0xD7, 0x26, 0x36, 0x06, 0x16, 0x66, 0x76, 0x46, 0x56, 0xD9, 0xC9, 0xF9, 0xE9, 0x99, 0x89, 0xB9, 0xA9, 0x58, 0x48, 0x78, 0x68, 0x18, 0x08, 0x38, 0x28, 0xCB, 0xDB, 0xEB, 0xFB,
			0x8B, 0x9B, 0xAB, 0xBB, 0x4A, 0x5A, 0x6A, 0x7A, 0x0A, 0x1A, 0x2A, 0x3A, 0xFD, 0xED, 0xDD, 0xCD, 0xBD, 0xAD, 0x9D, 0x8D, 0x7C, 0x6C, 0x5C, 0x4C, 0x3C, 0x2C, 0x1C, 0x0C, 0xEF, 0xFF,
			0xCF, 0xDF, 0xAF, 0xBF, 0x8F, 0x9F, 0x6E, 0x7E, 0x4E, 0x5E, 0x2E, 0x3E, 0x0E, 0x1E };

	// table-driven CRC-16 over the first length bytes, low byte first
	private byte[] computeCrc(byte[] data, int length) {

		// Both halves start at 0; with length 0 or less, the loop does not run and the result is
		// {0, 0}.
		int crcHigh = 0, crcLow = 0, index;
		for (int i = 0; i < length; i++) {
			// Each byte is folded into the current high half, and the result, always 0..255,
			// indexes both tables for the next pair of halves.
			index = crcHigh ^ (data[i] & 0xFF);
			crcHigh = crcLow ^ crcHighTable[index];
			crcLow = crcLowTable[index];
		}
		return new byte[] { (byte) crcLow, (byte) crcHigh };
	}
}
