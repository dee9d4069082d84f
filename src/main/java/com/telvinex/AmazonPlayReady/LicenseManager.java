package com.telvinex.AmazonPlayReady;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

// License acquisition class
public class LicenseManager implements
    DrmManagerClient.OnErrorListener,
    DrmManagerClient.OnEventListener,
    DrmManagerClient.OnInfoListener {
    private static final String TAG = "@@@AmznPRLicMgr";

    private Context             mContext = null;
    private DrmManagerClient    mDrmMgrClient = null;
    /**
     * Zero means the stack is not initialized; initPlayReadyDrmStack returns early on any nonzero
     * value, and uninitPlayReadyDrmStack sets it back to zero.
     */
    private int                 mDrmSessionID = 0;
    /**
     * Written by the listener callbacks and read by the polling loop in processLicenseResponse;
     * volatile makes each write visible to that loop without locking.
     */
    private volatile boolean    mDrmMgrClientErr = false;
    private volatile boolean    mLicenseProcessed = false;

    /**
     * Keys for what is sent: Header carries commands and XML in acquireDrmInfo requests, and
     * Response carries the XML in the DrmInfo given to processDrmInfo.
     */
    private static final String HEADER_KEY = "Header";
    private static final String RESPONSE_KEY = "Response";

    /**
     * Header values that open and close the stack session in initPlayReadyDrmStack and
     * uninitPlayReadyDrmStack.
     */
    private static final String STACK_INIT = "EnterPersistentTZMode";
    private static final String STACK_UNINIT = "LeavePersistentTZMode";

    private static final String EXPIRE_LIC = "AllExpiredLicenses";
    private static final String ALL_LIC = "AllLicenses";

    private static final String MIME = "application/vnd.ms-playready.media.pyv";

    public LicenseManager(Context c) {
        mContext = c;
        mDrmMgrClient = null;
        mDrmSessionID = 0;
    }

    // Enable PlayReady DRM stack
    public int initPlayReadyDrmStack() {
        if (mDrmSessionID != 0) // PlayReady is already initialized
            return mDrmSessionID;

        // Without a context no client can be made, so 0 is returned and nothing is created.
        if (mContext == null)
            return mDrmSessionID;

        // Init DRM client
        initDrmMgrClient();

        // Initialize security stack
        DrmInfoRequest req = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, MIME);
        req.put(HEADER_KEY, STACK_INIT);
        DrmInfo info = mDrmMgrClient.acquireDrmInfo(req);
        if (info == null)
            return mDrmSessionID;

        byte[] bytes = info.getData();
        Log.v(TAG, "initPlayReadyDrmStack data.length is " + bytes.length);
        // The reply bytes are read as text in the platform default charset, then trimmed and
        // upper-cased before the check, so a lower-case ff prefix is caught too.
        String response = new String(bytes).trim();

        response = response.toUpperCase();
        // A reply starting with 8 or FF is taken as an error code; the client stays created and
        // the session ID stays 0.
        if (response.startsWith("8") || response.startsWith("FF")) {
            Log.e(TAG, "acquireDrmInfo failed to get DRM session ID, error = " + response);
        } else {    // Get the DRM session ID
            // Characters 4 to 7 hold the ID and are parsed as decimal: a reply of ABCD0042 gives
            // 42, while hex letters there throw and are logged.
            String str = response.substring(4, 8);
            try {
                int id = Integer.parseInt(str);
                if (id > 0)
                    mDrmSessionID = id;
                else
                    Log.e(TAG, "Invalid DRM session ID " + str);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid DRM session ID " + str);
            }
        }

        return mDrmSessionID;
    }

    // Disable PlayReady DRM stack
    public int uninitPlayReadyDrmStack() {
        Log.v(TAG, "calling uninitPlayReadyDrmStack");
        // Stays 0 unless the reply is exactly 10 bytes long.
        int ret = 0;

        if (mDrmMgrClient != null) {
            DrmInfoRequest req = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, MIME);
            req.put(HEADER_KEY, STACK_UNINIT);
            DrmInfo info = mDrmMgrClient.acquireDrmInfo(req);
            if (info != null) {
                // Convert the result into an error code
                byte[] bytes = info.getData();
                if (bytes.length == 10) {
                    // Bytes 4 to 7 are read big-endian: 00 00 01 02 gives 258.
                    for ( int x = 4; x < 8 ; x++ ) {
                        if (x > 4)
                            ret <<= 8;
                        ret += bytes[x] & 0xFF;
                    }
                }
            }
        }

        // Release the DRM client
        uninitDrmMgrClient();
        // The client is released and the session ID cleared even when no client existed or the
        // leave command failed, so initPlayReadyDrmStack can start over.
        mDrmSessionID = 0;

        return ret;
    }

    // Check license status of the license with given key ID.
    // Returns a DrmStore.RightsStatus value; RIGHTS_INVALID if there is no DRM client
    public int checkRightStatus(String kid) {
        // Pre-conditions
        int ret = DrmStore.RightsStatus.RIGHTS_INVALID;
        if (mDrmMgrClient == null)
            return ret;

        // Check the status
        String path = getPRLicPath(kid);
        // Returns the DrmStore.RightsStatus value that the client reports for playing the license
        // at the key ID's path.
        ret = mDrmMgrClient.checkRightsStatus(path, DrmStore.Action.PLAY);
        return ret;
    }

    // Generate the license challenge based on the XML input.
    public byte[] generateLicenseChallenge(String xml) {
        byte[] buffer = null;
        if (mDrmMgrClient == null)
            return buffer;

        DrmInfoRequest drmInfoReq = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, MIME);
        // The caller's XML goes in under the Header key, the same key that carries the stack enter
        // and leave commands.
        drmInfoReq.put(HEADER_KEY, xml);
        DrmInfo info = mDrmMgrClient.acquireDrmInfo(drmInfoReq);
        if (info == null)
            return null;
        buffer = info.getData();

        // A 10-byte reply is treated as an error result rather than a challenge, and null is
        // returned; a reply of any other length is handed back as the challenge.
        if (buffer.length == 10) { // Convert error code from hex string to int
            int ret = 0;
            for (int x = 4; x < 8; x++) {
                if (x > 4)
                    ret <<= 8;
                ret += buffer[x] & 0xFF;
            }
            buffer = null;
        }

        return buffer;
    }

    // Process the license response based on the XML input.
    public int processLicenseResponse(String xml) {
        // Pre-conditions
        int ret = -2000;
        if (mDrmMgrClient == null)
            return ret;

        byte[] buffer = new byte[1];
        DrmInfo info = new DrmInfo(
            DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO,
            buffer,
            MIME);
        info.put(RESPONSE_KEY, xml);
        // Both flags are cleared before the call, so only callbacks raised by this request end the
        // wait.
        mDrmMgrClientErr = false;
        mLicenseProcessed = false;
        int rc = mDrmMgrClient.processDrmInfo(info);
        // A nonzero code from processDrmInfo is returned as is, without waiting for callbacks.
        if (rc == DrmManagerClient.ERROR_NONE) {
            // Poll mLicenseProcessed
            int retry;
            // Waits for at most 40 sleeps of 50 ms, about 2 seconds, and stops early once either
            // flag is set.
            for (retry = 40; retry != 0 && !mDrmMgrClientErr && !mLicenseProcessed; retry--)
                try { Thread.sleep(50); } catch (Exception e) {}
            // Success (0) needs the processed event with no error; an error, or a timeout (which
            // is also logged), leaves the result at -2000.
            if (!mDrmMgrClientErr && mLicenseProcessed)
                ret = 0;
            else if (retry == 0)
                Log.v(TAG, "processDrmInfo timed out");
        } else
            ret = rc;

        return ret;
    }

    // Get the license content values according to the KID;
    public ContentValues getLicenseDetails(String kid) {
        ContentValues contents = null;
        if (mDrmMgrClient == null)
            return contents;

        String path = getPRLicPath(kid);
        // Constraints are read for the DEFAULT action, while checkRightStatus asks about PLAY.
        contents = mDrmMgrClient.getConstraints(path, DrmStore.Action.DEFAULT);
        return contents;
    }

    // Delete the license of the given base64 protection header
    public int deleteLicense(String protectionHeader) {
        // Read the protection header
        AmznPlayReadyProtectionHeader header = new AmznPlayReadyProtectionHeader(protectionHeader);
        // Returns -2000 when the header reports it was not read; otherwise its key ID selects the
        // license.
        return header.isRead() ? deleteLicenseInternal(header.getKID()) : -2000;
    }

    // Delete all the licenses
    public int deleteAllLicenses() {
        return deleteLicenseInternal(ALL_LIC);
    }

    // Delete all the expired licenses
    public int deleteExpiredLicenses() {
        return deleteLicenseInternal(EXPIRE_LIC);
    }

    // Delete the license based on the KID
    private int deleteLicenseInternal(String kid) {
        // Pre-conditions
        if (mDrmMgrClient == null)
            return -2000;

        String path = getPRLicPath(kid);
        // Returns the client's removeRights code unchanged.
        return mDrmMgrClient.removeRights(path);
    }

    private String getPRLicPath(String kid) {
        return "playready://" + kid + ".playready";
    }

    // Methods to support DrmManagerClient
    private boolean initDrmMgrClient() {
        // Any earlier client is released first, so at most one client is held at a time.
        uninitDrmMgrClient();

        mDrmMgrClient = new DrmManagerClient(mContext);
        // Registering this object for all three listener types lets onError and onEvent set the
        // flags that processLicenseResponse polls.
        mDrmMgrClient.setOnErrorListener(this);
        mDrmMgrClient.setOnEventListener(this);
        mDrmMgrClient.setOnInfoListener(this);

        return true;
    }

    private boolean uninitDrmMgrClient() {
        // Releasing and nulling the client makes a second call do nothing and makes the license
        // methods return their no-client values.
        if (mDrmMgrClient != null) {
            mDrmMgrClient.release();
            mDrmMgrClient = null;
        }

        return true;
    }

    private byte[] getDebugLicenseChallenge() {
        byte[] buffer = null;
        // Read the license challenge from a debug text file
        try {
            File file = new File("/sdcard/license_challenge");
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuffer stringBuffer = new StringBuffer();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
            fileReader.close();
            String data = stringBuffer.toString();
            buffer = data.getBytes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    
        return buffer;
    }
    ///////////////////////////////////////
    // implement the callbacks here -
    ///////////////////////////////////////
    public void onError(DrmManagerClient client, DrmErrorEvent event) {
        // Any error type, known or not, sets the flag before logging, which ends a pending wait in
        // processLicenseResponse with failure.
        mDrmMgrClientErr = true;
        switch (event.getType()) {
        case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
            Log.v(TAG, "DrmManagerClient onError DrmErrorEvent." + "TYPE_RIGHTS_NOT_INSTALLED");
            break;
        case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
            Log.v(TAG, "DrmManagerClient onError DrmErrorEvent." + "TYPE_RIGHTS_RENEWAL_NOT_ALLOWED");
            break;
        case DrmErrorEvent.TYPE_NOT_SUPPORTED:
            Log.v(TAG, "DrmManagerClient onError DrmErrorEvent." + "TYPE_NOT_SUPPORTED");
            break;
        case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
            Log.v(TAG, "DrmManagerClient onError DrmErrorEvent." + "TYPE_OUT_OF_MEMORY");
            break;
        case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
            Log.v(TAG, "DrmManagerClient onError DrmErrorEvent." + "TYPE_NO_INTERNET_CONNECTION");
            break;
        case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
            Log.v(TAG, "DrmManagerClient onError DrmErrorEvent." + "TYPE_PROCESS_DRM_INFO_FAILED");
            break;
        case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
            Log.v(TAG, "DrmManagerClient onError DrmErrorEvent." + "TYPE_REMOVE_ALL_RIGHTS_FAILED");
            break;
        case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
            Log.v(TAG, "DrmManagerClient onError DrmErrorEvent." + "TYPE_ALL_RIGHTS_REMOVED");
            break;
        default:
            Log.v(TAG, "DrmManagerClient onError unknown error" + event);
            break;
        }
    }

    public void onEvent(DrmManagerClient client, DrmEvent event) {
        switch (event.getType()) {
            case DrmEvent.TYPE_DRM_INFO_PROCESSED:
                // Only this event type changes state; it ends the wait in processLicenseResponse
                // with success unless an error was flagged.
                mLicenseProcessed = true;
                Log.v(TAG, "DrmManagerClient onEvent DrmEvent." + "TYPE_DRM_INFO_PROCESSED");
                break;
            case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
                Log.v(TAG, "DrmManagerClient onEvent DrmEvent." + "TYPE_ALL_RIGHTS_REMOVED");
                break;
            default:
                Log.v(TAG, "DrmManagerClient onEvent unknown event " + event);
                break;
        }
    }

    public void onInfo(DrmManagerClient client, DrmInfoEvent event) {
        // Info events are only logged and change no state.
        switch (event.getType()) {
            case DrmInfoEvent.TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT:
                Log.v(TAG, "DrmManagerClient onInfo DrmInfoEvent." + "TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT");
                break;
            case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
                Log.v(TAG, "DrmManagerClient onInfo DrmInfoEvent." + "TYPE_RIGHTS_INSTALLED");
                break;
            case DrmInfoEvent.TYPE_WAIT_FOR_RIGHTS:
                Log.v(TAG, "DrmManagerClient onInfo DrmInfoEvent." + "TYPE_WAIT_FOR_RIGHTS");
                break;
            case DrmInfoEvent.TYPE_ACCOUNT_ALREADY_REGISTERED:
                Log.v(TAG, "DrmManagerClient onInfo DrmInfoEvent." + "TYPE_ACCOUNT_ALREADY_REGISTERED");
                break;
            case DrmInfoEvent.TYPE_RIGHTS_REMOVED:
                Log.v(TAG, "DrmManagerClient onInfo DrmInfoEvent." + "TYPE_RIGHTS_REMOVED");
                break;
            case DrmInfoEvent.TYPE_REMOVE_RIGHTS:
                Log.v(TAG, "DrmManagerClient onInfo DrmInfoEvent." + "TYPE_REMOVE_RIGHTS");
                break;
            default:
                Log.v(TAG, "DrmManagerClient onInfo unknown info " + event);
                break;
        }
    }
}
