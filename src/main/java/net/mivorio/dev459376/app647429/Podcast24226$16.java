package net.mivorio.dev459376.app647429;

final class Podcast24226$16 implements TrackTagsListener {
	Podcast24226$16(Podcast24226 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTagsRead(TrackTags info) {
		this.podcast.removeDialog(3);

		Podcast24226.access$4600(this.podcast);

		this.podcast.trackInfoTitle = this.item.title;
		if (info != null) {
			this.podcast.trackInfoArtist = info.artist;
			this.podcast.trackInfoAlbum = info.album;
			this.podcast.trackInfoYear = info.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path, whatever the tags contain.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;

		Podcast24226.access$4300(this.podcast);

		this.podcast.showingTrackInfo = true;
		Podcast24226.access$4800(this.podcast);
		this.podcast.showDialog(2);
	}

	final Podcast24226 podcast;
	final AudioItem item;
}
