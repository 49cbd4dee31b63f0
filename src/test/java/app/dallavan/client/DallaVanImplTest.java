/*
 * Checks DallaVanImpl's SHA-256 on the standard "abc" vector. The Base64 variant must encode the
 * same 32 digest bytes.
 */
package app.dallavan.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class DallaVanImplTest {

    @Test
    public void sha256AndItsBase64Form() {
        DallaVanImpl engine = new DallaVanImpl();
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);

        // The SHA-256 test vector of "abc" (FIPS 180-2).
        assertArrayEquals(Hex.decode("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
                engine.sha256(abc));
        // This is the same digest, encoded as standard padded Base64.
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", engine.sha256Base64(abc));
    }
}
