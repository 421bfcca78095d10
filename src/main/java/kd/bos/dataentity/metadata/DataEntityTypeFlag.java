/*
 * Type-kind enum that gives each constant an int code from 0 to 4; forValue does the reverse
 * lookup through a lazily built map.
 */
package kd.bos.dataentity.metadata;

import java.util.HashMap;

public enum DataEntityTypeFlag {

    Class(0),
    
    Abstract(1),
    
    Final(2),
    
    Interface(3),
    
    Primitive(4);

    private int intValue;
    
    private static HashMap<Integer, DataEntityTypeFlag> mappings;
    /**
     * Built on demand because each constant's constructor registers itself before static
     * initialisers run.
     */
    private static synchronized HashMap<Integer, DataEntityTypeFlag> getMappings() {
        if (mappings == null) {
            mappings = new HashMap<Integer, DataEntityTypeFlag>();
        }
        return mappings;
    }

    DataEntityTypeFlag(int value) {
        intValue = value;
        DataEntityTypeFlag.getMappings().put(value, this);
    }

    public int getValue() {
        return intValue;
    }

    /**
     * Unknown codes, such as 5, return null.
     */
    public static DataEntityTypeFlag forValue(int value) {
        return getMappings().get(value);
    }
}
