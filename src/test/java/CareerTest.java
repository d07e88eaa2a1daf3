/*
 * Drives the save slots and the garage through the menus and checks what lands in each slot's
 * record store. openSlot and buy are shared with CareerRaceTest, and record reads a record back so
 * purchases, sales, upgrades and race results can be checked byte by byte. The slots kept in
 * stores 1 to 3 are used by different tests, and every test returns to the main menu afterwards so
 * the next one starts from screen 0. Some tests skip the menus and call LockMenu's writeMoney,
 * initSlot and bookCareerRace directly to set up states that play would take long to reach.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class CareerTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** From the main menu into save slot `slot` (0..2), naming it when it has no name yet. */
    static void openSlot(int slot, String name) throws Exception {
        // Row 2 of the main menu opens the slot list (screen 3), and screen 12 is the name entry a
        // slot without a name opens.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.moveTo(0, slot);
        Phone.press(Phone.FIRE);
        if (Phone.screen() == 12) {
            for (int i = 0; i < name.length(); ++i) {
                // Letters fill a grid seven columns wide, so 'C' is cell 2 at (2, 0) and 'R' is
                // cell 17 at (3, 2).
                int cell = name.charAt(i) - 'A';
                Phone.typeCell(cell % 7, cell / 7);
            }
            // Cell (6, 3) confirms the name; submenu 1 is the message shown once the slot has been
            // set up.
            Phone.typeCell(6, 3);
            assertEquals(1, Phone.menu().submenu);
            Phone.press(Phone.FIRE);
        }
        assertEquals(8, Phone.screen());
    }

    static byte[] record(int slot, int id) throws Exception {
        // Store numbers are slot + 1, so slot 0 is "skidLock-Slot1".
        return RecordStore.openRecordStore("skidLock-Slot" + slot, false).getRecord(id);
    }

    @Test
    public void saveSlotsAndNameEntry() throws Exception {
        // A slot that has never been named holds SplashScreen.strings[187] in record 1.
        assertEquals(SplashScreen.strings[187], new String(record(1, 1)));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(12, Phone.screen());
        Phone.typeCell(6, 3);
        assertEquals("an empty name is refused", 12, Phone.screen());
        Phone.typeCell(0, 0);
        Phone.typeCell(1, 0);
        Phone.typeCell(2, 0);
        // The fourth letter is dropped: a name holds at most three letters, as the check on
        // enteredCode shows.
        Phone.typeCell(3, 0);
        assertEquals("ABC", Phone.field(Phone.menu(), "enteredCode"));
        // Cell (5, 3) removes the last letter, so "ABC" becomes "AB" and 'L', cell 11 at (4, 1),
        // makes "ABL".
        Phone.typeCell(5, 3);
        Phone.typeCell(4, 1);
        Phone.typeCell(6, 3);
        assertEquals("ABL", new String(record(1, 1)));
        // A new slot starts with 20000 money.
        assertEquals(20000, Phone.menu().readMoney(2));
        assertEquals(1, Phone.menu().submenu);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.screen());
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(0, Phone.screen());
        // An empty name is enough here because slot 0 now has a name, so the name entry is
        // skipped.
        openSlot(0, "");
    }

    @After
    public void backToTheMainMenu() throws Exception {
        Phone.backToTheMainMenu();
    }

    /** From the garage (screen 9): buys car `car` in colour `colour`. */
    static void buy(int car, int colour) throws Exception {
        // Item 1 of the garage is the car shop (screen 1), where the column picks the car and the
        // row picks the colour.
        Phone.moveTo(0, 1);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.screen());
        Phone.moveTo(car, colour);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void garage() throws Exception {
        openSlot(1, "GA");
        LockMenu menu = Phone.menu();
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.screen());
        for (int item = 0; item < 4; ++item) {
            // Items 0, 2 and 3 each need a car, so an empty garage answers them with message
            // submenu 3 and FIRE closes it.
            if (item != 1) {
                Phone.moveTo(0, item);
                Phone.press(Phone.FIRE);
                assertEquals("an empty garage", 3, menu.submenu);
                Phone.press(Phone.FIRE);
                assertEquals(9, Phone.screen());
            }
        }
        buy(1, 0);
        assertEquals("too little money", 1, Phone.screen());
        assertEquals(20000, menu.readMoney(2));
        Phone.press(Phone.SOFT_RIGHT);
        buy(0, 1);
        assertEquals(9, Phone.screen());
        assertEquals(2000, menu.readMoney(2));
        // Cars take records 4 onward, one for each garage place, with the car number in byte 0 and
        // the colour in byte 1; byte 0 of record 3 is the selected place counting from 1.
        assertEquals(0, record(2, 4)[0]);
        assertEquals(1, record(2, 4)[1]);
        assertEquals(1, record(2, 3)[0]);

        menu.writeMoney(2, 500000);
        buy(2, 2);
        assertEquals(500000 - 80000, menu.readMoney(2));
        assertEquals(2, record(2, 3)[0]);
        // Byte 2 of record 2 in the "skidLock-Locked" store is car 2's entry, set to 1 once car 2
        // is owned.
        assertEquals("car 2 opens for the quick race", 1, RecordStore.openRecordStore("skidLock-Locked", false).getRecord(2)[2]);
        buy(3, 3);
        buy(1, 0);
        assertEquals(4, menu.countFilled());
        int money = menu.readMoney(2);
        buy(0, 0);
        // Four cars fill the garage, so a fifth purchase shows submenu 4 and takes no money.
        assertEquals("the garage is full", 4, menu.submenu);
        assertEquals(money, menu.readMoney(2));
        Phone.press(Phone.FIRE);

        Phone.moveTo(0, 0);
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(9, Phone.screen());
        assertEquals(2, record(2, 3)[0]);

        // Selling the car at place 2 (car 2) pays 57272, and cars 3 and 1 move from records 6 and
        // 7 down to records 5 and 6.
        Phone.moveTo(0, 2);
        Phone.press(Phone.FIRE, Phone.RIGHT);
        assertEquals(57272, menu.rewardAmount);
        Phone.press(Phone.FIRE);
        assertEquals(money + 57272, menu.readMoney(2));
        assertEquals(3, menu.countFilled());
        assertEquals("later places move up", 3, record(2, 5)[0]);
        assertEquals(1, record(2, 6)[0]);
        assertEquals("the car that followed is selected", 2, record(2, 3)[0]);

        Phone.moveTo(0, 3);
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.screen());
        money = menu.readMoney(2);
        Phone.moveTo(0, 1);
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.screen());
        // Part 0 at level 1 on the selected car costs 1800 here; byte part + 2 of the car's record
        // keeps the fitted level.
        assertEquals(money - 1800, menu.readMoney(2));
        assertEquals(1, record(2, 5)[2]);
        Phone.back(9);
        Phone.moveTo(0, 2);
        Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertEquals(2, menu.countFilled());
        assertEquals("selling the last car selects the one before", 2, record(2, 3)[0]);
    }

    @Test
    public void saleAndUpgradeRefusals() throws Exception {
        openSlot(2, "RF");
        LockMenu menu = Phone.menu();
        Phone.press(Phone.FIRE);
        buy(0, 0);
        Phone.moveTo(0, 2);
        Phone.press(Phone.FIRE);
        assertEquals(10731, menu.rewardAmount);
        Phone.press(Phone.FIRE);
        // With 2000 money the sale of car 0 for 10731 would leave 12731, and the only car is not
        // sold.
        assertEquals("the only car is kept while the money stays under 18000", 1, menu.countFilled());
        assertEquals(2000, menu.readMoney(2));
        Phone.press(Phone.SOFT_RIGHT);

        menu.writeMoney(2, 12000);
        Phone.select(3, 10);
        Phone.select(2, 11);
        Phone.select(2, 10);
        // 12000 - 10000 leaves 2000, so level 2 of part 2 costs 10000 on car 0, stored in byte 4
        // (part 2 + 2).
        assertEquals("part 2 pays its full price", 2000, menu.readMoney(2));
        assertEquals(2, record(3, 4)[4]);
        Phone.select(2, 11);
        Phone.select(2, 11);
        assertEquals("the fitted level", 2000, menu.readMoney(2));
        Phone.select(1, 11);
        assertEquals("too little money", 2000, menu.readMoney(2));
        assertEquals(2, record(3, 4)[4]);
        Phone.back(10);
        Phone.select(1, 11);
        menu.writeMoney(2, 100000);
        Phone.select(2, 11);
        // Level 2 of part 1 is not offered for car 0, so nothing is charged and the part screen
        // stays open.
        assertEquals("N/A on car 0", 100000, menu.readMoney(2));
        Phone.select(1, 10);
        // Level 1 of part 1 costs 750 plus 18000 / 18 * 3 / 10, which in integer steps is 1000 * 3
        // / 10 = 300, so 1050 in all.
        assertEquals(100000 - 750 - 18000 / 18 * 3 / 10, menu.readMoney(2));
        assertEquals(1, record(3, 4)[3]);

        Phone.back(9);
        // 7269 + 10731 = 18000, just the sum the earlier refusal fell short of, so this sale of
        // the only car goes through.
        menu.writeMoney(2, 7269);
        Phone.select(2, 1);
        Phone.select(0, 9);
        assertEquals(0, menu.countFilled());
        assertEquals(18000, menu.readMoney(2));
    }

    @Test
    public void rewardAndItsCap() throws Exception {
        openSlot(2, "RW");
        LockMenu menu = Phone.menu();
        // initSlot and bookCareerRace skip the race itself: the test sets the score, track and
        // place directly, with place 1 a win and 2 a loss.
        menu.initSlot(3);
        menu.writeMoney(2, 0);
        menu.bookCareerRace(8000, 0, 2, 1);
        assertEquals(9, menu.submenu);
        assertEquals("$5000!", menu.messages[1]);
        assertEquals(5000, menu.readMoney(2));
        // Byte track + 2 of record 3 keeps each track's result, so track 2 is byte 4 and a win
        // stores 1.
        assertEquals(1, record(3, 3)[4]);
        assertEquals("the next track opens", 1, RecordStore.openRecordStore("skidLock-Locked", false).getRecord(1)[3]);
        // The fifth message names the track opened by the win; a repeated win adds no such
        // message.
        assertEquals(SplashScreen.strings[203] + " " + SplashScreen.strings[122] + "!", menu.messages[4]);
        menu.bookCareerRace(8000, 0, 2, 1);
        assertEquals("only the first win names the track", 4, menu.messages.length);

        // A score of 1000000 on track 0 pays only 10000, lifting the money from 5000 to 15000.
        menu.bookCareerRace(1000000, 0, 0, 1);
        assertEquals("capped", 15000, menu.readMoney(2));
        menu.bookCareerRace(0, 0, 1, 2);
        assertEquals("a loss is recorded", 2, record(3, 3)[3]);
        menu.bookCareerRace(0, 0, 2, 2);
        assertEquals("over no win", 1, record(3, 3)[4]);

        // A win on track 6 opens submenu 10, pays 40000 and sets track 2's result back to 0.
        menu.bookCareerRace(0, 0, 6, 1);
        assertEquals(10, menu.submenu);
        assertEquals(55000, menu.readMoney(2));
        assertEquals(0, record(3, 3)[4]);
        menu.bookCareerRace(1000000, 0, 0, 1);
        // After that win the same score on track 0 pays 125000 instead of 10000.
        assertEquals("no cap after the last track", 55000 + 125000, menu.readMoney(2));
        Phone.press(Phone.FIRE);
    }

    @Test
    public void deleteThisSave() throws Exception {
        openSlot(2, "DL");
        // Row 3 of screen 8 opens the delete question (screen 14); FIRE on its first row keeps the
        // slot, and the second row deletes it.
        Phone.moveTo(0, 3);
        Phone.press(Phone.FIRE);
        assertEquals(14, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.screen());
        Phone.moveTo(0, 3);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(0, Phone.screen());
        assertEquals(SplashScreen.strings[187], new String(record(3, 1)));
        // Deleting resets the name to the unnamed text and leaves the money and byte 0 of record 2
        // adding to zero.
        assertEquals(0, Phone.menu().readMoney(2) + record(3, 2)[0]);
    }

    @Test
    public void theBackKeyWalksBack() throws Exception {
        // Emptying store 1 makes openSlot go through the name entry.
        Phone.menu().initSlot(1);
        openSlot(0, "BK");
        Phone.select(0, 9);
        buy(0, 0);
        Phone.back(8);
        Phone.select(0, 9);
        Phone.select(0, 1);
        Phone.back(9);
        Phone.select(3, 10);
        Phone.select(0, 11);
        Phone.back(10);
        Phone.back(9);
        Phone.back(8);
        Phone.select(1, 2);
        Phone.back(8);
        Phone.select(3, 14);
        Phone.back(8);
        // Going back from screen 8 reaches the slot list (screen 3), and an emptied slot opens the
        // name entry (screen 12) again.
        Phone.back(3);
        Phone.menu().initSlot(1);
        Phone.select(0, 12);
        Phone.back(0);
    }
}
