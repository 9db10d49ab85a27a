/*
 * Lists the XBRL configurations for received documents, each pairing a configuration id, an
 * implementation name, a localized label, a file-name prefix and an optional model class.
 * checkFileName uses the prefixes to decide whether a file name belongs to any of them.
 */
package kd.eafc.aruse.common.enuz;

import kd.bos.dataentity.resource.ResManager;
import kd.eafc.aruse.model.invoicerel.EafcAlyInvOrdinaryEntity;

/**
 * @Function xbrl配置id
 */
public enum XbrlEnum {
    /**
     * Arguments follow the constructor order configId, implement, desc, logo, modelClazz, so the
     * fourth value is the file-name prefix. This is the only constant with a model class; the rest
     * pass null.
     */
    INV_ORD_RECEIVER("inv_ord_receiver", "invOrdReceiverXbrl", ResManager.loadKDString("增值税电子普通发票（接收方）", "XbrlEnum_0", "eafc-aruse", new Object[0]), "inv_ord", EafcAlyInvOrdinaryEntity.class),
    INV_SPCL_RECEIVER("inv_spcl_receiver", "invSpclReceiverXbrl", ResManager.loadKDString("增值税电子专用发票（接收方）", "XbrlEnum_1", "eafc-aruse", new Object[0]), "inv_spcl", null),
    INV_TLF_RECEIVER("inv_tlf_receiver", "invTlfReceiverXbrl", ResManager.loadKDString("收费公路通行费增值税电子普通发票（接收方）", "XbrlEnum_2", "eafc-aruse", new Object[0]), "inv_tlf", null),
    NTREV_GPM_RECEIVER("ntrev_gpm_receiver", "ntrevGpmReceiverXbrl", ResManager.loadKDString("电子非税收入一般缴款书（接收方", "XbrlEnum_3", "eafc-aruse", new Object[0]), "ntrev_gpm", null),
    RAI_RECEIVER("rai_receiver", "raiReceiverXbrl", ResManager.loadKDString("电子发票（铁路电子客票）（接收方）", "XbrlEnum_4", "eafc-aruse", new Object[0]), "rai", null),
    ATR_RECEIVER("atr_receiver", "atrReceiverXbrl", ResManager.loadKDString("电子发票（航空运输电子客票行程单）（接收方）", "XbrlEnum_5", "eafc-aruse", new Object[0]), "atr", null),
    BKER_RECEIVER("bker_receiver", "bkerReceiverXbrl", ResManager.loadKDString("银行电子回单（接收方）", "XbrlEnum_6", "eafc-aruse", new Object[0]), "bker", null),
    BKRS_RECEIVER("bkrs_receiver", "bkrsReceiverXbrl", ResManager.loadKDString("银行电子对账单", "XbrlEnum_7", "eafc-aruse", new Object[0]), "bkrs", null);

    String configId;
    String logo;
    String implement;
    String desc;
    Class<?> modelClazz;

    XbrlEnum(String configId, String implement, String desc, String logo, Class<?> modelClazz) {
        this.logo = logo;
        this.configId = configId;
        this.implement = implement;
        this.desc = desc;
        this.modelClazz = modelClazz;
    }

    public String getConfigId() {
        return configId;
    }

    public String getImplement() {
        return implement;
    }

    public String getDesc() {
        return desc;
    }

    public String getLogo() {
        return logo;
    }

    /**
     * @param fileName the file name
     * @return true if match
     */
    public static boolean checkFileName(String fileName) {
        // Returns true on the first prefix the name starts with; for example "inv_spcl_001.xml"
        // matches through "inv_spcl". A name with no known prefix gives false, and a null name
        // throws NullPointerException.
        for (XbrlEnum xbrlEnum : values()) {
            String logo = xbrlEnum.getLogo();
            if (fileName.startsWith(logo)) {
                return true;
            }
        }
        return false;
    }

    public Class<?> getModelClazz() {
        return modelClazz;
    }
}
