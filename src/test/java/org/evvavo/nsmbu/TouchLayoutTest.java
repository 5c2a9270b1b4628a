/*
 * Tests TouchLayout's string format, its fit method, the edit session's cancel rules and
 * ControllerHintPolicy as plain unit tests. One static layout with keys a to d is shared by the
 * decode tests. Each of them decodes before reading, relying on decode to replace every earlier
 * entry.
 */
package org.evvavo.nsmbu;

import static org.evvavo.nsmbu.TouchLayout.fit;
import static org.junit.Assert.*;

import java.util.Set;

import org.evvavo.nsmbu.TouchLayout.Placement;
import org.junit.Test;

public class TouchLayoutTest {
    private static final TouchLayout LAYOUT = new TouchLayout(Set.of("a", "b", "c", "d"));

    private static String at(Placement p) {
        return p.x + "," + p.y + "," + p.radius;
    }

    @Test
    public void decodeKeepsTheFirstValidEntryPerKnownKeyClampedAndEncodeRoundTrips() {
        // Unknown x is skipped, only the first a counts, and malformed or non-finite entries are
        // skipped. b=-1,2,9 clamps to 0,1,0.22, d's 0.001 radius is raised to 0.025, and every c
        // entry is invalid.
        LAYOUT.decode("1;x=0.1,0.1,0.1;a=0.5,0.25,0.1;a=0.9,0.9,0.1;;b=1,2;b==;b=-1,2,9;"
                + "c=z,0,0;c=NaN,0.5,0.1;c=0.5,Infinity,0.1;c=0.5,0.5,-Infinity;d=0.5,0.5,0.001");
        assertEquals("0.5,0.25,0.1", at(LAYOUT.get("a")));
        assertEquals("0.0,1.0,0.22", at(LAYOUT.get("b")));
        assertNull(LAYOUT.get("c"));
        assertNull(LAYOUT.get("x"));
        assertEquals("0.5,0.5,0.025", at(LAYOUT.get("d")));
        String encoded = LAYOUT.encode();
        assertTrue(encoded.startsWith("1;"));
        // The copy lacks c, but c decoded to nothing, so the encoded text still round trips.
        TouchLayout copy = new TouchLayout(Set.of("a", "b", "d"));
        copy.decode(encoded);
        assertEquals(encoded, copy.encode());
    }

    @Test
    public void decodeLeavesTheLayoutEmptyForMissingPrefixNullOrOversizedInput() {
        String entry = "1;a=0.5,0.5,0.1;";
        for (String bad : new String[]{entry.substring(2), "2;a=0.5,0.5,0.1", null, entry + ";".repeat(4081)}) {
            LAYOUT.decode(entry);
            assertNotNull(LAYOUT.get("a"));
            LAYOUT.decode(bad);
            assertEquals("1;", LAYOUT.encode());
        }
        LAYOUT.decode(entry + ";".repeat(4080));
        assertNotNull(LAYOUT.get("a"));
    }

    @Test
    public void fitKeepsTheCircleInsideTheViewportAndBelowTheInset() {
        Placement corner = new Placement(0, 0, 0.1f);
        // A zero width or negative height returns the same instance unchanged.
        assertSame(corner, fit(corner, 0, 100));
        assertSame(corner, fit(corner, 100, -1, 10));
        // In a 200×100 view a 0.1 radius is 10 pixels, so the centre moves to at least 10/200 =
        // 0.05 across and 10/100 = 0.1 down.
        assertEquals("0.05,0.1,0.1", at(fit(corner, 200, 100)));
        assertEquals("0.95,0.9,0.1", at(fit(new Placement(1, 1, 0.1f), 200, 100)));
        assertEquals("0.5,0.9,0.1", at(fit(new Placement(.5f, .5f, .22f), 1000, 100, 80)));
        // An inset of 500 in a 100-pixel-high view shrinks the radius itself to 0.005.
        assertEquals("0.0025,0.995,0.005", at(fit(corner, 200, 100, 500)));
    }

    @Test
    public void switchingModesWithAFingerDownDiscardsTheGestureUntilAllPointersLift() {
        TouchLayout.EditSession session = new TouchLayout.EditSession();
        int[] cancels = {0};
        session.pointers(2);
        session.setEditing(true, () -> cancels[0]++);
        assertTrue(session.editing() && session.discarding());
        // Setting editing to the value it already has runs no cancel, so the count stays 1 until
        // the switch back to false.
        session.setEditing(true, () -> cancels[0]++);
        session.pointers(1);
        assertTrue(session.discarding());
        assertEquals(1, cancels[0]);
        session.pointers(-1);
        assertFalse(session.discarding());
        session.setEditing(false, () -> cancels[0]++);
        assertFalse(session.editing() || session.discarding());
        assertEquals(2, cancels[0]);
    }

    @Test
    public void controllerHintIsClaimedOnceAndNotWhileItCannotBeOffered() {
        ControllerHintPolicy policy = new ControllerHintPolicy(false);
        // A refused claim with false does not use up the hint. The first true claim succeeds, and
        // a policy made with true never grants it.
        assertFalse(policy.claim(false));
        assertTrue(policy.claim(true));
        assertFalse(policy.claim(true));
        assertFalse(new ControllerHintPolicy(true).claim(true));
    }
}
