// Stand-in for the player engine's init parameters (a native media engine, not rebuilt here).
package com.telvinex.OSMPPlayer;

public class VOOSMPInitParam {
}
