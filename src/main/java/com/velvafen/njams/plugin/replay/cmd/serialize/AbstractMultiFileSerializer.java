/*
 * Base for serializers that write files into an optional output folder, which is checked once when
 * the object is built.
 */
package com.velvafen.njams.plugin.replay.cmd.serialize;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractMultiFileSerializer {

    private final File folder;

    /**
     * A blank or null name means no folder, so files resolve against the working directory. A path
     * that does not exist, or that is not a directory, throws IllegalArgumentException.
     */
    protected AbstractMultiFileSerializer(String folderName) {
        if (StringUtils.isNoneBlank(folderName)) {
            folder = new File(folderName);
            if (!folder.exists()) {
                throw new IllegalArgumentException("Folder does not exist: " + folder.getAbsolutePath());
            } else if (!folder.isDirectory()) {
                throw new IllegalArgumentException(folder.getAbsolutePath() + " is not a folder.");
            }
        } else {
            folder = null;
        }
    }

    public File getFile(String name) {
        return folder != null ? new File(folder, name) : new File(name);
    }
}
