/*
 * Moves the map player (actor 0) by held keys or direct placement. It checks walls, solid actors,
 * zone scripts, a joining member and the wandering foe that starts battles. Tests share one world,
 * so each first places the player where it needs.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {
    private static final Actor2 player = Game.actor(0);

    /**
     * Holds the key for the given ticks: five ticks right move the player from 88 to 108, four
     * pixels a tick.
     */
    private static void hold(int key, int ticks) {
        KeyInput.press(key);
        Game.tick(ticks);
        KeyInput.release(key);
    }

    @Test
    public void thePlayerWalksAndIsStoppedByWallsAndSolidActors() {
        Game.moveTo(player, 88, 40);
        hold(KeyInput.RIGHT, 5);
        assertEquals(108, player.attributes[8]);
        hold(KeyInput.UP, 10);
        // Ten ticks up from y 40 would go past the top but stop at 16.
        assertEquals(16, player.attributes[9]);             // the border wall's row ends at 16
        Game.moveTo(player, 200, 136);
        hold(KeyInput.RIGHT, 10);                           // the member stands at 232
        // The member at x 232 blocks the walk somewhere between 200 and 220.
        assertTrue(player.attributes[8] < 232 - 12 && player.attributes[8] > 200);
        Game.moveTo(player, 214, 136);                      // at an angle too, its box stops at the member's
        for (int i = 0; i < 3; i++) {
            player.moveAtAngle(0, 3);
        }
        // Three angle-0 steps of 3 from 214 would reach 223 but stop at 217.
        assertEquals(217, player.attributes[8]);
    }

    @Test
    public void leavingAZoneRunsAScriptThatWaitsThenChangesATile() {
        Game.moveTo(player, 88, 88);
        Game.tick(1);
        // Leaving the zone at (88, 88) runs a script that sets variable 4 to 1. Thirty ticks later
        // it is still 1 and cell (15, 20) keeps its colour; fifteen more make it 2 and change the
        // tile.
        Game.moveTo(player, 240, 300);
        Game.tick(2);
        assertEquals(1, GameWorld.variables[4]);
        int x = 15 * 16 + 8 - Camera.getX();
        int y = 20 * 16 + 8 - Camera.getY();
        Game.tick(30);
        assertEquals(1, GameWorld.variables[4]);
        assertEquals(0xC8B070, Game.pixel(x, y));
        Game.tick(15);
        assertEquals(2, GameWorld.variables[4]);
        assertEquals(0xE0A020, Game.pixel(x, y));
    }

    @Test
    public void enteringAZoneMakesTheMemberJoin() {
        Game.moveTo(player, 200, 88);
        Game.tick(1);
        // Slot 1 stays empty at y 88. At y 100 the player is in the zone, variable 2 reads 2 and
        // the member fills slot 1.
        assertNull(PartyManager.getSlot(1));
        Game.moveTo(player, 200, 100);
        Game.tick(2);
        assertEquals(2, GameWorld.variables[2]);
        assertEquals("术士", PartyManager.getRoleName(PartyManager.getSlot(1).extras[9]));
    }

    @Test
    public void theWandererAppearsInItsZoneChasesStartsABattleAndComesBackAfterItsRest() {
        Actor2 wanderer = Game.actor(5);
        Game.moveTo(player, 200, 400);
        // Flag 16 marks the wanderer as shown; its Manhattan distance to the player must shrink
        // within 10 ticks.
        Game.until(() -> wanderer.isFlagSet(16), 1000);
        int distance = Math.abs(wanderer.attributes[8] - 200) + Math.abs(wanderer.attributes[9] - 400);
        Game.tick(10);
        assertTrue(Math.abs(wanderer.attributes[8] - 200) + Math.abs(wanderer.attributes[9] - 400) < distance);
        Game.until(() -> Label.instance != null, 400);
        assertTrue(Label.instance == Game.actor(6) || Label.instance == Game.actor(7));
        GameWorld.setVariable(60, 3);
        Game.battleOver();
        Game.until(() -> !wanderer.isFlagSet(16), 100);
        // After the battle the wanderer is back at x 240 and stays hidden for at least 150 ticks.
        // It then reappears, and leaving for (88, 88) hides it again.
        assertEquals(15 * 16, wanderer.attributes[8]);
        Game.tick(150);
        assertFalse(wanderer.isFlagSet(16));
        Game.until(() -> wanderer.isFlagSet(16), 1000);
        Game.moveTo(player, 88, 88);
        Game.until(() -> !wanderer.isFlagSet(16), 100);
    }

    @Test
    public void theWandererNeverStartsADisabledBattle() {
        Actor2 wanderer = Game.actor(5);
        // Flag 256 on actor 7 disables that battle, so each of 30 triggers must open actor 6. The
        // flag is removed afterwards so other tests can get actor 7.
        Game.actor(7).addFlag(256);
        for (int i = 0; i < 30; i++) {
            Game.moveTo(player, wanderer.attributes[8], wanderer.attributes[9]);
            assertTrue(wanderer.isTriggered((short) 2));
            assertSame(Game.actor(6), Label.instance);
            GameWorld.setVariable(60, 3);
            Game.battleOver();
        }
        Game.actor(7).removeFlag(256);
    }
}
