/*
 * Invoice model bound to form eafc_invoice that adds the invoice type and seller tax id keys to
 * the inherited code and number; all four fields are strings.
 */
package kd.eafc.aruse.model.invoicerel;

import kd.eafc.aruse.common.enuz.TypeEnum;
import kd.eafc.aruse.model.annotation.DataEntity;
import kd.eafc.aruse.model.annotation.JsonDataProperty;

/**
 * @Function 增值税电子普通发票（接收方）解析模型
 */
@DataEntity("eafc_invoice")
public class EafcAlyInvOrdinaryEntity extends BaseInvEntity {

    @JsonDataProperty(value = "TypeOfInvoice", type = TypeEnum.String_Type)
    public String invoice_type;

    @JsonDataProperty(value = "TaxIdOfSeller", type = TypeEnum.String_Type)
    public String saler_tax_no;
}
