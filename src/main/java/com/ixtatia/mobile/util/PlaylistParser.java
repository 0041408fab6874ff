package com.ixtatia.mobile.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a downloaded playlist file line by line and keeps the entry URLs it names, in file order.
 */
public abstract class PlaylistParser {

    private List<String> urls = new ArrayList<>();

    public PlaylistParser(File playlist) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(playlist));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String url = parseLine(line.trim());
                if (url != null) {
                    urls.add(url);
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Returns the entry URL a trimmed line names, or null when it names none.
     */
    protected abstract String parseLine(String line);

    public List<String> getUrls() {
        return urls;
    }
}
