/*
 * Stand-in for the platform's IDataModel: the data of a page.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);
}
