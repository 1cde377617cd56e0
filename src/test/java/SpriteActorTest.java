/*
 * Checks how Actor plays Sprite actions, tests boxes for collision and moves within the screen,
 * using one sprite loaded once for all tests. The hand-traced numbers in the asserts depend on the
 * layout of that sprite file and on the player's 12x12 box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteActorTest {

    /**
     * Shared by every test. Each Actor keeps its own frame, so the tests do not disturb one
     * another.
     */
    private static Sprite sprite;

    @BeforeClass
    public static void load() {
        // Sprite loading uses the device's image support, so the emulated device must exist first.
        TestDevice.start();
        // action 0: frames 0 1 2, looping; action 1: frames 0 1, once; boxes 0 and 2
        sprite = new Sprite("/sprite/test.sprite", "/sprite/test.png");
    }

    @Test
    public void onceActionEndsAndHoldsItsLastFrame() {
        Actor a = new Actor(1, sprite);
        a.setAction(1);
        a.update();
        assertFalse(a.isActionDone());
        a.update();
        assertTrue(a.isActionDone());
        // A two-frame once action is done after two updates and stays on frame 1.
        assertEquals(1, a.sprite.frame);

        // a battle effect of kind 2 hides itself once its action is done
        Actor burst = new Actor(sprite, 0, 2, 50, 50);
        burst.setAction(1);
        burst.update();
        assertTrue(burst.visible);
        burst.update();
        assertFalse(burst.visible);
    }

    @Test
    public void loopingActionWrapsAndIsNotRestartedBySettingItAgain() {
        Actor a = new Actor(1, sprite);
        Actor b = new Actor(1, sprite);
        a.update();
        a.setAction(0);
        // The first update moved a to frame 1, and setting action 0 again kept that frame instead
        // of rewinding to 0.
        assertEquals(1, a.sprite.frame);
        assertEquals(0, b.sprite.frame); // actors sharing one Sprite keep their own frame
        a.update();
        assertFalse(a.isActionDone());
        a.update();
        // Frames 1, 2, then 0: the loop wraps, and the wrap counts as the action being done.
        assertEquals(0, a.sprite.frame);
        assertTrue(a.isActionDone());
    }

    @Test
    public void collidesTestsTheNumberedBoxAtThePosition() {
        Actor npc = new Actor(5, sprite);
        npc.x = 100;
        npc.y = 100;
        Actor player = new Actor(0); // 12x12
        // The player's box starts at the given point and spans 12 pixels each way.
        assertTrue(npc.collides(90, 90, player, 0));   // 90..102 meets 96..104
        assertFalse(npc.collides(80, 90, player, 0));  // 80..92 ends before 96
        // The player at 100..112 reaches box 2, which starts at 110.
        assertTrue(npc.collides(100, 100, player, 2)); // box 2 is 110..114
        assertFalse(npc.collides(90, 90, player, 2));
        assertFalse(npc.collides(90, 90, player, 3));  // no box 3

        Actor plain = new Actor(6, null); // no sprite: box 0 is its 12x12 box
        // With no sprite, box 0 is the actor's own 12x12 box.
        assertTrue(plain.collides(-10, -10, player, 0));
        assertFalse(plain.collides(6, 0, player, 0));
    }

    @Test
    public void boundedMovesStopAtTheScreenBounds() {
        Actor player = new Actor(0);
        player.x = 500;
        player.screenX = 232;
        // Each of these calls moves 4 pixels: x goes from 500 to 504 and screenX from 232 to 236.
        player.moveWithin(3, 0, 0, 240, 320);
        assertEquals(504, player.x);
        assertEquals(236, player.screenX);
        player.moveWithin(3, 0, 0, 240, 320);
        assertEquals(508, player.x);
        // At screenX 240, a further step of 4 would pass the 240 bound, so neither x nor screenX
        // changes.
        player.moveWithin(3, 0, 0, 240, 320); // 244 would leave the screen
        assertEquals(508, player.x);
        assertEquals(240, player.screenX);
        // This step moves back 1 pixel in both x and screenX.
        player.stepInBounds(2, 0, 0, 240, 320);
        assertEquals(507, player.x);
        assertEquals(239, player.screenX);
        player.moveScrolled(2); // the camera moved: the screen position stays
        assertEquals(503, player.x);
        assertEquals(239, player.screenX);
    }
}
