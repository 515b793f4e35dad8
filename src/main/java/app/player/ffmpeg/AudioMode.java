/*
 * One-value enum; AUTO is the only audio mode defined.
 */
package app.player.ffmpeg;

/**
 * Audio handling of a play item or file; AUTO leaves it to the engine.
 */
public enum AudioMode {
    AUTO
}
