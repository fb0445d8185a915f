package net.mivorio.dev459376.app647429;

/** Answered on the main thread when a local file's tags have been read. */
public interface TrackTagsListener {
	/** tags is null when the file could not be read. */
	void onTagsRead(TrackTags tags);
}
