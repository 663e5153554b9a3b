/*
 * Unpacks a zip stream into a directory, rejecting any entry whose resolved path falls outside it,
 * skipping macOS metadata entries and creating directories as needed. After each entry it reports
 * progress to an optional listener and stops early once onCancel has set the cancelled flag, which
 * is read only between entries.
 */
package app.media;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The ZipExtractor class is used to safe extract files. This avoids do a path-traversal attack.
 * Accept onCancel Calls.
 */
public class ZipExtractor implements Cancelable {

    /**
     * Set by onCancel; the extraction loop reads it only after an entry has been fully handled.
     */
    boolean cancelled = false;
    /**
     * Extract a zip.
     * @param stream the zip stream.
     * @param outputDirectory the output directory.
     * @param block block object (receives progress values).
     * @throws IOException if the operation fail.
     */
    public void extract(InputStream stream, String outputDirectory, ValueListener block) throws IOException {

        String outputDirCanonicalPath = new File(outputDirectory).getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/outside from passing as inside
        // /data/out.
        String outputDirPrefix = outputDirCanonicalPath.endsWith(File.separator)
                ? outputDirCanonicalPath : outputDirCanonicalPath + File.separator;
        int currentProgress = 0;
        float lastProgress = 0.0f;
        // available() is read once, before any reading, and serves as the total for percentage
        // progress.
        int maxProgress = stream.available();
        byte[] buffer = new byte[1024];

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(stream));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                if (filename.contains("__MACOSX")) {
                    /* Ignore Mac OSX metadata directory */
                    continue;
                }
                File newFile = new File(outputDirCanonicalPath, filename);
                String newFilePath = newFile.getCanonicalPath();
                // For example, with /data/out an entry named ../x resolves to /data/x, matches
                // neither test, and aborts the whole extraction.
                if (!newFilePath.equals(outputDirCanonicalPath) && !newFilePath.startsWith(outputDirPrefix)) {
                    throw new SecurityException("Zip Path Traversal.");
                }

                if (ze.isDirectory()) {
                    newFile.mkdirs();
                    continue;
                }

                // An entry that cannot be opened for writing is logged and skipped, and extraction
                // continues with the next entry.
                try {
                    newFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(newFile);
                    try {
                        int length;
                        while ((length = zis.read(buffer)) != -1) {
                            currentProgress += length;
                            fos.write(buffer, 0, length);
                        }
                    } finally {
                        fos.close();
                    }
                    zis.closeEntry();
                }
                catch(FileNotFoundException fe) {
                    // ignore
                    AppLogger.logErrorf("Error creating file:%s", newFile.getPath());
                }

                if (block != null) {
                    // With more than 100 bytes available the value is a percentage, e.g. 500 of
                    // 2000 gives 25.0; otherwise a counter rises by one per entry and wraps from
                    // 100 back to 1.
                    if (maxProgress > 100) {
                        block.onValueChanged(((float)currentProgress/(float)maxProgress) * 100.0f);
                    }
                    else {
                        lastProgress++;
                        if (lastProgress >= 100.0f) {
                            lastProgress = 1.0f;
                        }
                        block.onValueChanged(lastProgress);
                    }
                }

                if (this.cancelled) {
                    break;
                }
            }
            zis.close();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        }
    }

    @Override
    public void onCancel() {
        this.cancelled = true;
    }
}
