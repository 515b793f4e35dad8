package app.player.tuning;

/**
 * The tuning profile a Media3Engine is set to by its host.
 */
public enum PlaybackTuning {
    SIGNAGE
}
