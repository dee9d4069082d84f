// Stand-in for the player engine's DRM init data holder (a native media engine, not rebuilt here).
package com.telvinex.OSMPPlayer;

public class VOOSMPDRMInit {
    private final long mHandle;
    private final byte[] mData;

    public VOOSMPDRMInit(long handle, byte[] data) {
        mHandle = handle;
        mData = data;
    }

    public byte[] getDRMInitData() {
        return mData;
    }

    public long getDRMInitDataHandle() {
        return mHandle;
    }
}
