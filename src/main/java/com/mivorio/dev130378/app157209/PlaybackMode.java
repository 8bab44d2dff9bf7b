package com.mivorio.dev130378.app157209;

/** How the screens play a track: streamed from its address. */
public enum PlaybackMode {
    /**
     * The only mode, so the screens always stream a track from its address.
     */
    STREAM
}
