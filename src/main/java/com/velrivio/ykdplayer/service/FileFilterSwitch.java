package com.velrivio.ykdplayer.service;

import java.io.File;
import java.io.FileFilter;

/**
 * Stateless apart from kind, so the shared VISIBLE_FILES and PPT_SVG_PAGES instances can be reused.
 * Any kind other than 0 filters PPT files.
 */
public final class FileFilterSwitch implements FileFilter {
    public static final FileFilterSwitch VISIBLE_FILES = new FileFilterSwitch(0);
    public static final FileFilterSwitch PPT_SVG_PAGES = new FileFilterSwitch(1);

    public final int kind;

    public FileFilterSwitch(int _kind) {
        this.kind = _kind;
    }

    @Override
    public final boolean accept(File _file) {
        switch (this.kind) {
            case 0:
                return TransferWebService.isVisibleFile(_file);
        }
        return TransferWebService.isPptSvgPage(_file);
    }
}
