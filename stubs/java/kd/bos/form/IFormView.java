// Stand-in for the host platform: a form's view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    String getPageId();

    IFormView getParentView();

    IDataModel getModel();

    void showErrorNotification(String message);

    void updateView(String key);
}
