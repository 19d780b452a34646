/*
 * Keeps the latest playlist handed to each hook in a volatile static field, so a read from another
 * thread sees the most recent write.
 */
package com.belvevia.christmassonginstrumental;

/**
 * Stand-in for the playback side, which is not part of this code: the two hooks through which the
 * playlist manager hands over its playlists, each keeping the playlist it is handed.
 */
public class AudioService {

	static volatile Playlist loadedPlaylist;
	static volatile Playlist expandedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}
}
