/*
 * Stand-in for the platform's OrgTreeParam: which org view a tree is asked of, by its number.
 */
package kd.bos.org.model;

public class OrgTreeParam {
    private String orgViewNumber;

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }
}
