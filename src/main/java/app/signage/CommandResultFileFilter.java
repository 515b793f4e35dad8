/*
 * Filename filter that keeps names ending in ".json". Two shared instances exist, built with kind
 * 0 and kind 1, and accept gives the same answer for both.
 */
package app.signage;

import java.io.File;
import java.io.FilenameFilter;

public final class CommandResultFileFilter implements FilenameFilter {

    public static final CommandResultFileFilter JSON_FILTER = new CommandResultFileFilter(0);
    public static final CommandResultFileFilter JSON_FILTER_LEGACY = new CommandResultFileFilter(1);
    /**
     * Selects the switch branch in accept; any value other than 0 takes the default branch.
     */
    public final int kind;

    public CommandResultFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file, String name) {
        // Both kinds accept names ending in ".json", case-sensitively, so "a.JSON" is rejected.
        // The directory argument is ignored.
        switch (this.kind) {
            case 0:
                return name.endsWith(".json");
            default:
                return name.endsWith(".json");
        }
    }
}
