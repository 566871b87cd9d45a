/*
 * Holds only a static helper, and the private constructor keeps it from being created.
 */
package fileutil;

import java.io.File;

/**
 * File size helper shared by the dictionary code.
 */
public class FileSizes {

    private FileSizes() {
    }

    /**
     * Returns the size of the file in bytes, or 0 when it does not exist.
     */
    public static long fileSize(File file) {
        return file.length();
    }
}
