package com.ixtatia.mobile.util;

import java.io.File;
import java.io.IOException;

/**
 * PLS playlist: the entries are the values of the FileN= lines; titles, lengths and the
 * [playlist] header are skipped.
 */
public class PlsParser extends PlaylistParser {

    public PlsParser(File playlist) throws IOException {
        super(playlist);
    }

    @Override
    protected String parseLine(String line) {
        if (!line.matches("(?i)file\\d+=.*")) {
            return null;
        }
        return line.substring(line.indexOf('=') + 1).trim();
    }
}
