package com.velvafen.njams.plugin.replay.cmd.exec;

import com.velvafen.njams.plugin.replay.cmd.ProgressLogger;
import com.velvafen.njams.plugin.replay.cmd.SimpleJsonProcessor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read file(s) from folder(s). Depending on the file type, each replay entry is passed to the
 * provided processor. File types are detected automatically.
 *
 */
public class FolderReader {
    /**
     * Each file's failure is logged and skipped, so one bad file never stops the rest of the
     * folder.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FolderReader.class);
    /** Prefix for interpreting the given pattern as wildcard file name. */
    public static final char PATTERN_PREFIX = '%';
    /** Default file name pattern - all JSON and XML files. */
    public static final String[] DEFAULT_FILE_PATTERN = new String[]{"*.json", "*.xml"};
    private static final WildcardFileFilter DEFAULT_FILTER = new WildcardFileFilter(DEFAULT_FILE_PATTERN, IOCase.INSENSITIVE);

    private final Collection<SimpleJsonProcessor> processors;
    private final File folder;
    private final FilenameFilter nameFilter;

    /**
     * Create new instance for reading files from given folder. Depending on file type each replay entry is passed
     * to the provided processor.
     *
     * @param folder   The folder file.
     * @param filenamePattern  Pattern for filtering file names.
     * @param processors Processors for processing folder files.
     */
    public FolderReader(
            final File folder,
            final String filenamePattern,
            final Collection<SimpleJsonProcessor> processors) {
        this.processors = processors;
        if (!folder.exists()) {
            throw new IllegalArgumentException(folder.getAbsolutePath() + " does not exist.");
        }
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException(folder.getAbsolutePath() + " is not a folder.");
        }
        this.folder = folder;
        if (StringUtils.isNoneBlank(filenamePattern)) {
            // A non-blank pattern must be the '%' prefix plus at least one more character. For
            // example "%*.txt" becomes the wildcard "*.txt", and "%" alone is rejected. Matching
            // ignores case.
            if (filenamePattern.length() < 2 || filenamePattern.charAt(0) != PATTERN_PREFIX) {
                throw new IllegalArgumentException("File name pattern must start with prefix character '" + PATTERN_PREFIX + "'");
            }
            this.nameFilter = new WildcardFileFilter(filenamePattern.substring(1), IOCase.INSENSITIVE);
        } else {
            // A blank or null pattern falls back to all *.json and *.xml files, in any case.
            this.nameFilter = DEFAULT_FILTER;
        }
    }

    /**
     * Process all files in the folder.
     */
    public void processFiles() {
        File[] files = this.folder.listFiles(nameFilter);
        // Every matched file adds one to the progress total before any file is read.
        ProgressLogger.INSTANCE.addTotal(files.length);
        Arrays.stream(files)
                .forEach(file -> {
                    try {
                        InputFileReader reader = new InputFileReader(file, this.processors);
                        // A list file reports one progress step for itself here, because its
                        // entries add their own total when the reader processes them.
                        if (reader.getFileType() == InputFileReader.FileType.JSON_LIST_FILE) {
                            ProgressLogger.INSTANCE.process(null);
                        }
                        reader.process();
                    } catch (Exception e) {
                        LOG.error("Failed to process file {}", file.getAbsolutePath(), e);
                    }
                });
    }
}
