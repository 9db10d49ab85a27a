/*
 * Stand-in for the platform's attachment file service: a file is kept in a local folder (the setting
 * "kd.file.dir", default target/files) under its path in the service; the upload limit is 100 MB.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {

    /**
     * Stores the item's content under its path and returns that path; an item that keeps an existing
     * file goes to the first free "name(n).ext" beside it.
     */
    public String upload(FileItem item) {
        try {
            String path = item.getPath();
            for (int n = 1; item.isCreateNewFileWhenExists() && Files.exists(file(path)); n++) {
                path = item.getPath().replaceFirst("(\\.[^./]*)?$", "(" + n + ")$1");
            }
            Path file = file(path);
            Files.createDirectories(file.getParent());
            Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public long maxUploadSize() {
        return 100L << 20;
    }

    private static Path file(String path) {
        return Paths.get(System.getProperty("kd.file.dir", "target/files")).resolve(path.replaceFirst("^/+", ""));
    }
}
