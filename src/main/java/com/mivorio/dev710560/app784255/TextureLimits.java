package com.mivorio.dev710560.app784255;

/**
 * The largest bitmap size the GPU canvas takes, as MaxTextureSizeLinearLayout read it on its first
 * hardware-accelerated draw; 0 until then.
 */
public final class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;
}
