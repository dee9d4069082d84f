/*
 * Wraps the base player so DRM initialisation can be intercepted before playback uses it. The
 * constructor registers the player as the base class's own listener. The public setOnEventListener
 * only stores the caller's listener, so every callback passes through here first and is then
 * forwarded. When the stream reports DRM init data, the header is parsed and a license is checked
 * or acquired through the LicenseManager and a retriever. The header and session id are then
 * wrapped into new init data for the base player. open, close and destroy clear the per-stream
 * header state. A license manager must be set before init data arrives, or initialisation reports
 * failure.
 */
package com.telvinex.AmazonPlayReady;

import android.util.Log;

import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPDRMInit;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;

import java.io.File;

public class AmznPlayer extends VOCommonPlayerImpl
        implements VOCommonPlayerListener
{
    private static final String TAG = "@@@AmznPlayer";

    // UUID for Amazon PlayReady
    private static final String AMZN_UUID = "11EF8BA9-79D6-4ACE-A3C8-27DCD51D2111";

    /**
     * object for managing playready licenses
     */
    private LicenseManager mAmznPRLicMgr = null;

    // PlayReady DRM session id
    private int mAmznDrmSessionID = 0;

    /**
     * object for managage license retrievals
     */
    private LicenseRetriever mAmznLicRetriever = null;

    /**
     * URL of license server
     */
    private String mAmznPRLA_URL = null;

    /**
     * The caller's listener. The base class is always given this object instead, via the
     * constructor.
     */
    private VOCommonPlayerListener mAmznEventListener = null;

    /**
     * Header from the last init-data event that ran initialisation. Repeated events are compared
     * against it so the same header is not processed twice.
     */
    private AmznPlayReadyProtectionHeader mAmznProtectionHeader = null;

    /**
     * Result of the last initPlayReady call. When an identical header repeats, this is returned
     * instead of running initialisation again.
     */
    private boolean mAmznInitPRSuccessful = false;

    /**
     * Constructor
     */
    public AmznPlayer() {
        super();
        // The call goes to super because this class's own setOnEventListener only stores the
        // caller's listener and does not register anything with the base.
        super.setOnEventListener(this);
    }

    /**
     * initialization
     *
     * @param playerEngine
     * @param initParam
     * @return
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE init(
            VOOSMPType.VO_OSMP_PLAYER_ENGINE playerEngine,
            VOOSMPInitParam initParam
    ) {
        return super.init(playerEngine, initParam);
    }

    /**
     * open
     *
     * @param uri
     * @param flag      the source type
     * @param format    the format of the source
     * @param openParam the parameters needed when opening
     * @return
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE open(
            String uri,
            VOOSMPType.VO_OSMP_SRC_FLAG flag,
            VOOSMPType.VO_OSMP_SRC_FORMAT format,
            VOOSMPOpenParam openParam
    ) {
        // Clears any header left from an earlier stream, so the first init data of the new source
        // always runs initialisation.
        resetPlayReady();
        if (openParam == null) {
            openParam = new VOOSMPOpenParam();
            // With no parameters supplied, the decoder-type bits select MediaCodec for both video
            // and audio, combined with OR.
            int decode = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_MEDIACODEC.getValue() |
                         VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
            openParam.setDecoderType(decode);
        }

        return super.open(uri, flag, format, openParam);
    }

    /**
     * start
     *
     * @return
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE start(
    ) {
        return super.start();
    }

    /**
     * pause
     *
     * @return
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE pause(
    ) {
        return super.pause();
    }

    /**
     * seek
     *
     * @param pos the seek position
     * @return the real position which be accessed
     */
    public long setPosition(
            long pos
    ) {
        return super.setPosition(pos);
    }

    /**
     * close
     *
     * @return
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE close() {
        resetPlayReady();

        return super.close();
    }

    /**
     * destroy
     *
     * @return
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE destroy() {
        // The session id from initPlayReadyDrmStack is not reset here, so it keeps its old value
        // if the player is used again.
        resetPlayReady();
        if (mAmznPRLicMgr != null) {
            mAmznPRLicMgr.uninitPlayReadyDrmStack();
        }

        return super.destroy();
    }

    /**
     * set the listener that receives the event callbacks
     *
     * @param listener
     * @return
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE setOnEventListener(
            VOCommonPlayerListener listener
    )
    {
        // Not passed to super; the base class keeps sending events to this object, which forwards
        // them to this listener.
        mAmznEventListener = listener;

        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * callback for player event
     *
     * @param nID     the id of event
     * @param param1  param for this event
     * @param param2  param for this event
     * @param pObject object for this event
     * @return
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(
            VO_OSMP_CB_EVENT_ID nID,
            int param1,
            int param2,
            Object pObject)
    {
        switch (nID) {
        case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
            VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT streamingError = VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.valueOf(param1);
            // A license failure during adaptive streaming stops playback before the event reaches
            // the caller's listener.
            if (streamingError == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DRMLICENSEERROR) {
                // Stop the player
                stop();
                Log.v(TAG, "Stop and send DRM error event");
            }
            break;
        }

        if (null != mAmznEventListener) {
            return mAmznEventListener.onVOEvent(nID, param1, param2, pObject);
        }
        // With no caller listener registered, events are still handled above but report this code.
        return  VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(
            VO_OSMP_CB_SYNC_EVENT_ID nID,
            int param1, int param2, Object pObject
    )
    {
        VOOSMPType.VO_OSMP_RETURN_CODE retCode = VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        if (nID == VO_OSMP_CB_SYNC_EVENT_ID.VO_OSMP_SRC_CB_DRM_INIT_DATA) {
            // Serialises handling of init data with the header and success state it reads and
            // updates.
            synchronized (this) {
                Log.v(TAG, "Received VO_OSMP_SRC_CB_DRM_INIT_DATA event, param1 " + param1);

                VOOSMPDRMInit newDRMInitData = (VOOSMPDRMInit)pObject;
                byte[] drmInitData = newDRMInitData.getDRMInitData();
                Log.v(TAG, "getDRMInitDataHandle "+newDRMInitData.getDRMInitDataHandle());
                boolean bNeedInit = true;
                if (null != mAmznProtectionHeader) {
                    String strNewPRHeader = new String(drmInitData);
                    AmznPlayReadyProtectionHeader pNewHeader = new AmznPlayReadyProtectionHeader(strNewPRHeader);
                    // The raw header bytes, read as text, are compared after both are trimmed to
                    // their declared size. A match skips initialisation and repeats the earlier
                    // outcome.
                    if (mAmznProtectionHeader.getProtectionHeader().equals(pNewHeader.getProtectionHeader())) {
                        bNeedInit = false;
                        if (mAmznInitPRSuccessful) {
                            Log.v(TAG, "Skip VO_OSMP_SRC_CB_DRM_INIT_DATA event and return VO_OSMP_ERR_NONE");
                            retCode = VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
                        } else {
                            Log.v(TAG, "Skip VO_OSMP_SRC_CB_DRM_INIT_DATA event and return VO_OSMP_ERR_UNKNOWN");
                            retCode = VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN;
                        }
                    } else {
                        Log.v(TAG, "Next protection header does not match");
                    }
                }

                if (bNeedInit) {
                    // On success, initPlayReady has replaced mAmznProtectionHeader with the header
                    // parsed from this init data.
                    mAmznInitPRSuccessful = initPlayReady(drmInitData);
                    if (mAmznInitPRSuccessful) {
                        byte[] firstData = mAmznProtectionHeader.getByteHeader();
                        String[] strSplit = {"<header>","</header>","<sessionid>","</sessionid>"};
                        // The four tags add 8 + 9 + 11 + 12 = 40 bytes and the session id adds 4.
                        // A 574-byte header therefore gives 618 bytes.
                        int totalLen = firstData.length + 4;
                        for (int i=0;i<strSplit.length;i++) {
                            totalLen += strSplit[i].length();
                        }
                        byte[] newDRMInitBytes = new byte[totalLen];
                        int nIndex = 0;
                        for (int i = 0; i < strSplit.length; i++) {
                            // The tags are ASCII, so each encodes to as many bytes as it has
                            // characters, which matches the lengths summed above.
                            byte[] strData = strSplit[i].getBytes();
                            System.arraycopy(strData, 0, newDRMInitBytes, nIndex, strData.length);
                            nIndex += strData.length;
                            if (i == 0) {
                                System.arraycopy(firstData, 0, newDRMInitBytes, nIndex, firstData.length);
                                nIndex += firstData.length;
                            } else if (i == 2) {
                                byte[] sessID = new byte[4];
                                int nSessionID = mAmznDrmSessionID;
                                // Writes the session id little-endian: 0x01020304 becomes 04 03 02
                                // 01.
                                for (int k = 0; k < 4; k++) {
                                    sessID[k] = (byte)(nSessionID & 0xFF);
                                    nSessionID >>= 8;
                                }
                                System.arraycopy(sessID, 0, newDRMInitBytes, nIndex, 4);
                                nIndex += 4;
                            }
                        }

                        // Keeps the original handle so the base player can match the replacement
                        // to the init data it reported.
                        VOOSMPDRMInit newInitData = new VOOSMPDRMInit(newDRMInitData.getDRMInitDataHandle(), newDRMInitBytes);
                        Log.v(TAG, "VO_OSMP_SRC_CB_DRM_INIT_DATA setDRMInitData");
                        setDRMInitData(newInitData);
                    } else {
                        retCode = VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN;
                    }
                }

                // Also runs when a repeated header is skipped after an earlier success. The caller
                // then receives the Base64 header with handle 0, not the wrapped data.
                if (null != mAmznProtectionHeader && mAmznInitPRSuccessful) {
                    if (null != mAmznEventListener) {
                        VOOSMPDRMInit headerInitData = new VOOSMPDRMInit(0, mAmznProtectionHeader.getBase64ByteHeader());
                        mAmznEventListener.onVOSyncEvent(nID, param1, param2, headerInitData);
                    }
                }
            }
        } else {
            if (null != mAmznEventListener) {
                // Other sync events go straight to the caller's listener, and its result is
                // returned unchanged.
                retCode = mAmznEventListener.onVOSyncEvent(nID, param1, param2, pObject);
            } else {
                retCode = VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE;
            }
        }

        return retCode;
    }

    /**
     * set the license manager object.  this object is used for manage PlayReady license
     *
     * @param licenseManager  playReady license manager
     * @return The return code
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE setPlayReadyLicenseManager(
            LicenseManager licenseManager
    )
    {
        // reset
        if (mAmznPRLicMgr != null) {
            // Tears down the previous manager's DRM stack before switching. Passing null only does
            // this teardown.
            mAmznPRLicMgr.uninitPlayReadyDrmStack();
        }

        mAmznPRLicMgr = licenseManager;
        if (mAmznPRLicMgr != null) {
            // Setup DRM UUID, is used to identify DRM provider
            setDRMUniqueIndentifier(AMZN_UUID);
            // Initialize playready license manager and get session id
            mAmznDrmSessionID = mAmznPRLicMgr.initPlayReadyDrmStack();
            // A session id of 0 is later treated as invalid by initPlayReady, unless the session
            // check is turned off.
            Log.v(TAG, "DRM session id "+mAmznDrmSessionID);
            Log.v(TAG, "Remove all expired licenses...");
            mAmznPRLicMgr.deleteExpiredLicenses();
        }

        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * set the license retriever.  we can use it to retrieve the licenses from remote server
     *
     * @param licenseRetriever playReady license retriever
     * @return The return code
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE setPlayReadyLicenseRetriever(
            LicenseRetriever licenseRetriever
    )
    {
        // A retriever set here replaces the default that acquireLicense would build from the
        // header.
        mAmznLicRetriever = licenseRetriever;

        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * set the license server url, the url will be used as the post url of request message
     *
     * @param url The url of PlayReady license server
     * @return The return code
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE setPlayReadyLicenseServerURL(
            String url
    )
    {
        // Used only when acquireLicense builds its default retriever; there it takes precedence
        // over the header's LA_URL.
        mAmznPRLA_URL = url;

        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * get the license server url
     *
     * @return The playReady license server url
     */
    public String getPlayReadyLicenseServerURL()
    {
        return mAmznPRLA_URL;
    }

    /**
     *  private method, process the PlayReady InitData provided by callback VO_OSMP_SRC_CB_DRM_INIT_DATA
     *
     * @param prInitData - The PlayReady InitData obtained from the stream
     * @return false if PlayReady license acquisition cannot be performed, otherwise true
     */
    private boolean initPlayReady(byte[] prInitData) {
        boolean bRet = false;


        // Without a license manager, the result is always false, so the init-data event reports an
        // error.
        if (mAmznPRLicMgr != null) {
            File fileCheckLicense = new File("/sdcard/disable_license_acquisition");
            // When this marker file exists, success is reported before any header is parsed.
            if (fileCheckLicense.exists()) {
                // do not perform license acquisition
                return true;
            }

            AmznUtils.enableErrorLog(true);

            // extract PlayReady protection header
            String strInitData = new String(prInitData);
            // The header has to be stored before acquireLicense runs, because the default
            // retriever is filled from its fields.
            mAmznProtectionHeader = new AmznPlayReadyProtectionHeader(strInitData);

            // get client data - which is DRM initialization data in base64 encoded
            String strInitBase64 = new String(mAmznProtectionHeader.getBase64ByteHeader());

            boolean isSessionIDChecked = false;
            // The session-id check runs unless this marker file exists.
            fileCheckLicense = new File("/sdcard/disable_session_id_check");
            if (!fileCheckLicense.exists()) {
                isSessionIDChecked = true;
            }

            // Check if we have a valid license for the specified playback item
            if (isSessionIDChecked && (mAmznDrmSessionID == 0)) {
                Log.v(TAG, "Invalid DRM session id");
                bRet = false;
            } else {
                // A status of 0 means a usable license is already stored; any other value triggers
                // acquisition.
                int nStatus = mAmznPRLicMgr.checkRightStatus(strInitBase64);

                // if a valid license exists, there is no need to acquire a new license
                if (nStatus == 0) {
                    bRet = true;
                    Log.v(TAG, "A valid license exists. Skip acquisition");
                } else {
                    Log.v(TAG, "No valid license. Do acquisition (status : "+nStatus+")");

                    // generate license challenge
                    byte[] request = mAmznPRLicMgr.generateLicenseChallenge(strInitBase64);
                    // A challenge of 4 bytes or fewer is treated as a generation failure, and no
                    // request is sent.
                    if (request != null && request.length > 4) {
                        String response = acquireLicense(request);
                        if (response != null) {
                            // Process PlayReady license response
                            bRet = (mAmznPRLicMgr.processLicenseResponse(response) == 0);
                        } else {
                            bRet = false;
                        }
                        Log.v(TAG, "ProcessLicenseResponse " + (bRet ? "completed" : "failed"));
                    } else {
                        bRet = false;
                        Log.v(TAG, "Failed to generate license challenge");
                    }
                }
            }
        }

        return bRet;
    }

    private String acquireLicense (byte[] request) {
        // Built once and kept. A later header reuses the key and URL fields copied here from the
        // header that was current when it was created.
        if (null == mAmznLicRetriever) {
            VOAmznPRLicRetrieverImpl amznLicRetriever = new VOAmznPRLicRetrieverImpl();
            amznLicRetriever.setKEYLEN(mAmznProtectionHeader.getKEYLEN());
            amznLicRetriever.setKID(mAmznProtectionHeader.getKID());
            amznLicRetriever.setLA_URL(mAmznProtectionHeader.getLA_URL());
            amznLicRetriever.setLUI_URL(mAmznProtectionHeader.getLUI_URL());
            amznLicRetriever.setDS_ID(mAmznProtectionHeader.getDS_ID());

            // A server URL set by the caller overrides the LA_URL read from the header.
            if (null != mAmznPRLA_URL) {
                amznLicRetriever.setLA_URL(mAmznPRLA_URL);
            }
            mAmznLicRetriever = amznLicRetriever;
        }

        String strHeader = mAmznProtectionHeader.getProtectionHeader();
        String response = mAmznLicRetriever.acquireLicense(strHeader, request);
        // Error handling
        if (mAmznLicRetriever.getErrorCode() != 0){
            String strError = "License acquisition failed\n";
            // Codes 1, 2 and 3 map to connection, server and client labels; any other nonzero code
            // is labelled unknown.
            switch(mAmznLicRetriever.getErrorCode()) {
            case 3:
                strError += "CLIENT ERROR : ";
                break;

            case 1:
                strError += "HTTP CONNECTION ERROR : ";
                break;

            case 2:
                strError += "SERVER ERROR : ";
                break;

            default:
                strError += "UNKNOWN ERROR : ";
                break;
            }

            strError += mAmznLicRetriever.getErrorMessage();
            Log.v(TAG, strError);
        }

        return response;
    }

    private void resetPlayReady() {
        // License deletion through the marker files needs a current header, so it is skipped when
        // nothing has been initialised.
        if (null != mAmznProtectionHeader) {
            File fileCheckLicense;
            // Delete all licenses
            fileCheckLicense = new File("/sdcard/vo_remove_all_licenses");
            if (fileCheckLicense.exists()) {
                if (mAmznPRLicMgr != null) {
                    Log.v(TAG, "Deleting all licenses...");
                    mAmznPRLicMgr.deleteAllLicenses();
                }
            }
            // Delete license
            fileCheckLicense = new File("/sdcard/vo_remove_license");
            if (fileCheckLicense.exists()) {
                if (mAmznPRLicMgr != null) {
                    Log.v(TAG, "Deleting license");
                    mAmznPRLicMgr.deleteLicense(mAmznProtectionHeader.getProtectionHeader());
                }
            }
        }
        // Always runs, so the next init data is never taken as a repeat of the previous stream's
        // header.
        mAmznProtectionHeader = null;
        mAmznInitPRSuccessful = false;
        AmznUtils.reset();
    }
}
