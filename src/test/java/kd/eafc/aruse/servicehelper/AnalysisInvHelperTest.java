/*
 * Checks that an AnalysisInvHelper built with XbrlEnum.INV_ORD_RECEIVER maps the JSON keys
 * InvoiceCode, InvoiceNumber and TaxIdOfSeller onto the model fields and reports form
 * eafc_invoice. It also checks that building one with INV_SPCL_RECEIVER throws KDBizException.
 */
package kd.eafc.aruse.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.eafc.aruse.common.enuz.XbrlEnum;
import kd.eafc.aruse.model.invoicerel.EafcAlyInvOrdinaryEntity;

class AnalysisInvHelperTest {

    @Test
    void parsesAnOrdinaryInvoiceIntoItsModel() throws Exception {
        AnalysisInvHelper helper = new AnalysisInvHelper(XbrlEnum.INV_ORD_RECEIVER);
        helper.parseJsonEntity(JSON.parseObject("{\"InvoiceCode\": \"0440\", \"InvoiceNumber\": \"1234\", \"TaxIdOfSeller\": \"9144\"}"));
        // The model is read back only after parseJsonEntity has filled it, and its fields are read
        // directly.
        EafcAlyInvOrdinaryEntity invoice = (EafcAlyInvOrdinaryEntity) helper.getAlsEntity();
        assertEquals("0440", invoice.invoice_code);
        assertEquals("1234", invoice.invoice_no);
        assertEquals("9144", invoice.saler_tax_no);
        assertEquals("eafc_invoice", helper.getFormId());
        assertThrows(KDBizException.class, () -> new AnalysisInvHelper(XbrlEnum.INV_SPCL_RECEIVER));
    }
}
