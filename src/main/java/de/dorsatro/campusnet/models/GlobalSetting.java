package de.dorsatro.campusnet.models;

/**
 * One entry of the administration service's GlobalSettings; Value holds the setting's value.
 */
public class GlobalSetting {

    public String Value;

}
