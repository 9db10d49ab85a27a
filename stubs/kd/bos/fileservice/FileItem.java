/*
 * Stand-in for the platform's FileItem: a file to upload to the file service, with its path in the
 * service and its content, and whether an existing file there is kept (the item then goes beside it).
 */
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String path;
    private final InputStream inputStream;
    private boolean createNewFileWhenExists;

    /**
     * This stub drops the name; the platform's FileItem keeps it.
     */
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

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
