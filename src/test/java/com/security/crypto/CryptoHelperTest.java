/*
 * Checks CryptoHelper.crypt. Sealing with (2, 1) and opening with (2, 0) must return the payload,
 * including non-ASCII characters and an ampersand. Sealing the same payload twice must give
 * different output, and opening with 1 as the first argument must throw.
 */
package com.security.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CryptoHelperTest {

    @Test
    public void cryptRoundTripsWithItsKeyOnly() throws Exception {
        String payload = "<zz><a>02:00:00:00:00:00</a><b>Ünïcode & more</b></zz>";
        String sealed = CryptoHelper.crypt(payload, 2, 1);
        assertEquals(payload, CryptoHelper.crypt(sealed, 2, 0));
        // Two seals of the same text must differ, so the output does not depend on the input
        // alone.
        assertNotEquals(sealed, CryptoHelper.crypt(payload, 2, 1));
        assertThrows(Exception.class, () -> CryptoHelper.crypt(sealed, 1, 0));
    }
}
