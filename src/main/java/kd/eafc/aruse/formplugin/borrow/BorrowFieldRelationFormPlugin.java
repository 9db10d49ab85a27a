/*
 * Edits an entry grid whose rows pair a source field of a business bill with a target custom field
 * of the borrow apply bill. Clicking a row's source or target name cell opens a modal picker,
 * passing the row index as CUS_CURRENT_ROW; the picker hands it back, and closedCallBack writes
 * the chosen field into that same row. The business bill comes from the eafc_billid of
 * fpy_business_type, so no picker opens until that is chosen. A target can only be picked after
 * the row's source field number is set, because target candidates are filtered by the source
 * field's property type.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.MetadataUtil;
import kd.eafc.common.util.StringUtil;

public class BorrowFieldRelationFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    /**
     * Action ids of the two picker callbacks; closedCallBack compares against string literals with
     * these same values.
     */
    private static final String CLOSE_BACK_CUSTOM_SRC = "CLOSE_BACK_CUSTOM_SRC";
    private static final String CLOSE_BACK_CUSTOM_TAR = "CLOSE_BACK_CUSTOM_TAR";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both name cells get click listeners so clicking either text field reaches click.
        TextEdit srcFieldName = this.getControl("fpy_src_fieldname");
        TextEdit tarFieldName = this.getControl("fpy_tar_fieldname");
        srcFieldName.addClickListener(this);
        tarFieldName.addClickListener(this);
    }

    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The current row is read before the key check so the picker knows which entry row it will
        // fill.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if ("fpy_src_fieldname".equals(key) || "fpy_tar_fieldname".equals(key)) {
            DynamicObject businessType = (DynamicObject) this.getModel().getValue("fpy_business_type");
            // Without a business type there is no bill whose fields could be listed, so both
            // pickers are blocked with a tip.
            if (businessType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("配置前先选择三级门类!", "BorrowFieldRelationFormPlugin_0", "eafc-aruse"));
                return;
            }
            if ("fpy_src_fieldname".equals(key)) {
                this.openAttributePage("fpy_src_fieldname", currentRowIndex);
            } else if ("fpy_tar_fieldname".equals(key)) {
                this.openAttributePage("fpy_tar_fieldname", currentRowIndex);
            }
        }
    }

    private void openAttributePage(String attributeType, int rowIndex) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("CUS_CURRENT_ROW", String.valueOf(rowIndex));
        DynamicObject businessType = (DynamicObject) this.getModel().getValue("fpy_business_type");
        String busFormId = businessType.getString("eafc_billid");
        // Metadata of the business bill, used to resolve the source field number and, for the
        // source picker, its display name.
        MainEntityType busFormDt = EntityMetadataCache.getDataEntityType(busFormId);
        if ("fpy_tar_fieldname".equals(attributeType)) {
            String srcFieldNum = (String) this.getModel().getValue("fpy_src_fieldnum", rowIndex);
            String srcFieldName = (String) this.getModel().getValue("fpy_src_fieldname", rowIndex);
            // The source property is resolved from the row's stored field number; a null result
            // means no usable source is set, and target selection stops with a tip.
            DynamicProperty srcProperty = (DynamicProperty) MetadataUtil.getDynamicPropertyByField(busFormDt, srcFieldNum);
            if (srcProperty == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择来源字段!", "BorrowFieldRelationFormPlugin_3", "eafc-aruse"));
                return;
            }
            Class<?> srcPropType = srcProperty.getPropertyType();
            parameter.setCaption(ResManager.loadKDString("借阅单字段", "BorrowFieldRelationFormPlugin_1", "eafc-aruse"));
            parameter.setCustomParam("CUS_TYPE", "BORROW_FIELD_TAR_REL_FORM");
            MainEntityType borrowApplyMeta = EntityMetadataCache.getDataEntityType("eafc_aruse_borrow_apply");
            // Target candidates are the properties of the eafc_entry_cb entry on the borrow apply
            // bill.
            EntryProp cusEntryProp = (EntryProp) borrowApplyMeta.getProperty("eafc_entry_cb");
            DynamicObjectType entryType = cusEntryProp.getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection entityProperties = entryType.getProperties();
            // Collects target field numbers already used in other rows so one target is not mapped
            // twice; the current row is left out so its own target stays selectable.
            List<String> existList = new ArrayList<>();
            int entrySize = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entrySize; i++) {
                String tmpVal = (String) this.getModel().getValue("fpy_tar_fieldnum", i);
                if (i != rowIndex) {
                    existList.add(tmpVal);
                }
            }
            JSONArray jsonArray = new JSONArray();
            for (IDataEntityProperty prop : entityProperties) {
                String name = prop.getName();
                String displayName = prop.getDisplayName() == null ? "" : prop.getDisplayName().getLocaleValue();
                // Skips id, seq, entityid, multilanguagetext and any property without a display
                // name; of the rest, only names starting with eafc_cus_ are offered.
                if (!"id".equals(name) && !"seq".equals(name) && !"entityid".equals(name) && !"multilanguagetext".equals(name) && !StringUtil.isBlank(displayName)) {
                    Class<?> tarPropType = prop.getPropertyType();
                    if (name.startsWith("eafc_cus_")) {
                        // A candidate's type must equal the source type, with one exception: an
                        // ILocaleString source may map to a String target. So an ILocaleString
                        // source accepts a String target, while a String source rejects an
                        // ILocaleString target.
                        boolean typeMismatch = false;
                        if (srcPropType != prop.getPropertyType()) {
                            typeMismatch = true;
                        }
                        if (srcPropType == ILocaleString.class && String.class == tarPropType) {
                            typeMismatch = false;
                        }
                        if (!typeMismatch && !existList.contains(name)) {
                            // Each candidate is sent as a displayName and number pair; the
                            // picker's reply is read as name and number in closedCallBack.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("displayName", displayName);
                            jsonObject.put("number", name);
                            jsonArray.add(jsonObject);
                        }
                    }
                }
            }
            // The filtered candidate list goes to fpy_base_codelist_dyui as CUS_TYPE_1.
            parameter.setCustomParam("CUS_TYPE_1", jsonArray);
            parameter.setFormId("fpy_base_codelist_dyui");
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BACK_CUSTOM_TAR"));
            this.getView().showForm(parameter);
        } else if ("fpy_src_fieldname".equals(attributeType)) {
            // The caption is set twice; the business bill's display name set below is the one that
            // stays.
            parameter.setCaption(ResManager.loadKDString("选择字段", "BorrowFieldRelationFormPlugin_2", "eafc-aruse"));
            String localeValue = busFormDt.getDisplayName().getLocaleValue();
            parameter.setFormId("eafc_coderule_attr");
            parameter.setCustomParam("CUS_TYPE", "BORROW_FIELD_SRC_REL_FORM");
            // The source picker receives the business bill's form id and works out the field list
            // itself.
            parameter.setCustomParam("CUS_TYPE_1", busFormId);
            parameter.setCaption(localeValue);
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BACK_CUSTOM_SRC"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        evt.getItemKey();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("CLOSE_BACK_CUSTOM_SRC".equals(actionId)) {
            // The picker returns CUS_CURRENT_ROW as a string, which is parsed back into the row
            // index that receives the values.
            Map<String, Object> returnData = (Map) evt.getReturnData();
            if (returnData == null) {
                return;
            }
            int currentRow = Integer.parseInt((String) returnData.get("CUS_CURRENT_ROW"));
            String valueatribute = (String) returnData.get("valueatribute");
            String valueatributeshow = (String) returnData.get("valueatributeshow");
            String displayText = (String) returnData.get("displayText");
            // displayText fills both the source name and the target column name, while
            // valueatribute becomes the source number that openAttributePage later resolves to
            // find the source type.
            this.getModel().setValue("fpy_src_fieldname", displayText, currentRow);
            this.getModel().setValue("fpy_src_fieldnum", valueatribute, currentRow);
            this.getModel().setValue("fpy_tar_colname", displayText, currentRow);
        } else if ("CLOSE_BACK_CUSTOM_TAR".equals(actionId)) {
            Map<String, Object> returnData = (Map) evt.getReturnData();
            if (returnData == null) {
                return;
            }
            int currentRow = Integer.parseInt((String) returnData.get("CUS_CURRENT_ROW"));
            String name = (String) returnData.get("name");
            String number = (String) returnData.get("number");
            // The stored target number is what the duplicate check in openAttributePage compares
            // other rows against.
            this.getModel().setValue("fpy_tar_fieldname", name, currentRow);
            this.getModel().setValue("fpy_tar_fieldnum", number, currentRow);
        }
    }
}
