// Stand-in for the device's PlayReady DRM agent behind android.drm.DrmManagerClient: a Robolectric shadow of the
// client's native methods (registered with shadows= in robolectric.properties). A device that holds no keys: it
// starts and stops the stack, makes licence challenges from PlayReady headers, and never installs a licence.
package stubs;

import android.content.ContentValues;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DrmManagerClient.class)
public class ShadowDrmManagerClient {
    private static final AtomicInteger sClientIds = new AtomicInteger();
    private static final AtomicInteger sSessionIds = new AtomicInteger();
    // the agent's error for a header it can't read, in bytes 4 to 7 of a 10-byte reply
    private static final byte[] ERROR_INVALID_HEADER = {0, 0, 0, 0, 0x7F, 0x04, 0x00, 0x01, 0, 0};

    @Implementation
    protected int _initialize() {
        return sClientIds.incrementAndGet();
    }

    @Implementation
    protected DrmInfo _acquireDrmInfo(int uniqueId, DrmInfoRequest request) {
        String header = (String) request.get("Header");
        byte[] reply;
        if ("EnterPersistentTZMode".equals(header)) {
            int session = sSessionIds.getAndIncrement() % 9999 + 1;
            reply = String.format("0000%04d", session).getBytes(StandardCharsets.US_ASCII);
        } else if ("LeavePersistentTZMode".equals(header)) {
            reply = new byte[10];
        } else {
            String record = headerRecord(header);
            reply = record == null ? ERROR_INVALID_HEADER.clone() : challenge(record).getBytes(StandardCharsets.UTF_8);
        }
        return new DrmInfo(request.getInfoType(), reply, request.getMimeType());
    }

    @Implementation
    protected DrmInfoStatus _processDrmInfo(int uniqueId, DrmInfo drmInfo) {
        // no licence is ever installed
        return new DrmInfoStatus(DrmInfoStatus.STATUS_ERROR, drmInfo.getInfoType(), null, drmInfo.getMimeType());
    }

    @Implementation
    protected int _checkRightsStatus(int uniqueId, String path, int action) {
        return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
    }

    @Implementation
    protected int _removeRights(int uniqueId, String path) {
        return DrmManagerClient.ERROR_NONE;
    }

    @Implementation
    protected ContentValues _getConstraints(int uniqueId, String path, int action) {
        // no licence, so no constraints
        return new ContentValues();
    }

    // The WRMHEADER text of a base64 PlayReady object whose first record is a rights management header, or null
    private static String headerRecord(String base64) {
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(base64 == null ? "" : base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (data.length < 10 || (data[6] & 0xFF | (data[7] & 0xFF) << 8) != 1)
            return null;
        int length = data[8] & 0xFF | (data[9] & 0xFF) << 8;
        if (10 + length > data.length)
            return null;
        String record = new String(data, 10, length, StandardCharsets.UTF_16LE);
        return record.startsWith("<WRMHEADER") ? record : null;
    }

    private static String challenge(String record) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<AcquireLicense xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\"><challenge><Challenge>"
                + "<LA><ContentHeader>" + record + "</ContentHeader></LA>"
                + "</Challenge></challenge></AcquireLicense></soap:Body></soap:Envelope>";
    }
}
