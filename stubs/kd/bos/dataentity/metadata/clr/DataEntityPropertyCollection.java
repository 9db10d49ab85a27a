/*
 * Stand-in for the platform's DataEntityPropertyCollection: the properties of a type, found by name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public IDataEntityProperty get(String name) {
        return stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }
}
