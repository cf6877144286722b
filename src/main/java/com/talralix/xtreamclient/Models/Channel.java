package com.talralix.xtreamclient.Models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry of a portal list: a live channel, a film (VOD) or a radio station. It travels between
 * screens as an intent extra, so it is Serializable.
 */
public class Channel implements Serializable {

    private static final long serialVersionUID = 1L;

    // Channels read from the portal so far, by id. The same portal channel met again (another
    // page, another category, the favourites) is the same object, so its cached EPG is shared.
    private static final Map<Integer, Channel> known = new HashMap<Integer, Channel>();

    private final int id;
    private String name;
    private String number;
    private String logo;
    private String cmd;
    private boolean tmpLink;
    private boolean censored;
    private String archive = "0";
    private int archiveDuration;
    private String curPlaying = "";
    private String category = "";

    /** The short EPG last fetched for this channel (null until fetched). */
    public ChannelEPG epg;

    private Channel(int id, String name, String number, String logo, String cmd, boolean tmpLink,
                    boolean censored, String archive, int archiveDuration, String curPlaying,
                    String category) {
        this.id = id;
        set(name, number, logo, cmd, tmpLink, censored, archive, archiveDuration, curPlaying, category);
    }

    private void set(String name, String number, String logo, String cmd, boolean tmpLink,
                     boolean censored, String archive, int archiveDuration, String curPlaying,
                     String category) {
        this.name = name == null ? "" : name;
        // The number alone keeps null, so callers check it; toString() then prints "null".
        this.number = number;
        this.logo = logo == null ? "" : logo;
        this.cmd = cmd == null ? "" : cmd;
        this.tmpLink = tmpLink;
        this.censored = censored;
        // A null or empty archive becomes "0", so getArchive() never returns null.
        this.archive = archive == null || archive.isEmpty() ? "0" : archive;
        this.archiveDuration = archiveDuration;
        this.curPlaying = curPlaying == null ? "" : curPlaying;
        this.category = category == null ? "" : category;
    }

    /**
     * The channel with this id: the known object, updated with these values, or a new one that is
     * remembered.
     */
    public static Channel obtain(int id, String name, String number, String logo, String cmd,
                                 boolean tmpLink, boolean censored, String archive,
                                 int archiveDuration, String curPlaying, String category) {
        synchronized (known) {
            Channel ch = known.get(id);
            if (ch == null) {
                // Once remembered, the object is never dropped except by clear().
                ch = new Channel(id, name, number, logo, cmd, tmpLink, censored, archive,
                        archiveDuration, curPlaying, category);
                known.put(id, ch);
            } else {
                ch.set(name, number, logo, cmd, tmpLink, censored, archive, archiveDuration,
                        curPlaying, category);
            }
            return ch;
        }
    }

    /** Forgets every channel read so far. */
    public static void clear() {
        synchronized (known) {
            known.clear();
        }
    }

    public int channelId() {
        return id;
    }

    public String channelName() {
        return name;
    }

    /** The number shown before the name, e.g. "12". */
    public String channelNumber() {
        return number;
    }

    public String logoUrl() {
        return logo;
    }

    /** The portal's play command, e.g. "ffmpeg http://host/ch/1" or "ffmpeg auto/1". */
    public String streamUrl() {
        return cmd;
    }

    /** True when the play command must be turned into a URL by the portal (create_link). */
    public boolean useTmpLink() {
        return tmpLink;
    }

    public boolean isCensored() {
        return censored;
    }

    /** "1" when the portal keeps an archive (timeshift) of the channel, else "0". */
    public String getArchive() {
        return archive;
    }

    /** Archive length in hours. */
    public int getArchiveDuration() {
        return archiveDuration;
    }

    /** The programme on air when the list was read ("" when unknown). */
    public String getCurPlaying() {
        return curPlaying;
    }

    /** Title of the genre/category the channel belongs to. */
    public String channelCategory() {
        return category;
    }

    @Override
    public String toString() {
        // E.g. "12 News".
        return number + " " + name;
    }
}
