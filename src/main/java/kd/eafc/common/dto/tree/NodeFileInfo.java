/*
 * Immutable description of one file to write under a tree node: FileHelper reads fileUrl from
 * fileService and stores the bytes as fileName in the node's directory.
 */
package kd.eafc.common.dto.tree;

import kd.bos.fileservice.FileService;

/**
 * 树节点下的文件：所在文件服务、文件路径与文件名
 */
public class NodeFileInfo {
    private final FileService fileService;
    private final String fileUrl;
    private final String fileName;

    public NodeFileInfo(FileService fileService, String fileUrl, String fileName) {
        this.fileService = fileService;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    public FileService getFileService() {
        return fileService;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }
}
