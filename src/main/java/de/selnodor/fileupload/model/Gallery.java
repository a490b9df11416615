/*
 * Named gallery with a numeric id, ordered by name but equal only when both id and name match;
 * toString gives just the name.
 */
package de.selnodor.fileupload.model;

import java.io.Serializable;

public final class Gallery implements Serializable, Comparable {
    private long id;
    private String name;

    public Gallery(long id, String name) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(name, "name");
        this.id = id;
        this.name = name;
    }

    /**
     * Plain String.compareTo, so ordering is case-sensitive: "Zoo" sorts before "art" because
     * uppercase letters have lower code points.
     */
    public int compareNames(Gallery gallery) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(gallery, "other");
        return this.name.compareTo(gallery.name);
    }

    public final long getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public int compareTo(Object obj) {
        // Casts without a type check, so comparing against anything but a Gallery throws
        // ClassCastException.
        return compareNames((Gallery) obj);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Gallery) {
                Gallery gallery = (Gallery) other;
                if (this.id == gallery.id && kotlin.jvm.internal.Intrinsics.areEqual(this.name, gallery.name)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // XORs the id's high and low 32 bits into one int, then mixes in the name hash; id 5 with
        // name hash h gives 5*31+h.
        return (((int) (id ^ (id >>> 32))) * 31) + (name != null ? name.hashCode() : 0);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
