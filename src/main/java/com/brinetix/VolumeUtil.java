package com.brinetix;

/**
 * Shared constants and helpers for volume clamping.
 */
public final class VolumeUtil {

    public static final int MIN_VOLUME = 0;
    public static final int MAX_VOLUME = 150;

    private VolumeUtil() {}

    /**
     * Bounds are inclusive: -5 gives 0 and 200 gives 150.
     */
    public static int clamp(int volume) {
        return Math.max(MIN_VOLUME, Math.min(MAX_VOLUME, volume));
    }
}
