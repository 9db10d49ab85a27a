/*
 * Stand-in for the platform's IFormView: what a plug-in can do with its page. The runner's
 * host.FormView implements it.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    String getPageId();

    String getEntityId();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getView(String pageId);

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void download(String url);

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();

    Object invokeOperation(String operationKey);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void sendFormAction(IFormView view);

    void showMessage(String message, String detail, MessageTypes type);

    void showOperationResult(OperationResult result);
}
