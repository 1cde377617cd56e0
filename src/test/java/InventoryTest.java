/*
 * Tests ChannelTable's stacks of items and equipment, and its rebuild from the saved itemRows and
 * equipmentRows. Also tests HeroEquipment's damage with a weapon equipped and the healing and rage
 * effects of items. Each test builds its own table or hero, so no state passes between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InventoryTest {
    @Test
    public void stacksMergeAndEmptyStacksLeaveTheList() {
        ChannelTable table = new ChannelTable();
        table.addItem(0, 2);
        // A negative id and count add nothing, so after the four calls only two stacks remain: id
        // 0 with 2 + 3 = 5 and id 4 with 1.
        table.addItem(-1, -1);
        table.addItem(4, 1);
        table.addItem(0, 3);
        assertEquals(2, table.items.length);
        assertEquals(5, table.items[table.indexOf(0)].count);

        // The first argument is a position in items. Once the stack at position 0 is used up it
        // leaves the list, so position 0 then holds item 4. Removing one of that item empties the
        // list to null, and indexOf on a null list gives -1.
        assertTrue(table.removeItem(0, 5));
        assertEquals(1, table.items.length);
        assertEquals(4, table.items[0].itemId);
        assertFalse(table.removeItem(-1, 1));
        assertTrue(table.removeItem(0, 1));
        assertNull(table.items);
        assertEquals(-1, table.indexOf(4));
    }

    @Test
    public void theSavedRowsRebuildTheSameInventory() {
        ChannelTable table = new ChannelTable();
        table.addItem(1, 3);
        // The three-argument form adds equipment as (id, a second key, count). Removing the single
        // (2, 0) piece drops that stack, so the rows rebuild into one (2, 1) stack of 2 and one
        // item stack of 3.
        table.addItem(2, 0, 1);
        table.addItem(2, 1, 2);
        table.removeEquipment(table.indexOf(2, 0), 1);

        ChannelTable loaded = new ChannelTable();
        loaded.itemRows = table.itemRows;
        loaded.equipmentRows = table.equipmentRows;
        loaded.buildChannels();
        assertEquals(1, loaded.items.length);
        assertEquals(3, loaded.items[loaded.indexOf(1)].count);
        assertEquals(1, loaded.equipment.length);
        assertEquals(2, loaded.equipment[loaded.indexOf(2, 1)].count);
    }

    @Test
    public void equippingAWeaponRaisesDamageAndTakesItFromTheBag() {
        HeroEquipment hero = new HeroEquipment();
        int least = hero.calcMinDamage(0);
        int most = hero.calcMaxDamage(0);
        hero.table.addItem(1, 1, 1);
        // A separate Channel with the same three values gives the damage that equipping should
        // add.
        Channel sword = new Channel(1, 1, 1);

        hero.equip(0, 0, 1, 1);
        assertEquals(least + sword.minDamage(), hero.calcMinDamage(0));
        assertEquals(most + sword.maxDamage(), hero.calcMaxDamage(0));
        // Equipping takes the only (1, 1) piece out of the bag, so equipment becomes null.
        // Equipping -1, -1 in the same slot removes the weapon, restores the base damage and puts
        // the piece back as a stack of 1.
        assertNull(hero.table.equipment);

        hero.equip(0, 0, -1, -1);
        assertEquals(least, hero.calcMinDamage(0));
        assertEquals(1, hero.table.equipment[hero.table.indexOf(1, 1)].count);
    }

    @Test
    public void itemsHealWithinTheMaximumAndOnlyBothValuesRaiseTheFallen() {
        HeroEquipment hero = new HeroEquipment();
        int max = hero.calcMaxHp(0);
        hero.table.addItem(0, 1);
        hero.table.addItem(3, 1);
        hero.table.addItem(4, 1);

        hero.setHp(0, 10);
        hero.applyItemEffect(0, hero.table.indexOf(0), 0);
        // Item 0 heals 30% of the maximum plus 20. With a maximum of 200, hp 10 becomes 10 + 60 +
        // 20 = 90. From max − 1 the result is capped at max.
        assertEquals(10 + max * 30 / 100 + 20, hero.getHp(0));
        hero.setHp(0, max - 1);
        hero.applyItemEffect(0, hero.table.indexOf(0), 0);
        assertEquals(max, hero.getHp(0));

        // A hero at 0 hp is not raised by item 0. Item 3 brings the hero back with full hp and
        // rage 100, and item 4 takes rage from 80 up to 100.
        hero.setHp(0, 0);
        hero.applyItemEffect(0, hero.table.indexOf(0), 0);
        assertEquals(0, hero.getHp(0));
        hero.applyItemEffect(0, hero.table.indexOf(3), 0);
        assertEquals(max, hero.getHp(0));
        assertEquals(100, hero.getRage(0));

        hero.setRage(0, 80);
        hero.applyItemEffect(0, hero.table.indexOf(4), 0);
        assertEquals(100, hero.getRage(0));
    }
}
