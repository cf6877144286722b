package com.talralix.xtreamclient.Models;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A portal genre (live, radio) or category (VOD) with the part of its list loaded so far. The
 * "*" category stands for all channels.
 */
public class Category {

    // Categories read from the portal so far, by id (channels name their genre by id).
    private static final Map<String, Category> known = new HashMap<String, Category>();

    /**
     * Never null: the constructor turns null into "".
     */
    private String id = "";
    private String title = "";
    private final Vector<Channel> channels = new Vector<Channel>();
    /**
     * Stays 0 until setTotalItems runs, so a page count from it is 0 until then.
     */
    private int totalItems;
    private int maxPageItems = 14;

    public Category() {
    }

    /**
     * Registers this object under its id, replacing an earlier category with the same id; the
     * no-arg constructor registers nothing.
     */
    public Category(String id, String title) {
        this.id = id == null ? "" : id;
        this.title = title == null ? "" : title;
        synchronized (known) {
            known.put(this.id, this);
        }
    }

    /** The category read with this id, or null. */
    public static Category get(String id) {
        synchronized (known) {
            return known.get(id);
        }
    }

    /** Forgets every category read so far. */
    public static void clear() {
        synchronized (known) {
            known.clear();
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The channels loaded so far, in list order. */
    public Vector<Channel> getChannels() {
        return channels;
    }

    /** The portal's total number of entries in this category (0 until a page was read). */
    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    /** Entries per page of the portal's list. */
    public int getMaxPageItems() {
        return maxPageItems;
    }

    /**
     * Values of 0 or below are ignored, keeping the last valid size (14 by default), e.g. 30
     * entries at 14 per page take 3 pages.
     */
    public void setMaxPageItems(int maxPageItems) {
        if (maxPageItems > 0) {
            this.maxPageItems = maxPageItems;
        }
    }

    @Override
    public String toString() {
        return title;
    }
}
