// Stand-in for the host platform: the data model behind a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    /**
     * @return an entry's rows; for a sub-entry, the rows under the current row of its entry
     */
    DynamicObjectCollection getEntryEntity(String entryName);
}
