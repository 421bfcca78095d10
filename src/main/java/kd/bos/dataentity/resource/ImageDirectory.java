/*
 * Maps each image directory kind to an integer code; forValue finds the constant for a code
 * through a shared map that each constant fills from its constructor.
 */
package kd.bos.dataentity.resource;

public enum ImageDirectory{
	Gui(1),
	Web(2);
	
    private ImageDirectory(int value){
        intValue = value;
        getMappings().put(value, this);
    }
    public int getValue() {
        return intValue;
    }
    public static ImageDirectory forValue(int value) {
        // An unknown code, such as 3, gives null.
        return getMappings().get(value);
    }
    private static java.util.HashMap<Integer, ImageDirectory> mappings;
    /**
     * The map is created on first use because the constants run their constructors before static
     * field initialisers would run.
     */
    private synchronized static java.util.HashMap<Integer, ImageDirectory> getMappings(){
        if (mappings == null){
            mappings = new java.util.HashMap<Integer, ImageDirectory>();
        }
        return mappings;
    }
    private int intValue;
}
