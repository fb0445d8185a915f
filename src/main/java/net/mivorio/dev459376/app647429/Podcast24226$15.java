package net.mivorio.dev459376.app647429;

/**
 * Callback for a TrackInfoLookup on one item. A successful result is passed to the activity
 * together with that item.
 */
final class Podcast24226$15 implements TrackInfoLookup.Callback
{
  final Podcast24226 podcast;
  final AudioItem item;

  Podcast24226$15(Podcast24226 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onError(String htmlResults, int responseCode)
  {
    // Code -3 falls through to -1, so both keep the returned HTML in lastBadHtml. Any other error
    // code is ignored.
    switch (responseCode)
    {
      case -3:
        ;
      case -1:
        podcast.lastBadHtml = htmlResults;
    }
  }

  @Override
  public final void onResult(TrackInfo trackInfo) {
    Podcast24226.access$2500(podcast, item, trackInfo);
  }
}
