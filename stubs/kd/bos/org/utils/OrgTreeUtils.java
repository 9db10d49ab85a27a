/*
 * Stand-in for the platform's OrgTreeUtils: how an org tree names its nodes, a format with
 * "{number}" and "{name}" taken from the setting "kd.org.treenode.format" (default "{name}").
 */
package kd.bos.org.utils;

public class OrgTreeUtils {

    public static String getOrgTreeNodeFormat() {
        return System.getProperty("kd.org.treenode.format", "{name}");
    }

    public static String formatOrgTreeNodeName(String number, String name, String format) {
        return format.replace("{number}", String.valueOf(number)).replace("{name}", String.valueOf(name));
    }
}
