package com.telvinex.AmazonPlayReady;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

// Base64 PlayReady objects around a header record, as a stream's manifest carries them
final class TestHeaders {
    static String wrm(String kid, String keylen, String laUrl) {
        return "<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\">"
                + "<DATA><PROTECTINFO><KEYLEN>" + keylen + "</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO>"
                + "<KID>" + kid + "</KID><LA_URL>" + laUrl + "</LA_URL></DATA></WRMHEADER>";
    }

    static String header(String kid) {
        return playReadyObject(wrm(kid, "16", "http://127.0.0.1:1/from-header"));
    }

    static String playReadyObject(String record) {
        byte[] xml = record.getBytes(StandardCharsets.UTF_16LE);
        byte[] data = new byte[10 + xml.length];
        int total = data.length;
        for (int i = 0; i < 4; i++)
            data[i] = (byte) (total >> (8 * i));
        data[4] = 1;                     // one record
        data[6] = 1;                     // rights management header
        data[8] = (byte) xml.length;
        data[9] = (byte) (xml.length >> 8);
        System.arraycopy(xml, 0, data, 10, xml.length);
        return Base64.getEncoder().encodeToString(data);
    }
}
