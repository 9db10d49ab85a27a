/*
 * Immutable pair of a business type number and the form id read from its eafc_billid field, built
 * by BusinessTypeConfig.
 */
package kd.eafc.common.dto.category;

/**
 * 档案业务类型：编码与其单据标识
 */
public class BusinessTypeDto {

    private final String number;
    private final String formId;

    public BusinessTypeDto(String number, String formId) {
        this.number = number;
        this.formId = formId;
    }

    public String getNumber() {
        return number;
    }

    public String getFormId() {
        return formId;
    }
}
