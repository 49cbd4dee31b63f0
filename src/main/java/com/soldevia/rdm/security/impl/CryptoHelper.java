package com.soldevia.rdm.security.impl;

import rdm.client.lib.core.exception.CommandException;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * SHA-256 with RSA signatures: the device signs with its key, the server's signatures are checked
 * with the server public key.
 */
public class CryptoHelper {

  private static final String ALGORITHM = "SHA256withRSA";

  public byte[] sign(PrivateKey privateKey, String data) throws CommandException {
    try {
      Signature signature = Signature.getInstance(ALGORITHM);
      signature.initSign(privateKey);
      signature.update(data.getBytes(StandardCharsets.UTF_8));
      return signature.sign();
    } catch (GeneralSecurityException e) {
      throw new CommandException("Unable to sign data.", e);
    }
  }

  /**
   * Checks base64Sign over data with the server public key (Base64 X.509) that the settings of
   * serverUrl or the configuration of the environment hold under "device.public.key".
   */
  public boolean verifySignature(String serverUrl, String data, String base64Sign, Environment environment)
    throws CommandException {
    String cacheKey = "device.public.key." + environment;
    String serverKey = RdmUtils.getServerConfigValue(serverUrl, cacheKey, "device.public.key", environment);
    if (RdmUtils.length(serverKey) == 0) {
      throw new CommandException("No server public key for " + environment);
    }
    try {
      PublicKey publicKey = KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(Base64.decode(serverKey)));
      Signature signature = Signature.getInstance(ALGORITHM);
      signature.initVerify(publicKey);
      signature.update(data.getBytes(StandardCharsets.UTF_8));
      return signature.verify(Base64.decode(base64Sign));
    } catch (GeneralSecurityException | DecoderException e) {
      throw new CommandException("Unable to verify the server signature.", e);
    }
  }
}
