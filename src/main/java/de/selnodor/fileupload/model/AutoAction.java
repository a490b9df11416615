/*
 * Four automatic actions, stored as preference text and read by AppPreferences.
 */
package de.selnodor.fileupload.model;

public enum AutoAction {
    DISPLAY_LINKS, COPY_DEFAULT_LINK, COPY_BBCODE, COPY_HTML
}
