/*
 * Subclasses FileProvider and exposes its authority string as a static field.
 */
package de.dorsatro.campusnet.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
    public static String authority = "de.dorsatro.campusnet.tuda.GenericFileProvider";
}
