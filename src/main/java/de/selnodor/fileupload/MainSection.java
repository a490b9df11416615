/*
 * Names the three sections that MainActivity.selectSection maps to bottom navigation items.
 */
package de.selnodor.fileupload;

public enum MainSection {
    HISTORY, GALLERIES, SETTINGS
}
