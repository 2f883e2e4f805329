package de.dorsatro.campusnet.models;

/**
 * The signed-in user as the administration service reports it; filled by Gson.
 */
public class UserContext {

    public long UserId;

}
