/*
 * Stand-in for the platform's form data model: one DynamicObject (a new record or a stored one).
 * Setting a value tells the page's plug-ins (beforePropertyChanged, then propertyChanged). An entry
 * field is found in the entry whose rows hold it, else in the entry last worked on; read without a
 * row, it is the entry's current row. A field the metadata types as text keeps the text of what is set, a base data field
 * set by its id gets the record; an empty boolean field reads false. An id given in a batch of new
 * rows for a base data field (as the metadata declares it) becomes a reference to that record.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import host.Registry;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AbstractFormDataModel implements IDataModel {
    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> beforeChanged;
    private final Consumer<PropertyChangedArgs> changed;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;
    private final Map<String, IDataEntityProperty> properties = new HashMap<>();

    public AbstractFormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> beforeChanged, Consumer<PropertyChangedArgs> changed) {
        this.dataEntity = dataEntity;
        this.beforeChanged = beforeChanged;
        this.changed = changed;
    }

    /** Stand-in internals: the page shows another record (refresh). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        Object value = dataEntity.get(key);
        String entry = entryHolding(key);
        if (value == null && !dataEntity.containsProperty(key) && entry != null) {
            value = getValue(key, getEntryCurrentRowIndex(entry));
        }
        return value == null && "boolean".equals(fieldType(key)) ? Boolean.FALSE : value;
    }

    private String fieldType(String key) {
        return Registry.fieldType(dataEntity.getDynamicObjectType().getName(), key);
    }

    /** The value as the field's type holds it. */
    private Object typed(String key, Object value) {
        String type = fieldType(key);
        if (value == null || type == null || value instanceof DynamicObject || List.of("boolean", "date").contains(type)) {
            return value;
        }
        return "text".equals(type) ? String.valueOf(value) : BusinessDataServiceHelper.loadSingle(value, type);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryOf(key));
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        value = typed(key, value);
        PropertyChangedArgs args = new PropertyChangedArgs(new DynamicProperty(key), new ChangeData[]{new ChangeData(0, dataEntity, dataEntity.get(key), value)});
        beforeChanged.accept(args);
        dataEntity.set(key, value);
        changed.accept(args);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        value = typed(key, value);
        DynamicObject rowObject = getEntryEntity(entryOf(key)).get(row);
        PropertyChangedArgs args = new PropertyChangedArgs(new DynamicProperty(key), new ChangeData[]{new ChangeData(row, rowObject, rowObject.get(key), value)});
        beforeChanged.accept(args);
        rowObject.set(key, value);
        changed.accept(args);
    }

    /** The entry whose rows hold the field, else the entry last worked on. */
    public String entryOf(String key) {
        String entry = entryHolding(key);
        return entry != null ? entry : lastEntry;
    }

    /** Stand-in internals: the entry whose rows hold the field, or null. */
    public String entryHolding(String key) {
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) e.getValue()).stream().anyMatch(r -> r.containsProperty(key))) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        lastEntry = entryKey;
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        rows.untouched = false;
        return rows;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /** Stand-in internals: the user focuses a row. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** New rows with the setter's values, field by field. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getRows().size());
        for (int i = 0; i < rows.length; i++) {
            for (int f = 0; f < setter.getFields().size(); f++) {
                getEntryEntity(entryKey).get(rows[i]).set(setter.getFields().get(f), typed(entryKey, setter.getFields().get(f), typed(setter.getFields().get(f), setter.getRows().get(i)[f])));
            }
        }
        return rows;
    }

    /** A value as its field holds it: the id of a base data field becomes a reference to that record. */
    private Object typed(String entryKey, String field, Object value) {
        IDataEntityProperty property = getEntryEntity(entryKey).getDynamicObjectType().getProperty(field);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return new Store.Ref(((BasedataProp) property).getBaseEntityId(), value);
        }
        return value;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        // This stub gives any key a FieldProp, made on first use and then kept, so a setMustInput
        // call lasts for that key. The platform instead answers with the property the entity's
        // metadata declares, such as a BasedataProp or an EntryProp.
        return properties.computeIfAbsent(key, FieldProp::new);
    }
}
