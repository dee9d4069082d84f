package com.telvinex.AmazonPlayReady;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AmznUtilsTest {
    @Test
    public void byteToIntReadsBothByteOrders() {
        byte[] buf = {0x7f, 0x01, 0x02, 0x03, (byte) 0x84};
        assertEquals(0x01020384, AmznUtils.byteToInt32(buf, 1, true));
        assertEquals(0x84030201, AmznUtils.byteToInt32(buf, 1, false));
        assertEquals(0x0102, AmznUtils.byteToInt16(buf, 1, true));
        assertEquals(0x0201, AmznUtils.byteToInt16(buf, 1, false));
    }
}
