package net.mivorio.dev459376.app647429;

/**
 * This path always opens dialog 2 with only the item's title and description. Artist, album, year
 * and Shoutcast are left empty.
 */
final class Podcast24226$17 implements Runnable {
	Podcast24226$17(Podcast24226 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);

		Podcast24226.access$4600(this.podcast);

		Podcast24226.access$4800(this.podcast);

		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;

		Podcast24226.access$4300(this.podcast);

		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}

	final Podcast24226 podcast;
	final AudioItem item;
}
