/*
 * Supplies the invoice code and number fields, bound to the JSON keys InvoiceCode and
 * InvoiceNumber, which subclasses inherit beside their own annotated fields.
 */
package kd.eafc.aruse.model.invoicerel;

import kd.eafc.aruse.common.enuz.TypeEnum;
import kd.eafc.aruse.model.annotation.JsonDataProperty;

/**
 * @Function 发票解析模型基类：各类发票共有的发票代码、发票号码
 */
public class BaseInvEntity {

    @JsonDataProperty(value = "InvoiceCode", type = TypeEnum.String_Type)
    public String invoice_code;

    @JsonDataProperty(value = "InvoiceNumber", type = TypeEnum.String_Type)
    public String invoice_no;
}
