/*
 * Reads one reply from an input stream on its own thread and reports it through one
 * android.os.Message, sent at most once. run reads a 4-byte header, then sometimes a 4-byte
 * extended length, then the payload. After each payload read it rebuilds frame and hexText and
 * then calls scanForMarker, which reads those fields, so they must be set first. A nonzero status
 * produces an error Response, read failures and end of stream set what to 101, and success
 * produces a Response with status, identifier and payload.
 */
package app.reader.comm;

import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import app.reader.FingerprintScanner;

public class ReaderThread extends Thread {

	private final Message message;

	private final InputStream input;

	/**
	 * Set by cancel and checked by all three read loops; after a cancel, run returns without
	 * building a Response.
	 */
	private boolean cancelled = false;

	int headerSize = 0;
	int totalRead = 0;
	/**
	 * The header plus the payload bytes received so far; bytes not yet read are still zero.
	 */
	byte frame[];

	File dataFile = new File(Environment.getExternalStorageDirectory()
			+ File.separator + "AakashWSQ" + File.separator+ "hexfulldata.txt");
	final File dataDir = new File(Environment.getExternalStorageDirectory()+ File.separator + "AakashWSQ");
	boolean found = false;  
	String hexText;
	int matchIndex;
	
	public ReaderThread(InputStream input, Message message) {
		this.input = input;
		this.message = message;
	}
	
	/**
	 * Produces lowercase two-digit hex for each byte, so {0x0A, -1} gives "0aff"; this is the form
	 * stored in FingerprintScanner.
	 */
	public static String formatHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for(byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
	
	/**
	 * Produces the uppercase hex form; masking with 0xFF turns -1 into 255, which keeps the table
	 * index in range and maps it to "FF".
	 */
	public static String toHexString ( byte[] bytes ) {
		char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) 
	    {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String( hexChars );
	}
	
	/**
	 * Reads a little-endian int whose most significant byte is at pos, so pos must be at least 3.
	 * For example, {0x10, 0x00, 0x01, 0x00} with pos 3 gives 0x00010010 = 65552.
	 */
	public int readIntAt(byte[] data, int pos) {
	    int result = 0;
	    for (int i=0; i<4; i++) 
	    {
	        result = result + ((data[pos-i] & 0xFF) << (8 * (3 - i)));
	    }
	    return result;
	}
	
	protected void cancel() {
		cancelled = true;
	}
	
	/**
	 * Finds FF FF FF FF 6E in hexText and reads the next two bytes as a little-endian length L. It
	 * reports a match only when the byte right after L payload bytes is 0x3D. Offsets count hex
	 * characters: the length is at +10..+13 and the payload starts at +14.
	 */
	public boolean scanForMarker()
	{
       
        // toHexString emits uppercase, so the search runs on a lowercased copy; the offsets still
        // index the original hexText.
        matchIndex = hexText.toLowerCase(Locale.ENGLISH).indexOf("ffffffff6e");
         
         String datalen1s,datalen2s,datalen3s,datalen4s,datalenfs;
         int totaldatalens = 0;

         
         if(matchIndex != -1 && matchIndex+13 < hexText.length())
         {
        	 // the two length bytes after the marker are stored low byte first
        	 datalen1s = Character.toString(hexText.charAt(matchIndex+10));
        	 datalen2s = Character.toString(hexText.charAt(matchIndex+11));
        	 datalen3s = Character.toString(hexText.charAt(matchIndex+12));
        	 datalen4s = Character.toString(hexText.charAt(matchIndex+13));
        	 
        	 // For example, "1000" after the marker becomes "0010", which is 16 bytes or 32 hex
        	 // characters after doubling.
        	 datalenfs = datalen3s+datalen4s+datalen1s+datalen2s;
        	 totaldatalens = Integer.parseInt(datalenfs.trim(), 16);
        	
        	 totaldatalens = totaldatalens*2;
        	 
        		 
        		
	        	 // matchIndex+8+2L+6 is matchIndex+14+2L, the first character after the payload;
	        	 // for L = 16 that is matchIndex+46. The uppercase original is compared, so "3D"
	        	 // can match.
	        	 if(matchIndex+8+totaldatalens+7 < hexText.length() && (Character.toString(hexText.charAt(matchIndex+8+totaldatalens+6)) 
	        			 +Character.toString(hexText.charAt(matchIndex+8+totaldatalens+7))
	        			).contains("3D"))
		         {
	        		// Nothing in this class sets found back to false, so after one match every
	        		// later call returns true.
	        		found= true;
		         }
        		 
        		  
         }
        
         return found;
        
	}
	
	

	@Override
	public void run() {
		int count;

		// Holds the status, the identifier and a two-byte length stored low byte first.
		byte[] buffer = new byte[4];
		int pos = 0;
		while (!cancelled && pos < 4) {
			try {
				count = input.read(buffer, pos, buffer.length - pos);


				// buffer starts zeroed, so a read that has not yet filled byte 0 does not trigger
				// this check. A nonzero status sends an error Response with a one-byte zero
				// payload.
				if (buffer[0] != 0) {
					Response error = Response.create(buffer[0], (byte) 0,
							new byte[1]);
					try {
						message.obj = error;
						message.sendToTarget();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// An exception whose message contains "Try again" is retried without advancing
				// pos. Any other exception sets what to 101 and ends the thread.
				if (ex.getMessage() != null && ex.getMessage().contains("Try again"))
					continue;

				try {
					message.what = 101;
					message.sendToTarget();
				} catch (Exception ioex) {
				}
				return;
			}
			if (count == -1) {
				// the stream has ended, so the reply can never be completed
				message.what = 101;
				message.sendToTarget();
				return;
			}
			pos += count;
		}

		// For example, {0x00, 0x41, 0x10, 0x00} gives length 16 and identifier 0x41, which the
		// switch raises to 18.
		int dataLength = ((buffer[3] & 0xff) << 8) + (buffer[2] & 0xff);
		int identifier = buffer[1] & 0xff;
		// responses with these identifiers carry two extra bytes
		if (identifier == 0x6D) {
			dataLength += 2;
		} else {
			switch (identifier) {
			case 0x00:
			case 0x02:
			case 0x03:
			case 0x10:
			case 0x15:
			case 0x18:
			case 0x35:
			case 0x37:
			case 0x41:
				dataLength += 2;
				break;
			case 0x6C:
			case 0x6E:
			case 0x6F:
			case 0x6D:
				dataLength += 2;
				break;

			case 0x7d:
			case 0x7e:
			case 0x7f:
				dataLength += 2;
				break;

			case 0xf3:
				dataLength += 2;
				break;
			}
		}

		// a length of 0xffff means a 4-byte little-endian length follows
		if (buffer[2] == (byte) 0xff && buffer[3] == (byte) 0xff) {
			byte[] lengthBytes = new byte[4];
			pos = 0;
			while (!cancelled && pos < 4) {
				try {
					count = input.read(lengthBytes, pos, lengthBytes.length - pos);
				} catch (Exception ex) {
					ex.printStackTrace();
					if (ex.getMessage() != null && ex.getMessage().contains("Try again")) {
						count = 0;
					} else {
						try {
							message.what = 101;
							message.sendToTarget();
						} catch (Exception ioex) {
						}
						return;
					}
				}
				if (count == -1) {
					// the stream has ended, so the reply can never be completed
					message.what = 101;
					message.sendToTarget();
					return;
				}
				pos += count;
				if (count == 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
			}
			// The extended length replaces the value computed above, so the two added bytes from
			// the switch do not apply in this case.
			dataLength = readIntAt(lengthBytes, 3);
		}

		// When the length is zero or less, nothing is read and no message is sent.
		if (dataLength > 0) {
			byte[] data = new byte[dataLength];
			pos = 0;

			while (!cancelled && pos < dataLength) {
				try {
					count = input.read(data, pos, data.length - pos);
					// This runs after every read, including partial ones, so the marker scan also
					// sees payloads whose tail is still zero.
					frame= new byte[data.length + 4];
			        System.arraycopy(data, 0, frame, 4, data.length);
			        System.arraycopy(buffer, 0, frame, 0, 4);
			        hexText = toHexString(frame);
			        
			        
			        
			        if(scanForMarker())
			        {
			        	// On a match it creates the storage folder if it is missing, then stores
			        	// the flag and a lowercase hex copy of the frame in FingerprintScanner's
			        	// static fields.
			        	if (!dataDir.exists())
			        						dataDir.mkdir();

			        	FingerprintScanner.markerFound = 1;
			        	FingerprintScanner.markedFrame = formatHex(frame);
			        }
			        
		        
				} catch (Exception ex) {
					ex.printStackTrace();
					if (ex.getMessage() != null && ex.getMessage().contains("Try again")) {
						count = 0;
					} else {
						try {
							message.what = 101;
							message.sendToTarget();
						} catch (Exception ioex) {
							ioex.printStackTrace();
						}
						return;
					}
				}

				if (count == -1) {
					// the stream has ended, so the reply can never be completed
					message.what = 101;
					message.sendToTarget();
					return;
				}
				pos += count;

				// Empty reads, such as those after a "Try again" exception, pause 10 ms before the
				// next attempt.
				if (count == 0) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
			}

			// Returning here means a partly read payload is never delivered.
			if (cancelled)
				return;
			Response response = Response.create(buffer[0], buffer[1], data);
			try {
				message.obj = response;
				message.sendToTarget();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		System.out.println("Out of Thread");

		
	}
}
