/*
 * Copies a file's bytes by handing the source channel's full size to a channel transfer into the
 * destination stream. Opening that stream truncates any existing destination first, and both
 * streams are closed in the finally block.
 */
package com.zalvirex.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Copies source to destination, replacing an existing destination.
     */
    public static void copyFile(File source, File destination) throws IOException {
        FileInputStream in = new FileInputStream(source);
        FileOutputStream out = new FileOutputStream(destination);
        try {
            in.getChannel().transferTo(0, in.getChannel().size(), out.getChannel());
        } finally {
            in.close();
            out.close();
        }
    }
}
