/*
 * Adapts four static TransferWebService file predicates to FileFilter, with an integer kind
 * choosing which one accept calls, so each check can be passed wherever a FileFilter is expected.
 * The four shared constants cover kinds 0 to 3 and can be reused because nothing but kind is
 * stored.
 */
package com.velrivio.ykdplayer.service;

import java.io.File;
import java.io.FileFilter;

public final class FileTypeFilter implements FileFilter {
    public static final FileTypeFilter MEDIA_DIRS = new FileTypeFilter(0);
    public static final FileTypeFilter PPT_SVG_FILES = new FileTypeFilter(1);
    public static final FileTypeFilter VISIBLE_STANDBY_FILES = new FileTypeFilter(2);
    public static final FileTypeFilter VISIBLE_PROTOCOL_DIRS = new FileTypeFilter(3);

    public final int kind;

    public FileTypeFilter(int _kind) {
        this.kind = _kind;
    }

    @Override
    public final boolean accept(File _file) {
        switch (this.kind) {
            case 0:
                return TransferWebService.acceptMediaDir(_file);
            case 1:
                return TransferWebService.isProtocolPptSvgFile(_file);
            case 2:
                return TransferWebService.isVisibleStandbyFile(_file);
        }
        // Kind 3 and every unlisted value, negatives included, end here, so new FileTypeFilter(7)
        // behaves like VISIBLE_PROTOCOL_DIRS.
        return TransferWebService.isVisibleProtocolDir(_file);
    }
}
