/*
 * Shared precompiled Kotlin regexes for reading strength-workout notes. The class is abstract and
 * only exposes these constants.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.opengym;

import kotlin.text.Regex;

public abstract class OpenGymStrengthNotesParser {
    public static final Regex bidiMarks = new Regex("[\\u061c\\u200e\\u200f\\u202A-\\u202E\\u2066-\\u2069]");
    public static final Regex blockSeparator = new Regex("\\n\\s*\\n+");
    public static final Regex effortSuffix = new Regex("\\s+\\((?:RIR|RPE) \\d+(?:[.,]\\d+)?\\)$");
    public static final Regex groupSeparator = new Regex("，|,(?=\\s|$)");
    /**
     * For "60 x 8+2", group 1 is "60" and group 2 is "8+2". A bare "12" leaves group 1 unset.
     */
    public static final Regex partPattern = new Regex("(?:(\\+?\\d+(?:[.,]\\d{1,2})?)\\s*[×xX*]\\s*)?(\\d+(?:\\+\\d+)*)");
    public static final Regex setPrefix = new Regex("^(?:[LR]\\s+(?:\\d|[–-])|\\+?\\d+(?:[.,]\\d+)?\\s*(?:[×xX*+]|(?:min|sec|m|s)\\b))");
    public static final Regex tagSuffix = new Regex("\\s+([A-Za-z]+)$");
}
