package rdm.core.service;

import com.soldevia.rdm.security.impl.Environment;
import com.soldevia.rdm.security.models.PidEncryptedData;

import rdm.client.lib.core.exception.CommandException;

/**
 * Encrypts a PID block under the UIDAI key stored for one device.
 */
public interface PidEncryptor {

  PidEncryptedData encrypt(byte[] pid, String ts) throws CommandException;

  PidEncryptedData encryptWithEnvironment(byte[] pid, String ts, Environment environment) throws CommandException;
}
