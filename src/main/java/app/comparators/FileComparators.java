/*
 * Holds one comparator for ProgramEntry values: descending priority, then descending revision,
 * then ascending programId. Example: priorities 200 and 50 put 200 first; with equal priorities,
 * revisions 7 and 9 put 9 first.
 */
package app.comparators;

import app.signage.ProgramSelector.ProgramEntry;

import java.util.Comparator;

/** Orders installed programs for selection: highest priority first, then the newest revision. */
public final class FileComparators {
    public static final Comparator<ProgramEntry> PROGRAM_ORDER = (a, b) -> {
        if (a.priority != b.priority) {
            return Integer.compare(b.priority, a.priority);
        }
        if (a.revision != b.revision) {
            return Long.compare(b.revision, a.revision);
        }
        // The programId tie-break makes the order total, so "a" sorts before "b" when priority and
        // revision match.
        return a.programId.compareTo(b.programId);
    };

    private FileComparators() {
    }
}
