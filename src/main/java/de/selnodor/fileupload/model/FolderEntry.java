/*
 * Immutable value holding one folder listing row as five strings, size and hit count included as
 * text. The constructor rejects null for every field, and equals, hashCode and toString all use
 * the same five fields, so two entries with identical text behave as the same key in maps and
 * sets.
 */
package de.selnodor.fileupload.model;

import java.io.Serializable;

public final class FolderEntry implements Serializable {
    private final String name;
    private final String timestamp;
    private final String sizeMb;
    private final String hits;
    private final String linkInfoUrl;

    /**
     * Each Kotlin runtime check throws, naming the parameter, when its argument is null, so a
     * built entry never holds a null field.
     */
    public FolderEntry(String name, String timestamp, String sizeMb, String hits, String linkInfoUrl) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(name, "name");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(timestamp, "timestamp");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(sizeMb, "sizeMb");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(hits, "hits");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(linkInfoUrl, "linkInfoUrl");
        this.name = name;
        this.timestamp = timestamp;
        this.sizeMb = sizeMb;
        this.hits = hits;
        this.linkInfoUrl = linkInfoUrl;
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference returns true at once; otherwise the other object must be a
        // FolderEntry whose five fields are each equal, and anything else, null included, gives
        // false.
        if (this != obj) {
            if (obj instanceof FolderEntry) {
                FolderEntry folderEntry = (FolderEntry) obj;
                if (kotlin.jvm.internal.Intrinsics.areEqual(this.name, folderEntry.name) && kotlin.jvm.internal.Intrinsics.areEqual(this.timestamp, folderEntry.timestamp) && kotlin.jvm.internal.Intrinsics.areEqual(this.sizeMb, folderEntry.sizeMb) && kotlin.jvm.internal.Intrinsics.areEqual(this.hits, folderEntry.hits) && kotlin.jvm.internal.Intrinsics.areEqual(this.linkInfoUrl, folderEntry.linkInfoUrl)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final String getHits() {
        return this.hits;
    }

    public final String getLinkInfoUrl() {
        return this.linkInfoUrl;
    }

    public final String getName() {
        return this.name;
    }

    public final String getSizeMb() {
        return this.sizeMb;
    }

    public final String getTimestamp() {
        return this.timestamp;
    }

    @Override
    public int hashCode() {
        // Folds the fields in order with multiplier 31, a null field counting as 0; for fields
        // with hashes a and b the running value is (a*31+b)*31, and integer overflow simply wraps.
        int hashCode = (name != null ? name.hashCode() : 0) * 31;
        hashCode = (hashCode + (timestamp != null ? timestamp.hashCode() : 0)) * 31;
        hashCode = (hashCode + (sizeMb != null ? sizeMb.hashCode() : 0)) * 31;
        hashCode = (hashCode + (hits != null ? hits.hashCode() : 0)) * 31;
        return hashCode + (linkInfoUrl != null ? linkInfoUrl.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "FolderEntry(name=" + this.name + ", timestamp=" + this.timestamp + ", sizeMb=" + this.sizeMb + ", hits=" + this.hits + ", linkInfoUrl=" + this.linkInfoUrl + ")";
    }
}
