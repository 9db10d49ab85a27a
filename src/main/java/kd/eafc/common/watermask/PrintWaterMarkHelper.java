/*
 * Turns a configured setting that holds watermark JSON into a WaterMark, or builds a fixed
 * default; the two are independent and callers choose between them.
 */
package kd.eafc.common.watermask;

import com.alibaba.fastjson.JSON;

import kd.bos.form.watermark.WaterMark;
import kd.eafc.common.helper.ConfigHelper;

/**
 * 水印设置：参数值为水印的JSON
 */
public class PrintWaterMarkHelper {

    /**
     * 参数中的水印设置，未设置时返回null
     */
    public static WaterMark getWaterMarkInfoFromSetting(String settingKey) {
        String json = ConfigHelper.getValueIfEmpty(settingKey, null);
        // An unset value returns null without parsing; a set value must be JSON whose keys match
        // WaterMark properties.
        return json == null ? null : JSON.parseObject(json, WaterMark.class);
    }

    /**
     * 默认水印：24号灰色字
     */
    public static WaterMark getDefaultWaterMark() {
        WaterMark waterMark = new WaterMark();
        waterMark.setFontSize(24);
        waterMark.setColor("#999999");
        return waterMark;
    }
}
