/*
 * Deletes a file or directory tree without following symbolic links. An entry whose canonical path
 * differs from its name under the canonical parent is removed itself and never descended into.
 */
package org.example.aurora.player;

import java.io.File;
import java.io.IOException;

public final class PrivateFiles {
    private PrivateFiles() {}

    public static void deleteTree(File entry) throws IOException {
        File parent = entry.getAbsoluteFile().getParentFile();
        if (parent == null) throw new IOException("Refusing filesystem root");
        File inParent = new File(parent.getCanonicalFile(), entry.getName());
        boolean link = !inParent.getCanonicalFile().equals(inParent.getAbsoluteFile());
        if (!link && entry.isDirectory()) {
            File[] children = entry.listFiles();
            if (children == null) throw new IOException("Cannot list private cache");
            for (File child : children) deleteTree(child);
        }
        // A vanished non-link counts as removed. A link is judged by its flag, since exists()
        // follows the link.
        if (!entry.delete() && (link || entry.exists()))
            throw new IOException("Cannot remove private cache");
    }
}
