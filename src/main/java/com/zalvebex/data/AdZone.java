/*
 * Represents one ad zone: its id, lowercased name, provider waterfall, frequency and enabled flag,
 * plus three public mutable slots for a reward and two offers that the constructor leaves null.
 * createFromValues builds a zone from an attribute map, and map indexes an array of zones by name.
 * equals and hashCode include the three mutable slots, so reassigning one changes the hash of a
 * zone already stored in a hash-based collection.
 */
package com.zalvebex.data;

import com.zalvebex.util.HashMapCaster;

import java.util.HashMap;

public class AdZone {
    public final int id;
    public final String name;
    public final Waterfall waterfall;
    public Reward rewardedObject;
    public Offer IAPOfferObject;
    public Offer virtualGoodsOfferObject;
    public final int frequency;
    private final boolean enabled;

    public AdZone(int id, String name, int[] orderedProviders, int frequency, boolean enabled) {
        this.id = id;
        // Names are stored lowercased, so "MainMenu" becomes "mainmenu". Keys produced by map are
        // therefore lowercase, and lookups must use lowercase names.
        this.name = name != null ? name.toLowerCase() : null;
        this.waterfall = new Waterfall(orderedProviders);
        this.frequency = frequency;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "AdZone: " + id + ": " + name + ": " + waterfall.toString();
    }

    /**
     * When two zones share a name, the later one in the array replaces the earlier one. A null
     * array throws on zones.length.
     */
    public static HashMap<String, AdZone> map(final AdZone[] zones) {
        final HashMap<String, AdZone> mappedZones = new HashMap<>(zones.length);
        for (final AdZone zone : zones) {
            mappedZones.put(zone.name, zone);
        }
        return mappedZones;
    }

    public static AdZone createFromValues(final HashMap<String, String> values) {
        HashMapCaster map = new HashMapCaster(values);
        // "w" carries the ordered provider ids that become the waterfall.
        return new AdZone(map.getInt("id"), map.get("name"), map.getIntArray("w"), map.getInt("freq"), map.getBool("enabled"));
    }

    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdZone adZone = (AdZone) o;

        if (id != adZone.id) return false;
        if (frequency != adZone.frequency) return false;
        if (enabled != adZone.enabled) return false;
        // name is assumed non-null here and in hashCode, so comparing or hashing a zone built with
        // a null name throws.
        if (!name.equals(adZone.name)) return false;
        if (!waterfall.equals(adZone.waterfall)) return false;
        if (rewardedObject != null ? !rewardedObject.equals(adZone.rewardedObject) : adZone.rewardedObject != null)
            return false;
        if (IAPOfferObject != null ? !IAPOfferObject.equals(adZone.IAPOfferObject) : adZone.IAPOfferObject != null)
            return false;
        return virtualGoodsOfferObject != null ? virtualGoodsOfferObject.equals(adZone.virtualGoodsOfferObject) : adZone.virtualGoodsOfferObject == null;

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + name.hashCode();
        result = 31 * result + waterfall.hashCode();
        result = 31 * result + (rewardedObject != null ? rewardedObject.hashCode() : 0);
        result = 31 * result + (IAPOfferObject != null ? IAPOfferObject.hashCode() : 0);
        result = 31 * result + (virtualGoodsOfferObject != null ? virtualGoodsOfferObject.hashCode() : 0);
        result = 31 * result + frequency;
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }
}
