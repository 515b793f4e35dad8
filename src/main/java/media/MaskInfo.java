package media;

/**
 * Mask settings of a play item. Read from the playlist config; nothing reads its content yet.
 */
public class MaskInfo {
}
