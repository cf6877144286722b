package com.talralix.xtreamclient;

import android.content.Context;

import com.talralix.xtreamclient.Models.Category;
import com.talralix.xtreamclient.Models.Channel;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The portal lists the channel screens share: the categories (genres) in portal order, the
 * channels of the "*" (all channels) category loaded so far, and the favourites.
 */
public class ChannelManager {

    /** Title of the favourites row of the category lists. */
    public static final String FAVOURITES_TITLE = "Favourites";

    public static final Vector<Category> categories = new Vector<Category>();
    /** Channels of the "*" category, in portal order, as far as they are loaded. */
    public static final Vector<Channel> channelList = new Vector<Channel>();
    public static final Vector<Channel> favoriteChannels = new Vector<Channel>();

    /**
     * Category title (any case) -> index in {@link #categories}. The "*" category is also found
     * as "ALL", whatever case its title has.
     */
    public static final Map<String, Integer> getCategoryIndexFromCategoryName =
            new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);

    public static Vector<Category> getCategories() {
        return categories;
    }

    public static Vector<Channel> getChannelList() {
        return channelList;
    }

    public static Vector<Channel> getfavoriteChannels() {
        return favoriteChannels;
    }

    /** Replaces the categories with the portal's and rebuilds the title -> index map. */
    public static synchronized void updateCategories(Vector<Category> cats, Context context) {
        categories.clear();
        categories.addAll(cats);
        getCategoryIndexFromCategoryName.clear();
        // On titles equal up to case, the first category keeps the key.
        for (int i = 0; i < cats.size(); i++) {
            Category c = cats.get(i);
            if (!getCategoryIndexFromCategoryName.containsKey(c.getTitle())) {
                getCategoryIndexFromCategoryName.put(c.getTitle(), i);
            }
        }
        // "ALL" is put last, so it replaces any category titled "all" in any case; without a "*"
        // category no "ALL" key is set.
        for (int i = 0; i < cats.size(); i++) {
            if ("*".equals(cats.get(i).getId())) {
                getCategoryIndexFromCategoryName.put("ALL", i);
                break;
            }
        }
    }

    /** Appends a page of the "*" category; channels already listed are not added twice. */
    public static synchronized void updateChannelList(Vector<Channel> channels) {
        for (Channel ch : channels) {
            // Each contains() scans the list, so a page costs its size times the list size.
            if (!channelList.contains(ch)) {
                channelList.add(ch);
            }
        }
    }

    /** Replaces the favourites with the portal's list. */
    public static synchronized void updateFavoriteChannels(Vector<Channel> channels) {
        // The copy lets the favourites vector itself be passed in; clearing first would otherwise
        // empty the source before addAll.
        Vector<Channel> copy = new Vector<Channel>(channels);
        favoriteChannels.clear();
        favoriteChannels.addAll(copy);
    }

    /**
     * Rows of the category lists: category 0, then the favourites row, then categories 1.. (row n
     * >= 2 shows category n - 1, as the click handlers read it).
     */
    public static synchronized Vector<String> getCategoriesString() {
        Vector<String> rows = new Vector<String>();
        // E.g. categories A, B, C give rows A, Favourites, B, C; with no categories there is no
        // favourites row either.
        for (int i = 0; i < categories.size(); i++) {
            rows.add(categories.get(i).getTitle());
            if (i == 0) {
                rows.add(FAVOURITES_TITLE);
            }
        }
        return rows;
    }

    /** The category with this title (any case; "ALL" also finds "*"), or null. */
    public static synchronized Category getNamedCategory(String title) {
        Integer idx = title == null ? null : getCategoryIndexFromCategoryName.get(title);
        // The list is public and may change apart from the map, so an index past its end gives
        // null.
        if (idx == null || idx >= categories.size()) {
            return null;
        }
        return categories.get(idx);
    }
}
