/*
 * Holds one immutable playlist and two mutable builders that make one. LoadTask moves a playlist
 * to and from a binary file in which each nullable string is a presence flag followed by UTF text.
 * A package-private constructor builds a playlist from a task that has loaded. ExpandTask collects
 * tracks from parallel arrays and builds a new playlist under a fixed id and name. Each task keeps
 * a volatile state; when another thread sets it to CANCELLED, the track loop stops between tracks.
 */
package com.belvevia.christmassonginstrumental;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist with its tracks. LoadTask reads one from an app file and writes one to it; ExpandTask
 * builds a new one from the tracks it is given.
 */
public class Playlist {

	/** One track: the audio file, its title, description and type. */
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public final String id;
	public final String name;
	public final String title;
	public final String description;
	public final String author;
	public final String coverImage;
	public final List<Track> tracks;

	/** Makes the playlist that the task has read. */
	Playlist(LoadTask task, Context context) {
		// The fields are taken from the task as they stand, so the task must have finished loading
		// first. After a cancel, the track list holds only the tracks read so far.
		this(task.id, task.name, task.title, task.description, task.author, task.coverImage, task.tracks);
	}

	private Playlist(String id, String name, String title, String description, String author, String coverImage, List<Track> tracks) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.description = description;
		this.author = author;
		this.coverImage = coverImage;
		// The tracks are copied into an unmodifiable list, so later changes to the builder's list
		// do not show in the playlist.
		this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
	}

	/**
	 * Reads a playlist from an app file, or writes one to a stream. The file holds the time of
	 * writing, the playlist's fields and then its tracks.
	 */
	public static class LoadTask {

		public enum LoadTaskState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * The field is volatile so that a CANCELLED set from another thread is seen by the loop in
		 * load.
		 */
		volatile LoadTaskState state = LoadTaskState.PENDING;

		/** When the playlist was written, in milliseconds since the epoch. */
		long timestamp;

		private String id;
		private String name;
		private String title;
		private String description;
		private String author;
		private String coverImage;
		private final List<Track> tracks = new ArrayList<Track>();

		/** A task that loads a playlist. */
		LoadTask() {
		}

		/** A task that writes the given playlist. */
		LoadTask(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			title = playlist.title;
			description = playlist.description;
			author = playlist.author;
			coverImage = playlist.coverImage;
			tracks.addAll(playlist.tracks);
		}

		boolean isCancelled() {
			return state == LoadTaskState.CANCELLED;
		}

		/**
		 * Reads the app file into this task. A cancel stops the reading of tracks.
		 * @throws java.io.FileNotFoundException when there is no such file.
		 * @throws IOException when the file cannot be read.
		 */
		void load(Context context, String filename) throws IOException {
			state = LoadTaskState.RUNNING;
			DataInputStream input = null;
			try {
				input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				timestamp = input.readLong();
				id = readString(input);
				name = readString(input);
				title = readString(input);
				description = readString(input);
				author = readString(input);
				coverImage = readString(input);
				int count = input.readInt();
				// The cancel check runs once per track, so a cancelled load stops between tracks
				// and keeps those already read.
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					// Java evaluates arguments left to right, so the four strings are read in file
					// order: file, title, description, type.
					tracks.add(new Track(readString(input), readString(input), readString(input), readString(input)));
				}
			} catch (IOException e) {
				// The state becomes FAILED before the exception is rethrown, so callers that check
				// the state see the failure. FileNotFoundException takes the same path.
				state = LoadTaskState.FAILED;
				throw e;
			} finally {
				if (input != null) {
					input.close();
				}
			}
			// A load cancelled part way ends in CANCELLED with a short track list, not in
			// FINISHED.
			if (!isCancelled()) {
				state = LoadTaskState.FINISHED;
			}
		}

		/** Writes the playlist, stamped with the time of writing. */
		void write(DataOutputStream output) throws IOException {
			// write stamps its own time, so after a write the field holds the same timestamp as
			// the file.
			timestamp = System.currentTimeMillis();
			output.writeLong(timestamp);
			writeString(output, id);
			writeString(output, name);
			writeString(output, title);
			writeString(output, description);
			writeString(output, author);
			writeString(output, coverImage);
			output.writeInt(tracks.size());
			for (Track track : tracks) {
				writeString(output, track.file);
				writeString(output, track.title);
				writeString(output, track.description);
				writeString(output, track.type);
			}
		}

		private static String readString(DataInputStream input) throws IOException {
			// This pairs with writeString: a false flag stands for null, so null values survive
			// the round trip.
			return input.readBoolean() ? input.readUTF() : null;
		}

		private static void writeString(DataOutputStream output, String value) throws IOException {
			output.writeBoolean(value != null);
			if (value != null) {
				output.writeUTF(value);
			}
		}
	}

	/**
	 * Builds a new playlist, under the given id and name, from the tracks added to it.
	 */
	public static class ExpandTask {

		public enum ExpandTaskState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		volatile ExpandTaskState state = ExpandTaskState.PENDING;

		private final String id;
		private final String name;
		String title;
		String description;
		String author;
		String coverImage;
		private final List<Track> tracks = new ArrayList<Track>();

		ExpandTask(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = ExpandTaskState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpandTaskState.CANCELLED;
		}

		/**
		 * Adds a track for each index of the arrays. Arrays of unequal length fail the task.
		 */
		ExpandTask addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The first call moves the task from PENDING to RUNNING, and later calls add to the
			// same task. A task that is FINISHED, FAILED or CANCELLED ignores the call.
			if (state == ExpandTaskState.PENDING) {
				state = ExpandTaskState.RUNNING;
			}
			if (state != ExpandTaskState.RUNNING) {
				return this;
			}
			// For example, three files with two titles fail the whole task, and build then returns
			// null.
			if ((titles.length != files.length) || (descriptions.length != files.length) || (types.length != files.length)) {
				state = ExpandTaskState.FAILED;
				return this;
			}
			// A cancel that arrives during the loop keeps the tracks added so far.
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
			}
			return this;
		}

		/**
		 * @return the new playlist, or null when the task was cancelled or failed.
		 */
		Playlist build() {
			if (isCancelled() || (state == ExpandTaskState.FAILED)) {
				return null;
			}
			// After this, addTracks does nothing. A second build call still returns a new playlist
			// with the same tracks.
			state = ExpandTaskState.FINISHED;
			return new Playlist(id, name, title, description, author, coverImage, tracks);
		}
	}
}
