package net.mivorio.dev459376.app647429;

/**
 * The audio focus the player holds: none, none but allowed to play quietly (duck), or full focus.
 */
public enum AudioFocus {
    NoFocusNoDuck,
    NoFocusCanDuck,
    Focused
}
