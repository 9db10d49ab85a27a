/*
 * Fills the entry grid of a newly created form from a JSON array handed over in the open parameter
 * borrowUserData, one grid row per array element, copying the borrowuser, address, borrowphone and
 * loginpass values of each element into the matching row fields.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class GenBorrowUrlFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 1. 从页面打开参数中获取借阅用户数据（JSON 数组）
        String borrowUserData = getView().getFormShowParameter().getCustomParam("borrowUserData");

        // A missing or empty parameter leaves the default new data untouched, including any
        // default row.
        if (StringUtils.isEmpty(borrowUserData)) {
            return;
        }
        // 2. 解析 JSON 数组
        JSONArray borrowUserArray = JSONArray.parseArray(borrowUserData);
        if (borrowUserArray == null || borrowUserArray.isEmpty()) {
            return;
        }

        // 3. 清空默认的空行 (如果有的话)
        DynamicObjectCollection entryCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The grid is cleared only after the array is known to be non-empty, so with three JSON
        // objects the grid ends with exactly three rows and no leftover blank row.
        entryCollection.clear();

        // 4. 遍历数组，逐行填写数据到分录中
        for (int i = 0; i < borrowUserArray.size(); i++) {
            JSONObject userInfo = borrowUserArray.getJSONObject(i);

            // 创建新行
            int rowIndex = getModel().createNewEntryRow("entryentity");

            // 填写字段
            getModel().setValue("borrowuser", userInfo.getString("borrowuser"), rowIndex);
            getModel().setValue("address", userInfo.getString("address"), rowIndex);
            getModel().setValue("borrowphone", userInfo.getString("borrowphone"), rowIndex);
            getModel().setValue("loginpass", userInfo.getString("loginpass"), rowIndex);
        }
    }
}
