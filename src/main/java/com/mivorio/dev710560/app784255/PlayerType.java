package com.mivorio.dev710560.app784255;

/**
 * How podcast episodes are played; see PodcastPreferences.
 */
public enum PlayerType {
	STREAM
}
