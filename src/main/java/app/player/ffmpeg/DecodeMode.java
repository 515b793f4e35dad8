/*
 * Three decoder choices, read by the engines that take them.
 */
package app.player.ffmpeg;

/**
 * Decoder preference: let the engine choose, or force hardware or software decoding.
 */
public enum DecodeMode {
    AUTO,
    HARDWARE,
    SOFTWARE
}
