package net.mivorio.dev459376.app647429;

/**
 * How a podcast episode is played: streamed from its URL, or downloaded into the cache first.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackMode
{
  STREAM,
  DOWNLOAD
}
