package net.mivorio.dev459376.app647429;

/**
 * A stand-in for the ad service's AdConfig; the ad service is not rebuilt. It has no ad units:
 * AdUnits answers false for every action, and seekTo does nothing ad-related.
 */
public class AdConfig {

    public enum Placement { CONTENT }

    public enum Action { SEEK_TO }

    /** Answers whether an ad unit is configured for the action: never, in this stand-in. */
    public boolean AdUnits(Action action) {
        return false;
    }

    /** The ad service would note a seek in the content; with no ad units there is nothing to do. */
    public void seekTo(int position) {
    }
}
