/*
 * Mutable bean for one line of an outbound request, collected in StorageOutModel's item list. All
 * accessors are plain, and the primitive fields read zero until set, so zero cannot be told apart
 * from unset.
 */
package kd.eafc.common.model.store;

/**
 * 出库明细
 */
public class StorageOutItemModel {
    private String boxNo;
    /**
     * Location and related records are held as long ids, not as objects.
     */
    private long locationObj;
    private String archiveNum;
    private int billAmount;
    private long relatedId;
    private String fileSign;

    public String getBoxNo() {
        return boxNo;
    }

    public void setBoxNo(String boxNo) {
        this.boxNo = boxNo;
    }

    public long getLocationObj() {
        return locationObj;
    }

    public void setLocationObj(long locationObj) {
        this.locationObj = locationObj;
    }

    public String getArchiveNum() {
        return archiveNum;
    }

    public void setArchiveNum(String archiveNum) {
        this.archiveNum = archiveNum;
    }

    public int getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(int billAmount) {
        this.billAmount = billAmount;
    }

    public long getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(long relatedId) {
        this.relatedId = relatedId;
    }

    public String getFileSign() {
        return fileSign;
    }

    public void setFileSign(String fileSign) {
        this.fileSign = fileSign;
    }
}
