package com.mivorio.dev710560.app784255;

/**
 * Stand-in for the ad network's ad options; the ad network is not part of this build.
 */
public final class AdOptions {

	public enum Style { DEFAULT }
}
