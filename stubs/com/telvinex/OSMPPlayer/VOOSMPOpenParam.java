// Stand-in for the player engine's open parameters (a native media engine, not rebuilt here).
package com.telvinex.OSMPPlayer;

public class VOOSMPOpenParam {
    private int mDecoderType = 0;

    public void setDecoderType(int type) {
        mDecoderType = type;
    }

    public int getDecoderType() {
        return mDecoderType;
    }
}
