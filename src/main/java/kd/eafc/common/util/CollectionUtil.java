package kd.eafc.common.util;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 集合工具
 */
public class CollectionUtil {

    /**
     * 转为Long列表
     */
    public static List<Long> convertToLongList(List<Object> list) {
        return list.stream().map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
    }
}
