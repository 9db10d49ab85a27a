/*
 * Builds a TreeNode hierarchy as nested directories on local disk, copying each node's files from
 * their file service, and packs a directory tree into a zip. createFileByTree writes under the
 * temp path given at construction; createZipByPath can then pack that path into a zip beside it.
 * Recursion descends the tree depth first, so every directory exists before its children's files
 * are copied.
 */
package kd.eafc.common.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.entity.tree.TreeNode;
import kd.eafc.common.dto.tree.NodeFileInfo;
import kd.eafc.common.dto.tree.TreeNodeDataDto;

/**
 * 按树生成目录与文件，并将目录打包为zip
 */
public class FileHelper {
    private final String tempFilePath;

    /**
     * @param tempFilePath 生成目录的临时目录
     * @param baseDir 下载目录
     */
    public FileHelper(String tempFilePath, String baseDir) {
        this.tempFilePath = tempFilePath;
    }

    /**
     * 在临时目录下按树建目录：每个节点一个以节点文本命名的目录，节点数据中的文件从文件服务取到该目录；返回临时目录
     */
    public File createFileByTree(TreeNode root) throws IOException {
        // The root node becomes a subdirectory named by its text, so the returned temp directory
        // holds that folder, and zipping it puts the folder at the top of every entry.
        createNode(Paths.get(tempFilePath), root);
        return new File(tempFilePath);
    }

    private void createNode(Path parent, TreeNode node) throws IOException {
        Path dir = parent.resolve(node.getText());
        // createDirectories also succeeds when the directory already exists, so sibling nodes with
        // the same text share one directory.
        Files.createDirectories(dir);
        if (node.getData() instanceof TreeNodeDataDto) {
            for (NodeFileInfo fileInfo : ((TreeNodeDataDto) node.getData()).getFileInfoList()) {
                try (InputStream in = fileInfo.getFileService().getInputStream(fileInfo.getFileUrl())) {
                    // Files.copy throws FileAlreadyExistsException if that name is already in the
                    // directory; try-with-resources closes each input stream either way.
                    Files.copy(in, dir.resolve(fileInfo.getFileName()));
                }
            }
        }
        // Children are handled after the node's own files, each inside this node's directory; a
        // null child list ends the branch.
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                createNode(dir, child);
            }
        }
    }

    /**
     * 将目录下的目录与文件打包为"目录路径.zip"
     */
    public File createZipByPath(String dirPath) throws IOException {
        Path dir = Paths.get(dirPath);
        // The zip is created beside the directory, so /tmp/x becomes /tmp/x.zip, and the path list
        // is collected before the zip file is opened.
        File zip = new File(dirPath + ".zip");
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir)) {
            // The root itself is excluded, and sorting puts each directory ahead of its contents,
            // because a path sorts before the longer paths it prefixes.
            paths = walk.filter(path -> !path.equals(dir)).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Path path : paths) {
                // Entry names are relative with forward slashes, so /tmp/x/A/b.pdf becomes
                // A/b.pdf; directories get a trailing slash so empty folders are kept.
                String name = dir.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path)) {
                    out.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    out.putNextEntry(new ZipEntry(name));
                    Files.copy(path, out);
                }
                out.closeEntry();
            }
        }
        return zip;
    }
}
