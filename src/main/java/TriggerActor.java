/**
 * Actor that fires an event when a target actor enters or leaves its bounds.
 *
 * extras[0] = target actor id
 * extras[1] = trigger type (3=on enter, 4=on leave)
 * extras[2], extras[3] = event arguments
 */
public final class TriggerActor extends Actor2 {

    /**
     * Records whether the target was inside at the last check. It starts false, so a target
     * already inside fires an enter event on the first check, and a leave cannot fire before the
     * target was seen inside.
     */
    private boolean wasOverlapping;

    public final void init() {
        // Parse configuration from attributes
        extras = new int[4];
        extras[0] = attributes[15];  // target actor id
        extras[1] = attributes[16];  // trigger type (3=enter, 4=leave)
        extras[2] = attributes[17];
        extras[3] = attributes[18];
    }

    public final byte pickDirection(final short n) {
        return 0;
    }

    public final short resolveFrame(final short n, final short n2) {
        return 0;
    }

    /**
     * Returns true on every call, also when the target actor does not exist. Types other than 3
     * and 4 never fire but still track overlap.
     */
    public final boolean isTriggered(final short n) {
        final Actor2 target;
        if ((target = GameWorld.getActor(extras[0])) == null) {
            return true;
        }

        boolean shouldTrigger = false;

        switch (extras[1]) {
            case 3:  // On enter
                if (isInBounds(target)) {
                    if (!wasOverlapping) {
                        shouldTrigger = true;
                    }
                }
                break;

            case 4:  // On leave
                if (!isInBounds(target)) {
                    if (wasOverlapping) {
                        shouldTrigger = true;
                    }
                }
                break;
        }

        if (shouldTrigger) {
            // Comparing with the previous call's state makes this fire once per crossing.
            GameWorld.setVariable(extras[2], extras[3]);
        }

        if (isInBounds(target)) {
            wasOverlapping = true;
        } else {
            wasOverlapping = false;
        }

        return true;
    }
}
