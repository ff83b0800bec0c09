package app.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Phone;

import java.util.Vector;

import org.junit.Test;

/** Lists and dialogs on the program's canvas, driven by the phone's keys once the start has reached the main menu. */
public class MenuAndDialogTest {
    private final Vector<Object> heard = new Vector<>();

    private ItemList list(int rows) {
        Phone.bootToMenu();
        ItemList list = new ItemList("list", item -> heard.add(item.type));
        for (int i = 0; i < rows; i++) {
            list.handleCustomKey(new MenuItem(100 + i, "row " + i));
        }
        list.tryStartSpell();
        Phone.waitFor(5, () -> Phone.screen() == list);
        return list;
    }

    @Test
    public void keysMoveTheSelectionScrollTheListAndHandTheChosenItemToTheListener() {
        ItemList list = list(30);
        heard.clear();
        Phone.key(-2);
        Phone.key(-2);
        assertEquals(2, list.nextCandidate());
        list.setLocked(103, true); // hidden: the selection passes over it
        Phone.key(-2);
        assertEquals(4, list.nextCandidate());
        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-1);
        assertEquals("up from the first row wraps to the last", 29, list.nextCandidate());
        assertTrue("rows above the window", Phone.waitFor(3, () -> list.scrollIndex > 0));
        Phone.key('3');
        assertEquals("digit picks the visible row", 2, list.nextCandidate());
        assertTrue(Phone.waitFor(3, () -> list.scrollIndex == 0));
        Phone.key(-5);
        assertEquals(102, heard.lastElement());
        list.setHidden(102, false); // disabled: it keeps the focus but is not handed on
        heard.clear();
        Phone.key(-5);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void dialogAnswersReachTheListenerAndTheDialogReturnsToTheScreenBelow() {
        ItemList list = list(3);
        DialogListener listener = (dialog, action) -> heard.add(action);
        Dialog.createFromString("Sure?", "Question", 1, listener);
        Phone.key(-6);
        Dialog.createFromString("Sure?", "Question", 1, listener);
        Phone.key(-7);
        Dialog.createFromString("Any key", null, 3, listener);
        Phone.key('5');
        assertEquals(java.util.Arrays.asList(22, 23, 20), heard);
        assertSame(list, Phone.screen());
        Dialog.createFromString("Waits", null, 1, listener).moveCursor(1000);
        assertTrue("the timer answers by itself", Phone.waitFor(5, () -> heard.contains(20102)));
        assertSame(list, Phone.screen());
    }
}
