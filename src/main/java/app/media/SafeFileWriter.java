package app.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base class to write files in a save way. This class gets a write stream. Write to
 * this write stream and commit the changes calling the 'commit' method, that
 * renames the underlying file to the target file name.
 */
public class SafeFileWriter {

    /**
     * Writes go to the target path plus ".bak", e.g. "data.json.bak". The target is replaced only
     * by commit.
     */
    private final File targetFile;
    private final File backupFile;

    public SafeFileWriter(File targetFile)
    {
        this.targetFile = targetFile;
        this.backupFile = new File(targetFile.getPath() + ".bak");
    }

    /**
     * Hook for when writing is finished; does nothing here.
     */
    public void onWriteFinished(FileOutputStream writer)
    {

    }

    /**
     * Rename the backup file to the final filename.
     */
    public void commit(FileOutputStream writer)
    {
        /* Rename underlying file to final name */
        if (!this.backupFile.renameTo(this.targetFile)) {
            throw new IllegalStateException("Could not rename " + this.backupFile + " to " + this.targetFile);
        }
    }

    /**
     * Return the output stream to write.
     */
    public FileOutputStream startWrite() throws IOException {
        return new FileOutputStream(this.backupFile);
    }
}
