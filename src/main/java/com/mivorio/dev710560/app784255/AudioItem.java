package com.mivorio.dev710560.app784255;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a Playlist. Screens pass it in intent extras, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * What a track is; the track type arrays name it (asset, file, stream, podcast). A podcast
	 * entry is a feed that PlaylistExpander turns into its episodes (files).
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType parse(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	/** The title of the podcast feed an episode came from; null for other tracks. */
	public String feedTitle;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return (a == b) || ((a != null) && (b != null)
				&& TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title));
	}

	public boolean matches(AudioItem other) {
		return areSame(this, other);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file, which can be downloaded to the cache (a live stream cannot). */
	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	/** Played from the network, so its address can be shared. */
	public boolean isRemote() {
		return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(feedTitle);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.feedTitle = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
