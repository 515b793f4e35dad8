/*
 * Wraps one of two instance predicates of a captured TransferWebService as a FileFilter, so the
 * filter can use that service's state. Kind 0 selects protocol playable files, and every other
 * kind selects protocol media files.
 */
package com.velrivio.ykdplayer.service;

import java.io.File;
import java.io.FileFilter;

public final class ServiceFileFilter implements FileFilter {
    public final int kind;
    public final TransferWebService service;

    public ServiceFileFilter(TransferWebService _service, int _kind) {
        this.kind = _kind;
        this.service = _service;
    }

    @Override
    public final boolean accept(File _file) {
        switch (this.kind) {
            case 0:
                return this.service.isProtocolPlayableFile(_file);
        }
        return this.service.isProtocolMediaFile(_file);
    }
}
