package com.mivorio.dev403604.app370661;

/**
 * The GPU's maximum texture size, recorded on the first hardware-accelerated draw; 0 means unknown.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
