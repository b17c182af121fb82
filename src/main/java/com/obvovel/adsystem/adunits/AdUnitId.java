/*
 * Immutable key that pairs an ad unit id string with a category. Equality and hashing use both
 * fields, so two ids that differ only in category are different keys in the service's unit map.
 */
package com.obvovel.adsystem.adunits;

import java.util.Objects;

public class AdUnitId {

    private final String id;
    private final String category;

    public AdUnitId(String id, String category) {
        this.id = id;
        this.category = category;
    }

    public String GetStringId() {
        return id;
    }

    public String GetCategory() {
        return category;
    }

    /**
     * Null fields match each other through Objects.equals, and instanceof lets subclass instances
     * compare equal too.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdUnitId)) return false;
        AdUnitId that = (AdUnitId) o;
        return Objects.equals(id, that.id) && Objects.equals(category, that.category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, category);
    }

    @Override
    public String toString() {
        return "{" +
                " id='" + id + "\'" +
                ", category='" + category + "\'" +
                " }";
    }
}
