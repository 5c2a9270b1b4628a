package org.evvavo.nsmbu;

/** Lets a controller-mapping hint be offered at most once; claim() checks
 * and marks it as shown in one step. */
final class ControllerHintPolicy {
    private boolean shown;

    ControllerHintPolicy(boolean alreadyShown) {
        shown = alreadyShown;
    }

    /**
     * A false canOffer leaves the hint unclaimed, so a later call can still show it.
     */
    boolean claim(boolean canOffer) {
        if (!canOffer || shown)
            return false;
        shown = true;
        return true;
    }
}
