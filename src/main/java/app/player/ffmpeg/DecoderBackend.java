/*
 * Two-value enum naming the decoding engine to use.
 */
package app.player.ffmpeg;

/**
 * Which engine decodes: the FFmpeg-based FfmpegEngine or Media3Engine.
 */
public enum DecoderBackend {
    FFMPEG,
    MEDIA3
}
