/*
 * Checks PartyManager and party members outside battle: joining from actor 0's role, leaving and
 * rejoining, gold, bag stacking, a shop, equipment, levelling, goods, and a save and load round
 * trip. PartyManager.reset runs before each test, so each starts without a member or goods in the
 * bag. join activates actor 0 and returns whatever fills slot 0.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class PartyTest {
    private static final PartyMember hero = (PartyMember) Game.actor(0);

    @Before
    public void emptyBags() {
        PartyManager.reset();
    }

    private static Actor join() {
        PartyManager.activateSlot(hero);
        return PartyManager.getSlot(0);
    }

    @Test
    public void aMemberJoinsFromItsRoleAndComesBackTheSameAfterLeaving() {
        Actor member = join();
        assertEquals(1, member.extras[8]);
        assertEquals(0, member.getEquipped().getId());
        assertEquals(4, member.getItems()[0].getId());
        assertEquals(0, member.getEquipment((byte) 0).id);
        assertEquals(1, member.getEquipment((byte) 1).id);
        // level 1 (10) + attachment level 0 (1); max HP: level 1 (60) + cloth (10)
        assertEquals(11, member.getAttack());
        // A new member starts with current HP (extras[3]) equal to max HP (extras[2]), and
        // extras[5] equal to extras[4].
        assertEquals(70, member.extras[2]);
        assertEquals(member.extras[2], member.extras[3]);
        assertEquals(member.extras[4], member.extras[5]);
        assertEquals("剑客", PartyManager.getRoleName(0));

        // Deactivating empties slot 0 but keeps the member: rejoining gives the very same object.
        // Only reset makes the next join build a new one.
        PartyManager.deactivateSlot(hero);
        assertNull(PartyManager.getSlot(0));
        assertEquals(0, PartyManager.getActiveSlots().length);
        PartyManager.activateSlot(hero);
        assertSame(member, PartyManager.getSlot(0));

        member.extras[3] = 1;
        // syncMaxValues(true, false) raises HP from 1 back to the max of 70.
        PartyManager.syncMaxValues(true, false);
        assertEquals(70, member.extras[3]);

        PartyManager.deactivateSlot(hero);
        PartyManager.reset();                               // a new game: the member joins afresh
        PartyManager.activateSlot(hero);
        assertNotSame(member, PartyManager.getSlot(0));
        assertEquals(70, PartyManager.getSlot(0).extras[3]);
    }

    @Test
    public void goldNeverGoesBelowZeroAndBagsStackById() {
        // Taking 10000 from a fresh purse clamps at 0 instead of going negative.
        PartyManager.addGold(-10000);
        assertEquals(0, PartyManager.getGold());

        PartyManager.addItem(Container.create(0));
        PartyManager.addItem(Container.create(0));
        PartyManager.addItem(Container.create(2));
        // Two of container 0 and one of container 2 make two bag entries. Removing 5 from a stack
        // of 1 leaves 0.
        assertEquals(2, PartyManager.getItems().length);
        assertEquals(2, PartyManager.countItem(0));
        PartyManager.removeItem(0, 1);
        assertEquals(1, PartyManager.countItem(0));
        PartyManager.removeItem(0, 5);
        assertEquals(0, PartyManager.countItem(0));

        PartyManager.addEquipment(Equipment.create(1));
        PartyManager.addEquipment(Equipment.create(1));
        PartyManager.addEquipment(Equipment.create(2));
        assertEquals(2, PartyManager.countEquipment(1));
        // Equipment 1 goes in slot 1, where two copies show as one entry, while equipment 2 is
        // slot 0's only entry.
        assertEquals(1, PartyManager.getEquipmentBySlot((byte) 1).length);
        assertEquals(2, PartyManager.getEquipmentBySlot((byte) 0)[0].id);
    }

    @Test
    public void aShopSellsItsGoodsAndEquipment() {
        // Shop 0 lists five entries: index 2 is container 2 and index 3 is equipment 0.
        Component[] goods = PartyManager.getShopGoods((byte) 0);
        assertEquals(5, goods.length);
        assertTrue(goods[2] instanceof Container && goods[2].id == 2);
        assertTrue(goods[3] instanceof Equipment && goods[3].id == 0);
        assertEquals("杂货铺", PartyManager.getShopName((byte) 0));
    }

    @Test
    public void equippingLevellingAndUsingGoodsChangeTheStats() {
        Actor member = join();
        Equipment armour = Equipment.create(2);
        assertTrue(member.canEquip(armour));
        int defence = member.getDefense();
        member.equip(armour);
        // Armour 2 replaces the cloth: defence loses the cloth's 3 and gains 8, and the cloth goes
        // to the bag. Unequipping slot 0 then leaves defence at the old value less 3.
        assertEquals(defence - 3 + 8, member.getDefense());
        assertEquals(1, PartyManager.countEquipment(0));       // the cloth went back to the bag
        member.unequip((byte) 0);
        assertEquals(defence - 3, member.getDefense());
        assertEquals(1, PartyManager.countEquipment(2));

        member.advanceTo(2);
        assertEquals(2, member.extras[8]);
        assertEquals(2, member.getItems()[1].getId());          // fire, learned at level 2
        // Levelling up also refills HP to the new max.
        assertEquals(member.extras[2], member.extras[3]);

        assertTrue(member.canUse(new Item(2)));
        member.extras[5] = 4;
        // Fire costs 5 MP, so with extras[5] at 4 canUse turns false.
        assertFalse(member.canUse(new Item(2)));                // 5 MP

        PartyManager.addItem(Container.create(0));
        member.extras[3] = 10;
        // Container 0 heals 40, so HP goes from 10 to 50, and the bag entry is used up.
        member.applyContainer(PartyManager.getItems()[0]);
        assertEquals(50, member.extras[3]);
        assertEquals(0, PartyManager.countItem(0));
    }

    @Test
    public void savedPartyLoadsBack() throws Exception {
        Actor member = join();
        member.advanceTo(2);
        member.attachment.setLevel(1);
        PartyManager.addGold(77);
        PartyManager.addItem(Container.create(1));
        PartyManager.addEquipment(Equipment.create(2));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The save is taken after levelling, raising the attachment level, and adding gold, goods
        // and armour. reset then load must give a new member object matching in level, skills,
        // equipment, attachment and attack.
        PartyManager.save(new DataOutputStream(bytes));

        PartyManager.reset();
        PartyManager.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Actor loaded = PartyManager.getSlot(0);
        assertNotSame(member, loaded);
        assertEquals(2, loaded.extras[8]);
        assertEquals(2, loaded.getItems()[1].getId());
        assertEquals(0, loaded.getEquipped().getId());
        assertEquals(1, loaded.getEquipment((byte) 1).id);
        assertEquals(1, loaded.attachment.getLevel());
        assertEquals(member.getAttack(), loaded.getAttack());
        assertEquals(577, PartyManager.getGold());
        assertEquals(1, PartyManager.countItem(1));
        assertEquals(1, PartyManager.countEquipment(2));
    }
}
