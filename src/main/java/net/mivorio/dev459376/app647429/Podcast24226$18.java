package net.mivorio.dev459376.app647429;

import android.widget.Toast;

final class Podcast24226$18 implements Runnable {
	Podcast24226$18(Podcast24226 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1)
				.show();
	}

	final Podcast24226 podcast;
}
