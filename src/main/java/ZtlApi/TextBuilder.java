/*
 * Static string helpers: of appends each part's String.valueOf form to a new StringBuilder, concat
 * returns that text, and log joins a message with an exception's message into one debug log line.
 */
package ZtlApi;

import logging.Logger;

/**
 * The project's string helpers: builders started with text, plain concatenation, and an error
 * line made of a message and the exception.
 */
public final class TextBuilder {
    private TextBuilder() {
    }

    public static StringBuilder of(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder;
    }

    public static String concat(Object... parts) {
        return of(parts).toString();
    }

    public static void log(Throwable error, CharSequence message) {
        // No separator is inserted, so ("save failed: ", error with message "disk full") logs
        // "save failed: disk full"; a null error adds nothing, while a null getMessage() appends
        // "null".
        Logger.d(of(message, error == null ? "" : error.getMessage()).toString());
    }
}
