/*
 * Converts lists for callers: ids of any kind become Long through their text, and the elements of
 * a fastjson array go into a typed list.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

/**
 * 集合工具
 */
public class CollectionUtil {

    /**
     * 转为Long列表
     */
    public static List<Long> convertToLongList(List<Object> list) {
        // Each item's text is parsed, so a null item throws NullPointerException and non-numeric
        // text throws NumberFormatException.
        return list.stream().map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
    }

    /**
     * JSON数组转为列表，元素原样保留
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> convertObjectArrayToObjectList(JSONArray array) {
        List<T> list = new ArrayList<>();
        for (Object item : array) {
            // The cast is unchecked, so a wrong element type fails only where the caller uses the
            // element.
            list.add((T) item);
        }
        return list;
    }
}
