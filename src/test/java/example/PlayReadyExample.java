package example;

import com.telvinex.AmazonPlayReady.AmznPlayer;
import com.telvinex.AmazonPlayReady.LicenseManager;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPDRMInit;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.LicenseServerStandIn;

/**
 * The library as an app and the engine use it, under Robolectric:
 * mvn -B test -Dtest=PlayReadyExample -Dheaders=FILE[,FILE...] [-DlicenseServer=URL] [-Duri=URI]
 */
@RunWith(RobolectricTestRunner.class)
public class PlayReadyExample {
    private static void print(String call, Object result) {
        System.out.println("== " + call + ": " + result);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String url = System.getProperty("licenseServer");
        LicenseServerStandIn server = url == null ? LicenseServerStandIn.start() : null;
        try {
            // the app's part
            LicenseManager licenseManager = new LicenseManager(RuntimeEnvironment.getApplication());
            AmznPlayer player = new AmznPlayer();
            print("setOnEventListener", player.setOnEventListener(new VOCommonPlayerListener() {
                public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int param1, int param2, Object obj) {
                    System.out.println("== event " + nID + " " + param1 + " " + param2);
                    return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
                }

                public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID nID, int param1, int param2, Object obj) {
                    String data = obj instanceof VOOSMPDRMInit ? " " + new String(((VOOSMPDRMInit) obj).getDRMInitData()) : "";
                    System.out.println("== sync event " + nID + " " + param1 + " " + param2 + data);
                    return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
                }
            }));
            print("init", player.init(VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER, new VOOSMPInitParam()));
            print("setPlayReadyLicenseManager", player.setPlayReadyLicenseManager(licenseManager));
            print("setPlayReadyLicenseServerURL", player.setPlayReadyLicenseServerURL(url != null ? url : server.getURL()));
            print("open", player.open(System.getProperty("uri", "http://localhost/sample.ism/Manifest"),
                    VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC, VOOSMPType.VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT, null));

            // the engine's part: the DRM init data of each stream
            String headers = System.getProperty("headers", "");
            long handle = 1;
            for (String file : headers.split(",")) {
                if (file.isEmpty())
                    continue;
                byte[] header = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.US_ASCII).trim()
                        .getBytes(StandardCharsets.US_ASCII);
                print("DRM init data " + file, player.onVOSyncEvent(
                        VOCommonPlayerListener.VO_OSMP_CB_SYNC_EVENT_ID.VO_OSMP_SRC_CB_DRM_INIT_DATA, 0, 0,
                        new VOOSMPDRMInit(handle++, header)));
            }

            // the app's part again
            print("start", player.start());
            print("pause", player.pause());
            print("setPosition", player.setPosition(10000));
            print("close", player.close());
            print("destroy", player.destroy());
        } finally {
            if (server != null)
                server.stop();
        }
    }
}
