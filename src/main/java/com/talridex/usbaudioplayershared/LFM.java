/*
 * Simple XML binding for a response rooted at LFM: a status attribute and optional scrobbles,
 * session and nowplaying elements. Every value is kept as a String, so callers convert counts and
 * flags themselves. Every field except the scrobble list is marked optional, and the no-argument
 * constructors let Simple create each class by reflection.
 */
package com.talridex.usbaudioplayershared;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class LFM implements Serializable {

	private static final long serialVersionUID = 1L;

	public static class Scrobbles {
		public static class Scrobble {
			@Element(required = false)
			public String album;

			@Element(required = false)
			public String albumArtist;

			@Element(required = false)
			public String artist;

			@Element(required = false)
			public String track;

			@Element(required = false)
			public String ignoredMessage;

			@Element(required = false)
			public String timestamp;

			/**
			 * Attributes on each scrobble element; both stay null when absent.
			 */
			@Attribute(required = false)
			public String corrected;

			@Attribute(required = false)
			public String code;

			public Scrobble() {
			}
		}

		/**
		 * Counts for the whole batch, left as strings.
		 */
		@Attribute(required = false)
		public String accepted;

		@Attribute(required = false)
		public String ignored;

		/**
		 * The only field here not marked optional, so Simple treats the inline scrobble list as
		 * required.
		 */
		@ElementList(inline = true)
		public List<Scrobble> scrobble;

		public Scrobbles() {
		}
	};

	public static class Session {
		@Element(required = false)
		public String name;

		/**
		 * Element text of the session's key child, read as a plain string.
		 */
		@Element(required = false)
		public String key;

		@Element(required = false)
		public String subscriber;

		public Session() {
		}
	};

	public static class NowPlaying {
		@Element(required = false)
		public String artist;

		@Element(required = false)
		public String albumArtist;

		@Element(required = false)
		public String album;

		@Element(required = false)
		public String track;

		@Element(required = false)
		public String ignoredMessage;

		@Attribute(required = false)
		public String corrected;

		public NowPlaying() {
		}
	};

	@Attribute(required = false)
	public String status;

	@Element(required = false)
	public Scrobbles scrobbles;

	@Element(required = false)
	public Session session;

	@Element(required = false)
	public NowPlaying nowplaying;

	public LFM() {
	}
}
