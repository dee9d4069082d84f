package com.telvinex.AmazonPlayReady;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmznPlayReadyProtectionHeaderTest {
    @Test
    public void readsTheHeaderFields() {
        AmznPlayReadyProtectionHeader header = new AmznPlayReadyProtectionHeader(
                TestHeaders.playReadyObject(TestHeaders.wrm("AAECAwQFBgcICQoLDA0ODw==", "16", "http://127.0.0.1:8/la")));
        assertTrue(header.isRead());
        assertEquals(16, header.getKEYLEN());
        assertEquals("AAECAwQFBgcICQoLDA0ODw==", header.getKID());
        assertEquals("http://127.0.0.1:8/la", header.getLA_URL());
    }

    @Test
    public void rejectsANonNumericKeylenOrAnotherRoot() {
        assertFalse(new AmznPlayReadyProtectionHeader(
                TestHeaders.playReadyObject(TestHeaders.wrm("kid", "sixteen", "http://127.0.0.1:8/la"))).isRead());

        AmznPlayReadyProtectionHeader other = new AmznPlayReadyProtectionHeader(
                TestHeaders.playReadyObject("<HEADER><KID>kid</KID></HEADER>"));
        assertFalse(other.isRead());
        assertNull(other.getKID());
    }
}
