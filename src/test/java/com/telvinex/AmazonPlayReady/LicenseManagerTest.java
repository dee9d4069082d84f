package com.telvinex.AmazonPlayReady;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.drm.DrmManagerClient;
import android.drm.DrmStore;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    private static LicenseManager started() {
        LicenseManager manager = new LicenseManager(RuntimeEnvironment.getApplication());
        manager.initPlayReadyDrmStack();
        return manager;
    }

    @Test
    public void initGivesTheAgentsSessionIdAndKeepsIt() {
        LicenseManager manager = new LicenseManager(RuntimeEnvironment.getApplication());
        int session = manager.initPlayReadyDrmStack();
        assertTrue(session > 0);
        assertEquals(session, manager.initPlayReadyDrmStack());
        assertNotEquals(session, started().initPlayReadyDrmStack());
        assertEquals(0, manager.uninitPlayReadyDrmStack());
        assertNotEquals(session, manager.initPlayReadyDrmStack());
        assertNotNull(manager.generateLicenseChallenge(TestHeaders.header("a2lkLTE=")));
    }

    @Test
    public void withoutContextOrStackNothingReachesTheAgent() {
        LicenseManager manager = new LicenseManager(null);
        assertEquals(0, manager.initPlayReadyDrmStack());
        assertEquals(DrmStore.RightsStatus.RIGHTS_INVALID, manager.checkRightStatus(TestHeaders.header("kid")));
        assertEquals(-2000, manager.deleteAllLicenses());
    }

    @Test
    public void generatesAChallengeOnlyForAGoodHeader() {
        LicenseManager manager = started();
        byte[] challenge = manager.generateLicenseChallenge(TestHeaders.header("a2lkLTE="));
        assertTrue(new String(challenge, StandardCharsets.UTF_8).contains("<KID>a2lkLTE=</KID>"));
        assertNull(manager.generateLicenseChallenge("bm90IGEgaGVhZGVy"));
    }

    @Test
    public void aRefusedResponseGivesMinus2000() {
        assertEquals(-2000, started().processLicenseResponse("<AcquireLicenseResponse/>"));
    }

    @Test
    public void deleteLicenseNeedsAReadableHeader() {
        LicenseManager manager = started();
        assertEquals(-2000, manager.deleteLicense("bm90IGEgaGVhZGVy"));
        assertEquals(DrmManagerClient.ERROR_NONE, manager.deleteLicense(TestHeaders.header("a2lkLTE=")));
    }
}
