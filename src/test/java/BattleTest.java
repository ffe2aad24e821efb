/*
 * Drives battle 6 (the hero against the slime, actor 12, and the bat, actor 13) with key presses
 * and ticks. It checks turn order, damage, targets, goods, skills and cancelling. Each test opens
 * a fresh battle with the party refilled. It ends by setting variable 60 to 3 and waiting until
 * the map is back, so no test inherits another's battle.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BattleTest {
    private static final int CONFIRM = KeyInput.FIRE;
    private static final int CANCEL = KeyInput.RIGHT_SOFT;

    private static Actor hero;
    /**
     * The foes are fetched once at class load and are the same objects in every battle 6. Values a
     * test changes on them must therefore be set back.
     */
    private static final Actor slime = (Actor) Game.actor(12);
    private static final Actor bat = (Actor) Game.actor(13);

    @Before
    public void startBattle() {
        if (hero == null) {
            Game.tick(1);                                   // the start script: the hero joins, goods given
            hero = PartyManager.getSlot(0);
        }
        PartyManager.syncMaxValues(true, true);
        assertTrue(GameWorld.startBattle(null, 6, false));
    }

    @After
    public void endBattle() {
        GameWorld.setVariable(60, 3);
        Game.battleOver();
    }

    @Test
    public void turnsGoBySpeed() {
        // the hero (speed 13), the bat (6), the slime (4)
        Game.tick(1);
        assertEquals(2, Game.battleState());
        // These are the first three entries of the turn order for speeds 13, 6 and 4, highest
        // first.
        assertArrayEquals(new short[]{0, 4, 3}, Arrays.copyOf(Label.getOrder(), 3));
        assertEquals(10, bat.extras[4]);                    // the bat's MP, attribute 20
        Game.heroTurn();
        Game.press(CONFIRM);
        Game.press(CONFIRM);
        Game.until(() -> Game.battleState() == 12, 200);    // then a foe's turn
    }

    @Test
    public void anAttackDealsAttackPlusPowerLessDefenceButAtLeastOne() {
        Game.heroTurn();
        int before = slime.extras[3];
        Game.press(CONFIRM);                                // attack
        Game.press(CONFIRM);                                // the first foe
        Game.until(() -> slime.extras[3] != before, 100);
        // full is attack plus the equipped item's value 0 less the slime's defence. A hit must
        // deal from full − 4 to full − 1, so full 20 allows 16 to 19.
        int full = hero.getAttack() + hero.getEquipped().getValue(0, 0) - slime.getDefense();
        int dealt = before - slime.extras[3];
        assertTrue(dealt + " of " + full, dealt >= full - 4 && dealt <= full - 1);

        Game.heroTurn();
        // With the slime's extras[7] at 100 the hit deals exactly 1, the floor in the test's name.
        // The value goes back to 1 afterwards because the slime object is shared.
        slime.extras[7] = 100;
        int left = slime.extras[3];
        Game.press(CONFIRM);
        Game.press(CONFIRM);
        Game.until(() -> slime.extras[3] != left, 100);
        assertEquals(left - 1, slime.extras[3]);
        slime.extras[7] = 1;
    }

    @Test
    public void aTurnEndsWithTheUnitBackInItsPlace() {
        Game.heroTurn();
        // After a move of 40 along x only, finishTurn must bring posX back to targetX within 50
        // ticks.
        hero.posX += 40;                                    // away along one axis
        hero.finishTurn();
        Game.until(() -> hero.posX == hero.targetX, 50);
    }

    @Test
    public void targetsFollowTheKindOfTheAction() {
        // Item 0 offers both foes, item 3 the hero as the one ally, and item 2 used by the bat its
        // foes, the hero. Container 1 offers all three units.
        assertArrayEquals(new Actor[]{slime, bat}, Label.findTargets(hero, new Item(0)));     // one foe
        assertArrayEquals(new Actor[]{hero}, Label.findTargets(hero, new Item(3)));           // one ally
        assertArrayEquals(new Actor[]{hero}, Label.findTargets(bat, new Item(2)));            // a foe's foes
        assertEquals(3, Label.findTargets(hero, Container.create(1)).length);                 // revive: any unit

        Game.heroTurn();
        Game.press(CONFIRM);
        // RIGHT moves the target cursor from the slime to the bat, so it is the bat's HP that must
        // change.
        Game.press(KeyInput.RIGHT);                         // the next foe
        int before = bat.extras[3];
        Game.press(CONFIRM);
        Game.until(() -> bat.extras[3] != before, 100);
    }

    @Test
    public void goodsHealAndLeaveTheBag() {
        int count = PartyManager.countItem(0);
        // HP 20 plus the goods' 40 gives the 60 waited for. The used goods must leave the bag,
        // lowering the count by one.
        hero.extras[3] = 20;
        Game.heroTurn();
        Game.press(KeyInput.DOWN);                          // goods
        Game.press(CONFIRM);
        // One tick lets the goods list open before its first entry is confirmed; the skills test
        // below waits the same way.
        Game.tick(1);
        Game.press(CONFIRM);                                // the first goods: HP +40
        Game.press(CONFIRM);                                // on the hero
        Game.until(() -> hero.extras[3] >= 60, 100);
        assertEquals(count - 1, PartyManager.countItem(0));
    }

    @Test
    public void aSkillOnAllFoesCostsItsMpAndHitsEveryOne() {
        // Fire costs 5 MP and hits both foes: both HP values must drop and extras[5] must fall by
        // exactly 5.
        hero.advanceTo(2);                                  // learns fire
        int mp = hero.extras[5];
        int slimeHp = slime.extras[3];
        int batHp = bat.extras[3];
        Game.heroTurn();
        Game.press(KeyInput.DOWN);
        Game.press(KeyInput.DOWN);                          // skills
        Game.press(CONFIRM);
        Game.tick(1);
        Game.press(KeyInput.DOWN);                          // fire
        Game.press(CONFIRM);
        Game.press(CONFIRM);
        Game.until(() -> slime.extras[3] < slimeHp && bat.extras[3] < batHp, 100);
        assertEquals(mp - 5, hero.extras[5]);
    }

    @Test
    public void cancellingGoesBackToWhereTheChoiceCameFrom() {
        Game.heroTurn();
        Game.press(KeyInput.DOWN);
        Game.press(CONFIRM);                                // the goods list
        Game.tick(1);
        Game.press(CANCEL);
        // Cancel from the goods list and cancel from target choice (state 9) must both return to
        // state 2, the command menu.
        assertEquals(2, Game.battleState());                // the command menu again
        Game.press(CONFIRM);                                // attack
        assertEquals(9, Game.battleState());
        Game.tick(1);
        Game.press(CANCEL);
        assertEquals(2, Game.battleState());
        Game.tick(1);
        Game.press(CONFIRM);
        assertEquals(9, Game.battleState());
    }
}
