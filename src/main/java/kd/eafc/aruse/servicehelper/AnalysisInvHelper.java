/*
 * Builds an invoice entity of the model class held by an XbrlEnum and fills its public fields from
 * a JSON object, driven by field annotations. The constructor creates one instance.
 * parseJsonEntity writes into that same instance, which getAlsEntity then returns. getFormId reads
 * the class-level DataEntity annotation. Parsing a second JSON object overwrites values on the
 * same instance rather than producing a new entity.
 */
package kd.eafc.aruse.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.eafc.aruse.common.enuz.TypeEnum;
import kd.eafc.aruse.common.enuz.XbrlEnum;
import kd.eafc.aruse.model.annotation.DataEntity;
import kd.eafc.aruse.model.annotation.JsonDataProperty;
import kd.eafc.aruse.model.invoicerel.BaseInvEntity;

import org.apache.commons.lang3.StringUtils;

public class AnalysisInvHelper {

    BaseInvEntity alsEntity;
    Class<?> alsClazz;


    public AnalysisInvHelper(XbrlEnum xbrlEnum) {

        if(xbrlEnum.getModelClazz() == null){
            //抛出一个异常
            throw new KDBizException(ResManager.loadKDString("解析类为空体,无法解析","AnalysisInvHelper_0","eafc-aruse",new Object[0]));
        }
        this.alsClazz = xbrlEnum.getModelClazz();
        try {
            // newInstance needs an accessible no-argument constructor. A model class that is not a
            // BaseInvEntity fails the cast with ClassCastException, which this catch does not
            // handle.
            this.alsEntity = (BaseInvEntity)alsClazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(ResManager.loadKDString("alsEntity生成出错,无法解析","AnalysisInvHelper_1","eafc-aruse",new Object[0]));
        }
    }

    public void parseJsonEntity(JSONObject alyJsonObject) throws NoSuchFieldException, IllegalAccessException {
        // getFields returns only public fields, inherited ones included, so non-public fields are
        // never filled.
        Field fields[] = alsClazz.getFields();
        for (Field field : fields) {
            JsonDataProperty jsonProperty = field.getAnnotation(JsonDataProperty.class);
            if (jsonProperty == null)
                continue;
            String jsonKey = jsonProperty.value();
            // A field annotated with a blank key is skipped and keeps its constructed value.
            if (StringUtils.isBlank(jsonKey))
                continue;
            TypeEnum type = jsonProperty.type();
            String format = jsonProperty.format();
            Field nameField = alsClazz.getField(field.getName());
            if (type == TypeEnum.String_Type) {
                // getString yields null for a missing key, so an absent key sets the field to
                // null.
                String inpVal = alyJsonObject.getString(jsonKey);
                nameField.set(this.alsEntity, inpVal);
            } else if (type == TypeEnum.Boolean_Type) {
                if ("Y/N".equals(format)) {
                    // value is read but not assigned to the entity
                    alyJsonObject.getString(jsonKey);
                }
            }
        }
    }


    public BaseInvEntity getAlsEntity() {
        return this.alsEntity;
    }

    /**
     * Returns null when the model class has no DataEntity annotation.
     */
    public String getFormId() {
        if(this.alsClazz != null){
            DataEntity annotation = this.alsClazz.getAnnotation(DataEntity.class);
            if(annotation != null)
                return annotation.value();
        }
        return null;
    }
}
