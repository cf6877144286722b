package com.talralix.xtreamclient.Models;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/** A channel's short EPG as read from the portal, with the time it was read. */
public class ChannelEPG implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One programme: start time like "2026-12-12 10:00:00" and its name. */
    public static class Program implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Public and mutable; the EPG list shows it as "time - name".
         */
        public String time;
        public String name;

        public Program(String time, String name) {
            this.time = time;
            this.name = name;
        }
    }

    private final Vector<Program> programs = new Vector<Program>();
    /**
     * Set at construction, so it is the read time only when the object is made right after the
     * portal answers.
     */
    private final Date created = new Date();

    /**
     * The live vector; empty until programmes are added.
     */
    public Vector<Program> getPrograms() {
        return programs;
    }

    /** When this EPG was read (callers refetch after 5 minutes). */
    public Date getCreated() {
        return created;
    }
}
