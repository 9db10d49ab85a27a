/*
 * Collects eight string identifiers with the eafc_record_save and eafc_rs prefixes as shared
 * constants, so callers use one spelling of each.
 */
package kd.eafc.aruse.common.constant;

public class FormPageConstant {
    public final static String EAFC_RECORD_SAVE_PRT = "eafc_record_save_prt";
    public final static String EAFC_RECORD_SAVE = "eafc_record_save";
    public final static String EAFC_RS_PROCESS = "eafc_rs_process";
    public final static String EAFC_RS_BASEINFO = "eafc_rs_baseinfo";
    public final static String EAFC_RS_CHECK = "eafc_rs_check";
    public final static String EAFC_RS_RECORD = "eafc_rs_record";
    public final static String EAFC_RS_RECORDTAB = "eafc_rs_recordtab";
    public final static String EAFC_RS_SUCCESS = "eafc_rs_success";
}
