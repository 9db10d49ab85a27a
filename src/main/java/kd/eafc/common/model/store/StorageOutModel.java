/*
 * Mutable bean for an outbound storage request: header values about the applicant, organization,
 * carrier, return and remark, plus a list of StorageOutItemModel lines. The accessors do no
 * checking or copying: setItemList stores the list it is given, and getItemList returns that same
 * list, or null until one is set. The long ids and the int total read zero until set.
 */
package kd.eafc.common.model.store;

import java.util.Date;
import java.util.List;

/**
 * 出库申请
 */
public class StorageOutModel {
    private String applyNo;
    private long applicant;
    private long applyOrg;
    private Date applyTime;
    private String type;
    private String carrierType;
    private String manuscript;
    /**
     * giveBack is a string and giveBackDate a separate date; nothing in this class ties one to the
     * other.
     */
    private String giveBack;
    private Date giveBackDate;
    private String remark;
    /**
     * A plain int set on its own and not derived from itemList, so callers keep it consistent with
     * the items' bill amounts.
     */
    private int totalAmount;
    private List<StorageOutItemModel> itemList;

    public String getApplyNo() {
        return applyNo;
    }

    public void setApplyNo(String applyNo) {
        this.applyNo = applyNo;
    }

    public long getApplicant() {
        return applicant;
    }

    public void setApplicant(long applicant) {
        this.applicant = applicant;
    }

    public long getApplyOrg() {
        return applyOrg;
    }

    public void setApplyOrg(long applyOrg) {
        this.applyOrg = applyOrg;
    }

    public Date getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(Date applyTime) {
        this.applyTime = applyTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCarrierType() {
        return carrierType;
    }

    public void setCarrierType(String carrierType) {
        this.carrierType = carrierType;
    }

    public String getManuscript() {
        return manuscript;
    }

    public void setManuscript(String manuscript) {
        this.manuscript = manuscript;
    }

    public String getGiveBack() {
        return giveBack;
    }

    public void setGiveBack(String giveBack) {
        this.giveBack = giveBack;
    }

    public Date getGiveBackDate() {
        return giveBackDate;
    }

    public void setGiveBackDate(Date giveBackDate) {
        this.giveBackDate = giveBackDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }

    public List<StorageOutItemModel> getItemList() {
        return itemList;
    }

    public void setItemList(List<StorageOutItemModel> itemList) {
        this.itemList = itemList;
    }
}
