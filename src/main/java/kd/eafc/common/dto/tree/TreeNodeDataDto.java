/*
 * Payload attached to a TreeNode; FileHelper copies each listed file into that node's directory.
 */
package kd.eafc.common.dto.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 树节点数据：节点下的文件
 */
public class TreeNodeDataDto {
    /**
     * Starts as an empty list, so a node given no files iterates nothing.
     */
    private List<NodeFileInfo> fileInfoList = new ArrayList<>();

    public List<NodeFileInfo> getFileInfoList() {
        return fileInfoList;
    }

    public void setFileInfoList(List<NodeFileInfo> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }
}
