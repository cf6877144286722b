package com.talralix.xtreamclient;

/**
 * Receives the result of a {@link PinDialog}: the PIN typed and OK pressed, or the dialog cancelled.
 */
public interface PinListener {

    /**
     * The text as typed, possibly empty. Nothing has checked it.
     */
    void onApplyPin(String pin);

    /**
     * Called for Cancel, back or a touch outside, never after onApplyPin.
     */
    void onCancelPin();
}
