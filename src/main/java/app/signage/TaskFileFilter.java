/*
 * Stateless filter for listing task JSON files, shared through INSTANCE; a name of exactly ".json"
 * also passes.
 */
package app.signage;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names ending in ".json" (case-sensitive) and ignores the directory.
 */
public final class TaskFileFilter implements FilenameFilter {
    public static final TaskFileFilter INSTANCE = new TaskFileFilter();

    @Override public final boolean accept(File dir, String name) {
        return name.endsWith(".json");
    }
}
