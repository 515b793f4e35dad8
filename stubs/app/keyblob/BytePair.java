package app.keyblob;

/**
 * Replacement for the OkSocket library (not served by Maven Central): one frame read from a
 * socket. checksum holds the frame's body, the bytes after its 4-byte length.
 */
public final class BytePair {
    public final byte[] checksum;

    public BytePair(byte[] checksum) {
        this.checksum = checksum;
    }
}
