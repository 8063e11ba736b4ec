// Stand-in for the host platform: a view with a page id, a parent view (or null) and a model; it keeps the notifications it was shown.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;

public class FormView implements IFormView {

    private final String pageId;

    private final IFormView parentView;

    private final IDataModel model;

    private final List<String> errorNotifications = new ArrayList<>();

    public FormView(String pageId, IFormView parentView, IDataModel model) {
        this.pageId = pageId;
        this.parentView = parentView;
        this.model = model;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    /**
     * The stand-in draws nothing; the model already holds the data to show.
     */
    @Override
    public void updateView(String key) {
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }
}
