package com.ixtatia.mobile.util;

import java.io.File;
import java.io.IOException;

/**
 * M3U playlist: every line that is neither blank nor a # comment/directive is an entry.
 */
public class M3uParser extends PlaylistParser {

    public M3uParser(File playlist) throws IOException {
        super(playlist);
    }

    @Override
    protected String parseLine(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return null;
        }
        return line;
    }
}
