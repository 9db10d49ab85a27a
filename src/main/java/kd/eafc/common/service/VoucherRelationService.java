package kd.eafc.common.service;

import java.io.IOException;
import java.util.List;

import kd.bos.mvc.export.ExportProgress;

/**
 * 借阅下载：把文件、案卷或发票的附件打成一个zip，返回其在附件服务中的路径
 */
public interface VoucherRelationService {

    /**
     * 按件打包：各文件的附件
     */
    String packageFileToZipByFileId(Long userId, String remark, String waterMarkJson, List<Long> fileIds, ExportProgress exportProgress) throws IOException;

    /**
     * 按卷打包：卷内各文件的附件
     */
    String packageVolumeToZipByVolumeId(Long userId, String remark, String waterMarkJson, List<Long> volumeIds, ExportProgress exportProgress) throws IOException;

    /**
     * 按发票打包：各发票的文件
     */
    String packageInvoiceToZipByFileId(Long userId, String remark, String waterMarkJson, List<String> invoiceIds, ExportProgress exportProgress) throws IOException;
}
