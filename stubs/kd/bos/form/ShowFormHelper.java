/*
 * Stand-in for the platform's ShowFormHelper: the parameter of a bill form's list.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(isLookUp);
        return parameter;
    }
}
