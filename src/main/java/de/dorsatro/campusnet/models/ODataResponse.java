package de.dorsatro.campusnet.models;

/**
 * An OData answer {"value":[...]}; filled by Gson.
 */
public class ODataResponse<T> {

    public T[] value;

}
