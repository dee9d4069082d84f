package com.telvinex.AmazonPlayReady;

import static org.junit.Assert.assertTrue;

import com.telvinex.OSMPPlayer.VOOSMPType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmznPlayerTest {
    private static boolean engineLogged(String message) {
        return ShadowLog.getLogsForTag("VOCommonPlayerImpl").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void openWithoutParamHandsTheEngineMediaCodecDecoders() {
        AmznPlayer player = new AmznPlayer();
        player.open("http://127.0.0.1/manifest", null, null, null);

        int decoders = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_MEDIACODEC.getValue()
                | VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
        assertTrue(engineLogged("open http://127.0.0.1/manifest decoder type " + decoders));
    }
}
