/*
 * Exercises the Widgets panel against a real 400 by 300 Settings surface. Each test builds its own
 * controls on fresh fields, feeds mouse positions to update and key codes to handleKey, and checks
 * the results in three places: painted pixels, the panel's public arrays, and the one-shot
 * consumeClick flag.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WidgetsTest {

    /**
     * Settings sizes fonts as 10 + 2 * font, so every control here uses 12-point SansSerif.
     */
    static final int FONT = 1;
    /**
     * The surface is 400 wide, which painted's row stride relies on. It has ten image slots,
     * enough for the image 7 used by addIcon.
     */
    Settings surface = new Settings(400, 300, 10);
    Widgets panel = new Widgets(surface, 20);

    /**
     * Scans the box row by row and stops at the first nonzero pixel, so any colour but black
     * counts. There is no bounds check, so callers must keep the box inside 400 by 300.
     */
    boolean painted(int x, int y, int width, int height) {
        for (int py = y; py < y + height; py++)
            for (int px = x; px < x + width; px++)
                if (surface.pixels[py * 400 + px] != 0)
                    return true;
        return false;
    }

    @Test
    void paintsEachControlWhereItStands() {
        // Paints a red 8 by 8 square and keeps it as image 7, then wipes the surface. The icon
        // added later therefore has something to draw while the screen starts blank.
        surface.fillRect(0, 0, 8, 8, 0xff0000);
        surface.drawImage(7, 0, 0, 8, 8);
        surface.clear();
        panel.addRect(350, 50, 80, 80);
        panel.addLabel(50, 20, "Label", FONT, true);
        panel.addInset(50, 60, 60, 20);
        int field = panel.addTextField(10, 100, 80, 20, FONT, 10, false, true);
        panel.setText(field, "text");
        int list = panel.addListBox(120, 10, 100, 60, FONT, 10, true);
        panel.addItem(list, "line", false);
        int drop = panel.addDropList(120, 100, 100, 40, FONT, 5, true);
        panel.setItem(drop, 0, "item");
        panel.addOptionRow(170, 200, new String[] {"one", "two"}, FONT, true);
        panel.addOptionColumn(50, 200, new String[] {"yes", "no"}, FONT, true);
        panel.addToggle(300, 200, 16, 16);
        panel.addIcon(50, 260, 7);
        panel.paint();
        // Each box below is where the test expects one control to leave ink. For the icon at 50,
        // 260 this is the 8 by 8 square around that point.
        assertTrue(painted(310, 10, 80, 80));
        assertTrue(painted(20, 5, 60, 20));
        assertTrue(painted(20, 50, 60, 20));
        assertTrue(painted(10, 90, 60, 12));
        assertTrue(painted(120, 10, 100, 60));
        assertTrue(painted(120, 100, 100, 40));
        assertTrue(painted(120, 185, 100, 20));
        assertTrue(painted(20, 180, 60, 30));
        assertTrue(painted(292, 192, 16, 16));
        assertTrue(painted(46, 256, 8, 8));
        // No control reaches the bottom 20 rows, so they must stay black.
        assertFalse(painted(0, 280, 400, 20));
    }

    @Test
    void drivesControlsWithTheMouse() {
        int button = panel.addButton(50, 50, 40, 20);
        int toggle = panel.addToggle(150, 50, 20, 20);
        int repeat = panel.addRepeatButton(250, 50, 40, 20);
        panel.update(50, 50, 1, 1);
        // The click is reported once; the second consumeClick sees it already taken.
        assertTrue(panel.consumeClick(button));
        assertFalse(panel.consumeClick(button));
        panel.update(150, 50, 1, 0);
        assertEquals(1, panel.selected[toggle]);
        panel.update(150, 50, 1, 0);
        assertEquals(0, panel.selected[toggle]);

        // a held repeat button fires on the press, then again after its delay
        panel.update(250, 50, 0, 0);
        panel.update(250, 50, 1, 1);
        assertTrue(panel.consumeClick(repeat));
        // After the press, 24 held updates bring no new click, and the 25th brings one.
        for (int tick = 0; tick < 24; tick++)
            panel.update(250, 50, 0, 1);
        assertFalse(panel.consumeClick(repeat));
        panel.update(250, 50, 0, 1);
        assertTrue(panel.consumeClick(repeat));

        // option rows and drop lists select the item under the mouse on a press
        String[] options = {"one", "two", "three"};
        int row = panel.addOptionRow(200, 150, options, FONT, false);
        int column = panel.addOptionColumn(50, 200, options, FONT, false);
        int drop = panel.addDropList(250, 200, 100, 60, FONT, 5, false);
        for (String option : options)
            panel.addItem(drop, option, false);
        // The row is centred on x 200, so its left edge is 200 less half the width of all three
        // labels. Two pixels past the end of "one" lands inside "two", index 1.
        int rowLeft = 200 - surface.textWidth("onetwothree", FONT) / 2;
        panel.update(rowLeft + surface.textWidth("one", FONT) + 2, 150, 1, 0);
        panel.paint();
        assertEquals(1, panel.selected[row]);
        assertTrue(panel.consumeClick(row));
        int lineHeight = surface.textHeight(FONT);
        // This works out to 200 + lineHeight, which the test treats as the third line, index 2.
        int lastLine = 200 - lineHeight + 2 * lineHeight;
        panel.update(50, lastLine, 1, 0);
        panel.paint();
        assertEquals(2, panel.selected[column]);
        // The whole lines that fit in 60 pixels leave a remainder, and half of it is added on top
        // of five sixths of a line. For a line height of 15, the remainder is 0, so firstItem is
        // 212 and y 227 falls on index 1.
        int firstItem = 200 + lineHeight * 5 / 6 + (60 - 60 / lineHeight * lineHeight) / 2;
        panel.update(255, firstItem + lineHeight, 1, 0);
        panel.paint();
        assertEquals(1, panel.selected[drop]);
        assertEquals(1, panel.getHoveredIndex(drop));

        // a list's arrows and a drag on its track move its scroll offset
        int list = panel.addListBox(10, 100, 100, 80, FONT, 50, false);
        for (int i = 0; i < 30; i++)
            panel.addItem(list, "line " + i, false);
        // x 104 lies in the list's rightmost pixels. There, y 175 and y 105 hit the lower and
        // upper arrows, and y 160 falls on the track between them.
        panel.update(104, 175, 0, 1);
        panel.paint();
        assertEquals(1, panel.scrollOffset[list]);
        panel.update(104, 105, 0, 1);
        panel.paint();
        assertEquals(0, panel.scrollOffset[list]);
        panel.update(104, 160, 0, 1);
        panel.paint();
        assertTrue(panel.scrollOffset[list] > 15);
        assertTrue(panel.scrolling[list]);
    }

    @Test
    void editsTextFieldsWithKeys() {
        int first = panel.addTextField(10, 10, 80, 20, FONT, 10, false, false);
        panel.addButton(50, 50, 40, 20);
        int second = panel.addCenteredTextField(200, 10, 80, 20, FONT, 10, false, false);
        panel.setFocus(first);
        // Key 10 gives no click, unlike 13 below.
        panel.handleKey(10);
        assertFalse(panel.consumeClick(first));
        panel.setText(first, "abc");
        panel.handleKey(8);
        assertEquals("ab", panel.getText(first));
        // the allowed set is a hidden, empty string
        panel.handleKey('x');
        assertEquals("ab", panel.getText(first));
        panel.handleKey(13);
        assertTrue(panel.consumeClick(first));
        panel.setText(second, "xy");
        // Key 9 moves focus to the other text field, past the button, so the backspace edits "xy".
        // A second 9 brings focus back to the first field.
        panel.handleKey(9);
        panel.handleKey(8);
        assertEquals("x", panel.getText(second));
        assertEquals("ab", panel.getText(first));
        panel.handleKey(9);
        panel.handleKey(8);
        assertEquals("a", panel.getText(first));
    }

    @Test
    void keepsListsOfItems() {
        int log = panel.addListBox(10, 10, 100, 40, FONT, 3, false);
        for (String line : new String[] {"a", "b", "c", "d"})
            panel.addItem(log, line, false);
        // A capacity of 3 means a fourth line drops the oldest, "a".
        assertEquals(3, panel.itemTotal[log]);
        assertArrayEquals(new String[] {"b", "c", "d"}, panel.items[log]);
        panel.addItem(log, "e", true);
        panel.paint();
        // Adding with true scrolls to the end once painted, so the offset is the item count less
        // the lines that fit in 40 pixels.
        assertEquals(3 - 40 / surface.textHeight(FONT), panel.scrollOffset[log]);

        int drop = panel.addDropList(10, 100, 100, 40, FONT, 10, false);
        // Setting index 4 grows the total to 5, while a lower index leaves it unchanged.
        panel.setItem(drop, 4, "five");
        assertEquals(5, panel.itemTotal[drop]);
        panel.setItem(drop, 1, "two");
        assertEquals(5, panel.itemTotal[drop]);
        panel.scrollOffset[drop] = 2;
        panel.hovered[drop] = 3;
        panel.resetScroll(drop);
        assertEquals(0, panel.scrollOffset[drop]);
        assertEquals(-1, panel.getHoveredIndex(drop));
        panel.clearItems(drop);
        assertEquals(0, panel.itemTotal[drop]);
    }
}
