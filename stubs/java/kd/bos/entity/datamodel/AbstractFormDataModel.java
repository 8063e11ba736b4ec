// Stand-in for the host platform: a form's data model over one data object and its entries.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    private final Map<String, Integer> currentRowIndex = new HashMap<>();

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        EntityType type = entryType(entryName);
        if (!(type instanceof SubEntryType)) {
            return dataEntity.getDynamicObjectCollection(entryName);
        }
        String parentName = type.getParent().getName();
        DynamicObject parentRow = getEntryEntity(parentName).get(currentRowIndex.getOrDefault(parentName, 0));
        return parentRow.getDynamicObjectCollection(entryName);
    }

    /**
     * The stand-in raises no change events, so there is nothing to hold back while initialising.
     */
    public void beginInit() {
    }

    public void endInit() {
    }

    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRowIndex.put(entryName, rowIndex);
    }

    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    /**
     * Appends a row per setter row, with its seq; a reference field given an id gets the
     * referenced object.
     */
    public void batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter) {
        EntityType type = entryType(entryName);
        DynamicObjectCollection rows = getEntryEntity(entryName);
        List<String> fields = valueSetter.getFields();
        for (Object[] values : valueSetter.getRows()) {
            DynamicObject row = new DynamicObject(type);
            row.set("seq", rows.size() + 1);
            for (int i = 0; i < fields.size(); i++) {
                Object value = values[i];
                IDataEntityProperty prop = type.getFields().get(fields.get(i));
                if (prop instanceof BasedataProp && !(value instanceof DynamicObject)) {
                    value = HRBaseServiceHelper.loadReference(((BasedataProp) prop).getBaseEntityId(), value);
                }
                row.set(fields.get(i), value);
            }
            rows.add(row);
        }
    }

    private EntityType entryType(String entryName) {
        return ((MainEntityType) dataEntity.getDataEntityType()).getAllEntities().get(entryName);
    }
}
