// Stand-in for the player engine (a native media engine and renderer, not rebuilt here):
// each call is logged with what it received and answers VO_OSMP_ERR_NONE.
package com.telvinex.OSMPPlayerImpl;

import android.util.Log;

import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPDRMInit;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType;

public class VOCommonPlayerImpl {
    private static final String TAG = "VOCommonPlayerImpl";
    private static final VOOSMPType.VO_OSMP_RETURN_CODE NONE = VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;

    public VOOSMPType.VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE playerEngine, VOOSMPInitParam initParam) {
        Log.i(TAG, "init engine " + playerEngine);
        return NONE;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE open(String uri, VOOSMPType.VO_OSMP_SRC_FLAG flag,
            VOOSMPType.VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam openParam) {
        Log.i(TAG, "open " + uri + " decoder type " + (openParam == null ? "none" : openParam.getDecoderType()));
        return NONE;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE start() {
        Log.i(TAG, "start");
        return NONE;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE pause() {
        Log.i(TAG, "pause");
        return NONE;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE stop() {
        Log.i(TAG, "stop");
        return NONE;
    }

    public long setPosition(long pos) {
        Log.i(TAG, "setPosition " + pos);
        return pos;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE close() {
        Log.i(TAG, "close");
        return NONE;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE destroy() {
        Log.i(TAG, "destroy");
        return NONE;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        Log.i(TAG, "setOnEventListener " + listener);
        return NONE;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE setDRMUniqueIndentifier(String uuid) {
        Log.i(TAG, "setDRMUniqueIndentifier " + uuid);
        return NONE;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE setDRMInitData(VOOSMPDRMInit initData) {
        Log.i(TAG, "setDRMInitData length " + initData.getDRMInitData().length);
        return NONE;
    }
}
