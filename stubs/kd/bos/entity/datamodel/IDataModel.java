/*
 * Stand-in for the platform's IDataModel: the data of a page.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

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

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    IDataEntityProperty getProperty(String key);
}
