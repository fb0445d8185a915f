package net.mivorio.dev459376.app647429;

/**
 * Where Podcast24226_PlaylistManager stands with its playlist. The manager stores the name of
 * the current constant in its SharedPreferences, so other components can read it back.
 */
public enum PlaylistStatus
{
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
