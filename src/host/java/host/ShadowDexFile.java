/*
 * Stands in for DexFile under Robolectric: the constructor opens nothing, and entries() walks
 * target/classes (relative to the working directory) and turns each .class file path into a dotted
 * class name.
 */
package host;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric runs the app from class files, not from a dex, so Sugar ORM's
 * DexFile(sourceDir).entries() lists the class names under target/classes instead.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() {
        List<String> names = new ArrayList<>();
        File root = new File("target/classes");
        // The +1 skips the separator after the root. For target/classes/com/a/B.class the root is
        // 14 characters, so the substring runs from 15 to 6 before the end, giving com/a/B and
        // then com.a.B.
        collect(root, root.getPath().length() + 1, names);
        return Collections.enumeration(names);
    }

    private static void collect(File dir, int rootLength, List<String> names) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable directory, so a missing target/classes
        // yields an empty enumeration.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String path = file.getPath();
            if (file.isDirectory()) {
                collect(file, rootLength, names);
            } else if (path.endsWith(".class")) {
                names.add(path.substring(rootLength, path.length() - 6).replace(File.separatorChar, '.'));
            }
        }
    }
}
