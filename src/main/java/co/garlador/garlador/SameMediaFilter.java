/*
 * Only regular files pass, never directories, and the match is case-sensitive: with ".gif", a.gif
 * is accepted but a.GIF is not.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the media files with the given extension.
 */
class SameMediaFilter implements FileFilter {

    private final String extension;

    SameMediaFilter(SharingManager sharingManager, String extension) {
        this.extension = extension;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(extension);
    }
}
