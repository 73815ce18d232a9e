// Stand-in for the extension runtime's Java API (the host is not here): an ActionScript value.
// It holds an int, a Number, a Boolean, a String, or an instance of one of the ActionScript classes
// the extensions build, whose constructor arguments become its properties.
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps one Java value that the getAs methods return only when its type matches (getAsDouble also
 * takes an int). Unlike AIR, no factory checks the thread, only Error and flash.geom.Rectangle can
 * be built, an omitted Rectangle argument is missing rather than 0, and Error's code is property
 * id, not errorID.
 */
public class FREObject
{
    private static final Map<String, String[]> CONSTRUCTOR_PROPERTIES = new HashMap<String, String[]>();
    static {
        CONSTRUCTOR_PROPERTIES.put("Error", new String[] {"message", "id"});
        CONSTRUCTOR_PROPERTIES.put("flash.geom.Rectangle", new String[] {"x", "y", "width", "height"});
    }

    private final Object mValue;
    private final Map<String, FREObject> mProperties = new HashMap<String, FREObject>();

    protected FREObject(Object value)
    {
        mValue = value;
    }

    public static FREObject newObject(int value) throws FREWrongThreadException
    {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException
    {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException
    {
        return new FREObject(value);
    }

    public static FREObject newObject(String value) throws FREWrongThreadException
    {
        return new FREObject(value);
    }

    public static FREObject newObject(String className, FREObject[] constructorArgs)
        throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException,
               FRENoSuchNameException, FREWrongThreadException
    {
        String[] names = CONSTRUCTOR_PROPERTIES.get(className);
        if (names == null) {
            throw new FRENoSuchNameException("No such class: " + className);
        }
        if (constructorArgs == null || constructorArgs.length > names.length) {
            throw new FREASErrorException("Wrong argument count for " + className);
        }
        FREObject object = new FREObject(null);
        for (int i = 0; i < constructorArgs.length; ++i) {
            if (constructorArgs[i] == null) {
                throw new FREInvalidObjectException("Argument " + i + " of " + className + " is null");
            }
            object.mProperties.put(names[i], constructorArgs[i]);
        }
        return object;
    }

    public int getAsInt() throws FRETypeMismatchException
    {
        if (!(mValue instanceof Integer)) {
            throw new FRETypeMismatchException("Not an int: " + mValue);
        }
        return (Integer) mValue;
    }

    public double getAsDouble() throws FRETypeMismatchException
    {
        if (!(mValue instanceof Number)) {
            throw new FRETypeMismatchException("Not a Number: " + mValue);
        }
        return ((Number) mValue).doubleValue();
    }

    public boolean getAsBool() throws FRETypeMismatchException
    {
        if (!(mValue instanceof Boolean)) {
            throw new FRETypeMismatchException("Not a Boolean: " + mValue);
        }
        return (Boolean) mValue;
    }

    public String getAsString() throws FRETypeMismatchException
    {
        if (!(mValue instanceof String)) {
            throw new FRETypeMismatchException("Not a String: " + mValue);
        }
        return (String) mValue;
    }

    public FREObject getProperty(String propertyName) throws FRENoSuchNameException
    {
        FREObject property = mProperties.get(propertyName);
        if (property == null) {
            throw new FRENoSuchNameException("No such property: " + propertyName);
        }
        return property;
    }
}
