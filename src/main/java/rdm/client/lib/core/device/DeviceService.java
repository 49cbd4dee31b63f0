/*
 * Stores each device's data as a Properties file named after its serial number, in an rdm-devices
 * folder under the caller's app directory. The singleton holds no state; every method rebuilds the
 * path, so the file is the only shared state. CommandDecryptor reads the device code and key
 * through loadDeviceData.
 */
package rdm.client.lib.core.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import rdm.client.lib.core.exception.CommandException;

/**
 * Keeps what registration gave each device (device code, signed device certificate, device key,
 * UIDAI key and the like) as one properties file per serial number under the app directory.
 */
public class DeviceService {

  private static final String DEVICE_DIR = "rdm-devices";
  private static final String SUFFIX = ".properties";
  private static final DeviceService instance = new DeviceService();

  public static DeviceService getInstance() {
    return instance;
  }

  private File deviceFile(String appDirPath, String serialNo) {
    // For example, appDirPath /data/app and serial ABC123 give
    // /data/app/rdm-devices/ABC123.properties. The serial is used as given, with no escaping.
    return new File(new File(appDirPath, DEVICE_DIR), serialNo + SUFFIX);
  }

  /**
   * Throws when the device has nothing stored, which means it is not registered.
   */
  public Properties loadDeviceData(String appDirPath, String serialNo) throws CommandException {
    File file = deviceFile(appDirPath, serialNo);
    if (!file.isFile()) {
      throw new CommandException("Device is not registered: " + serialNo);
    }
    Properties data = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      data.load(in);
    } catch (IOException e) {
      throw new CommandException("Unable to read device data of " + serialNo, e);
    }
    return data;
  }

  public void saveDeviceData(String appDirPath, String serialNo, Properties data) throws CommandException {
    File file = deviceFile(appDirPath, serialNo);
    // Creates rdm-devices on the first save. The result of mkdirs is not checked, so a folder that
    // cannot be made only shows up as the write's IOException.
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      // Writes only the keys in data and replaces the whole file, so a caller that changes one key
      // must save the full set it loaded.
      data.store(out, null);
    } catch (IOException e) {
      throw new CommandException("Unable to store device data of " + serialNo, e);
    }
  }

  public List<String> getSerialNumbers(String appDirPath) {
    List<String> serials = new ArrayList<>();
    String[] names = new File(appDirPath, DEVICE_DIR).list();
    // list returns null when the folder does not exist yet, so having no saved devices gives an
    // empty list.
    if (names != null) {
      for (String name : names) {
        if (name.endsWith(SUFFIX)) {
          // For example, ABC123.properties gives ABC123. Files without the suffix are skipped.
          serials.add(name.substring(0, name.length() - SUFFIX.length()));
        }
      }
    }
    return serials;
  }

  public void removeSerialNumber(String appDirPath, String serialNo) throws CommandException {
    File file = deviceFile(appDirPath, serialNo);
    // A device with no file is not an error; only a failed delete of an existing file throws.
    if (file.isFile() && !file.delete()) {
      throw new CommandException("Unable to remove device " + serialNo);
    }
  }
}
