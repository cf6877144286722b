package com.talralix.xtreamclient;

/**
 * Holds the callback both launchers implement for a time-zone lookup. Nothing in the app starts
 * such a lookup, so only the interface is here.
 */
public class Timezone {

    /**
     * Both launchers implement this, so a signature change must be made in both.
     */
    public interface TimezoneListener {
        void onBeforeConcluded();

        void onAfterConcluded(String result);
    }
}
