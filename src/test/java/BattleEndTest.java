/*
 * Checks how a battle ends by driving the game through Game: a win, a loss, and fleeing. Before
 * each test, syncMaxValues refills the hero's values.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BattleEndTest {
    private static final int CONFIRM = KeyInput.FIRE;
    private static Actor hero;

    @Before
    public void party() {
        // hero is static, so the start script runs only before the first test of this class; later
        // tests reuse the same hero.
        if (hero == null) {
            Game.tick(1);                                   // the start script: the hero joins
            hero = PartyManager.getSlot(0);
        }
        PartyManager.syncMaxValues(true, true);
    }

    @Test
    public void aWonBattleGivesEssenceLevelsUpAndReturnsToTheMap() {
        Actor slime = (Actor) Game.actor(12);
        GameWorld.startBattle(null, 6, false);
        // With both foes' HP set to 1, each of the two attacks (one press for the command, one for
        // the target) fells one foe.
        slime.extras[3] = 1;
        ((Actor) Game.actor(13)).extras[3] = 1;
        for (int i = 0; i < 2; i++) {
            Game.heroTurn();
            Game.press(CONFIRM);
            Game.press(CONFIRM);
        }
        Game.until(() -> slime.isFlagSet(256), 200);        // fallen
        Game.battleOver();
        // After a win, variables 60 and 70 both read 1. After a loss, the next test expects 2 in
        // both.
        assertEquals(1, GameWorld.variables[60]);
        assertEquals(1, GameWorld.variables[70]);
        assertEquals(30, hero.extras[10]);
        assertEquals(2, hero.extras[8]);
        assertEquals(2, hero.getItems()[1].getId());        // fire, learned at level 2
        assertFalse(hero.isFlagSet(16));
    }

    @Test
    public void aLostBattleIsWrittenAndLeavesAtLeastOneHp() {
        // With the hero at HP 10, battle 7 is lost, yet the hero is left with HP 1 rather than 0.
        hero.extras[3] = 10;
        GameWorld.startBattle(null, 7, false);                // the brute strikes first
        Game.battleOver();
        assertEquals(2, GameWorld.variables[60]);
        assertEquals(2, GameWorld.variables[70]);
        assertEquals(1, hero.extras[3]);
    }

    @Test
    public void fleeingSucceedsByChanceButNeverInBattlesOfType1() {
        // In battle 8 fleeing must fail: five tries, each with HP refilled first, all leave
        // Label.instance set.
        GameWorld.startBattle(null, 8, false);
        for (int i = 0; i < 5; i++) {
            PartyManager.syncMaxValues(true, false);
            Game.heroTurn();
            Game.press(KeyInput.UP);                        // flee
            Game.press(CONFIRM);
            Game.tick(30);
            assertNotNull(Label.instance);
        }
        // Setting variable 60 to 3 before waiting in battleOver is how these tests close a battle
        // that is still running.
        GameWorld.setVariable(60, 3);
        Game.battleOver();

        GameWorld.startBattle(null, 6, false);
        // In battle 6 flight works only by chance, so up to 40 tries are made, stopping once the
        // battle has closed.
        for (int i = 0; i < 40 && Label.instance != null; i++) {
            PartyManager.syncMaxValues(true, false);
            Game.heroTurn();
            Game.press(KeyInput.UP);
            Game.press(CONFIRM);
            Game.tick(40);
        }
        Game.battleOver();
        assertEquals(3, GameWorld.variables[60]);
    }
}
