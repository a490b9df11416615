/*
 * Failure kinds that the gallery loading tasks report to their listeners.
 */
package de.selnodor.fileupload.gallery;

public enum FetchError
{
    LoginFailed,
    NetworkError,
    Aborted
}
