/*
 * Plain data holder for a generated document's IDs, file name, creation time and target entity,
 * without Parcelable support.
 */
package de.dorsatro.campusnet.models;

import java.util.Date;

/**
 * Model für ein generiertes Dokument
 */
public class GeneratedDocument {

    public long DocumentTemplateId;
    public Date Created;
    public long ID;
    public String FileName;
    public String TargetEntityName;
    public long GenerationTaskId;
    public String TargetEntitySource;
    public String TargetEntityId;

}
