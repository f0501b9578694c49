/*
 * An enum with no fields or methods; only these two constants exist.
 */
package com.mivorio.dev405493.app925706;

/**
 * Whether tracks are played as streams or from files on the device.
 */
public enum PlaybackType {
    STREAM,
    LOCAL
}
