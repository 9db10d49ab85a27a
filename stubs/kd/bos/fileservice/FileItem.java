/*
 * Stand-in for the platform's FileItem: a file to upload to the file service, with its path in the
 * service and its content.
 */
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String path;
    private final InputStream inputStream;

    public FileItem(String name, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /** Uploads here always replace what the path held; the callers' paths are new (a fresh folder each). */
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
    }
}
