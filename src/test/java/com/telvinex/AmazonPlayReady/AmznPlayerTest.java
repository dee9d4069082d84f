package com.telvinex.AmazonPlayReady;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_SYNC_EVENT_ID;
import com.telvinex.OSMPPlayer.VOOSMPDRMInit;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.LicenseServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AmznPlayerTest {
    private static final int DRM_LICENSE_ERROR = VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT
            .VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DRMLICENSEERROR.getValue();

    private LicenseServerStandIn mServer;
    private AmznPlayer mPlayer;
    private final Recorder mApp = new Recorder();

    // the app's listener: records what reaches it and answers ERR_NONE
    private static class Recorder implements VOCommonPlayerListener {
        final List<Object[]> events = new ArrayList<>();
        final List<Object[]> syncEvents = new ArrayList<>();
        boolean stoppedBeforeEvent;

        public VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int param1, int param2, Object obj) {
            stoppedBeforeEvent = engineLogged("stop");
            events.add(new Object[] {nID, param1, param2, obj});
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        public VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID nID, int param1, int param2, Object obj) {
            syncEvents.add(new Object[] {nID, param1, param2, obj});
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = LicenseServerStandIn.start();
        mPlayer = new AmznPlayer();
        mPlayer.setOnEventListener(mApp);
        mPlayer.setPlayReadyLicenseServerURL(mServer.getURL());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static boolean logged(String tag, Predicate<String> message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> message.test(item.msg));
    }

    private static boolean engineLogged(String message) {
        return logged("VOCommonPlayerImpl", message::equals);
    }

    private static long acquisitions() {
        return ShadowLog.getLogsForTag("@@@AmznPlayer").stream()
                .filter(item -> item.msg.startsWith("No valid license. Do acquisition")).count();
    }

    private VO_OSMP_RETURN_CODE drmInitData(String header) {
        return mPlayer.onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID.VO_OSMP_SRC_CB_DRM_INIT_DATA, 0, 0,
                new VOOSMPDRMInit(7, header.getBytes(StandardCharsets.US_ASCII)));
    }

    private void attachLicenseManager() {
        mPlayer.setPlayReadyLicenseManager(new LicenseManager(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void openWithoutParamHandsTheEngineMediaCodecDecoders() {
        mPlayer.open("http://127.0.0.1/manifest", null, null, null);

        int decoders = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_MEDIACODEC.getValue()
                | VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
        assertTrue(engineLogged("open http://127.0.0.1/manifest decoder type " + decoders));
    }

    @Test
    public void aRefusedLicenceIsAcquiredOncePerHeader() {
        attachLicenseManager();
        assertTrue(engineLogged("setDRMUniqueIndentifier 11EF8BA9-79D6-4ACE-A3C8-27DCD51D2111"));

        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN, drmInitData(TestHeaders.header("a2lkLTE=")));
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN, drmInitData(TestHeaders.header("a2lkLTE=")));
        assertEquals(1, acquisitions());
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN, drmInitData(TestHeaders.header("a2lkLTI=")));
        assertEquals(2, acquisitions());
        assertTrue(mApp.syncEvents.isEmpty());
    }

    @Test
    public void withoutLicenseManagerDrmInitDataFails() {
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN, drmInitData(TestHeaders.header("a2lkLTE=")));
        assertEquals(0, acquisitions());
    }

    @Test
    public void anAppsRetrieverGetsTheHeaderAndChallenge() {
        List<Object> received = new ArrayList<>();
        mPlayer.setPlayReadyLicenseRetriever(new LicenseRetriever() {
            public String acquireLicense(String prHeader, byte[] licChlg) {
                received.add(prHeader);
                received.add(new String(licChlg, StandardCharsets.UTF_8));
                return null;
            }

            public int getErrorCode() {
                return 0;
            }

            public String getErrorMessage() {
                return null;
            }
        });
        attachLicenseManager();
        String header = TestHeaders.header("a2lkLTE=");

        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN, drmInitData(header));
        assertEquals(new AmznPlayReadyProtectionHeader(header).getProtectionHeader(), received.get(0));
        assertTrue(((String) received.get(1)).contains("<KID>a2lkLTE=</KID>"));
        assertTrue(ShadowLog.getLogsForTag("@@@VOAmznPRLicRetrieverImpl").isEmpty());
    }

    @Test
    public void theBuiltInRetrieverPostsToThePlayersURL() {
        attachLicenseManager();
        drmInitData(TestHeaders.header("a2lkLTE="));

        assertTrue(logged("@@@VOAmznPRLicRetrieverImpl", ("URL is " + mServer.getURL())::equals));
        assertTrue(logged("@@@AmznPlayer", message -> message.startsWith("License acquisition failed\nSERVER ERROR : License refused")));
    }

    @Test
    public void eventsReachTheAppsListener() {
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE,
                mPlayer.onVOEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR, DRM_LICENSE_ERROR, 0, null));
        assertTrue(mApp.stoppedBeforeEvent);

        Object payload = new Object();
        mPlayer.onVOEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_ERROR, 5, 6, payload);
        assertArrayEquals(new Object[] {VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_ERROR, 5, 6, payload}, mApp.events.get(1));
        mPlayer.onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD, 3, 4, payload);
        assertArrayEquals(new Object[] {VO_OSMP_CB_SYNC_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD, 3, 4, payload},
                mApp.syncEvents.get(0));

        mPlayer.setOnEventListener(null);
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE, mPlayer.onVOEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_ERROR, 0, 0, null));
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE,
                mPlayer.onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD, 0, 0, null));
    }
}
