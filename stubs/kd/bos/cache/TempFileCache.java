/*
 * Stand-in for the platform's TempFileCache: temporary files for downloads, kept in a local folder
 * (the setting "kd.tempfile.dir", default target/tempfiles). Each is reached by a full URL on the
 * client address until its timeout, then it is gone. A zip of cached files names each entry after
 * the name its file was saved under.
 */
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;

public class TempFileCache {
    private final Map<String, Long> deadlines = new ConcurrentHashMap<>();

    /** Keeps the bytes under the name; the URL reaches them for timeoutSeconds. */
    public String saveAsFullUrl(String name, byte[] data, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        try {
            Path file = folder().resolve(id).resolve(name);
            Files.createDirectories(file.getParent());
            Files.write(file, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        deadlines.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return RequestContext.get().getClientFullContextPath() + "tempfile/download.do?id=" + id;
    }

    /** Zips the cached files of the URLs (those still there) into a new cached file "zipName.zip". */
    public String filesZip(String zipName, String[] urls, int timeoutSeconds) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String url : urls) {
                Path file = file(url);
                if (file != null) {
                    zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saveAsFullUrl(zipName + ".zip", bytes.toByteArray(), timeoutSeconds);
    }

    /** The content behind a URL, or null when it is unknown or its time is up. */
    public InputStream getInputStream(String url) {
        Path file = file(url);
        try {
            return file == null ? null : Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The cached file of a URL; one whose time is up is removed. */
    private Path file(String url) {
        String id = url.substring(url.indexOf("id=") + 3);
        Long deadline = deadlines.get(id);
        if (deadline == null) {
            return null;
        }
        Path dir = folder().resolve(id);
        try (Stream<Path> files = Files.list(dir)) {
            Path file = files.findFirst().orElse(null);
            if (deadline < System.currentTimeMillis()) {
                deadlines.remove(id);
                Files.deleteIfExists(file);
                Files.deleteIfExists(dir);
                return null;
            }
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path folder() {
        return Paths.get(System.getProperty("kd.tempfile.dir", "target/tempfiles"));
    }
}
