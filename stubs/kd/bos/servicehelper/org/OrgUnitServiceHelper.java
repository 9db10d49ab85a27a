/*
 * Stand-in for the platform's OrgUnitServiceHelper: org structure rows are sorted by their long number.
 */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    public static String getOrgStructureSortFields() {
        return "longnumber";
    }
}
