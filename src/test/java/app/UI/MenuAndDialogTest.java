package app.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Phone;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Lists and dialogs on the program's canvas, driven by the phone's keys once the start has reached the main menu. */
public class MenuAndDialogTest {
    private final Vector<Object> heard = new Vector<>();

    /** Keys reach a screen once it has been painted. */
    private static void painted(UiScreen screen) throws InterruptedException {
        Phone.waitFor(5, () -> Phone.screen() == screen && !screen.layoutPending);
        Thread.sleep(100);
    }

    private ItemList list(int rows) throws InterruptedException {
        Phone.bootToMenu();
        ItemList list = new ItemList("list", item -> {
            if (item.type < 16000) { // 16001 and up tell the listener of the list's own events
                heard.add(item.type);
            }
        });
        for (int i = 0; i < rows; i++) {
            list.handleCustomKey(new MenuItem(100 + i, "row " + i));
        }
        list.tryStartSpell();
        painted(list);
        BacklightController.resetAndTouch(); // after 10 s idle a first key only lights the screen
        Thread.sleep(1100);
        return list;
    }

    private Dialog ask(String text, int flags) throws InterruptedException {
        Dialog dialog = Dialog.createFromString(text, "Question", flags, (d, action) -> heard.add(action));
        painted(dialog);
        return dialog;
    }

    @Test
    public void keysMoveTheSelectionScrollTheListAndHandTheChosenItemToTheListener() throws Exception {
        ItemList list = list(30);
        Phone.key(-2);
        Phone.key(-2);
        assertEquals(2, list.nextCandidate());
        list.setLocked(103, true); // hidden: the selection passes over it
        Phone.key(-2);
        assertEquals(4, list.nextCandidate());
        for (int i = 0; i < 4; i++) {
            Phone.key(-1);
        }
        assertEquals("up from the first row wraps to the last", 29, list.nextCandidate());
        assertTrue("rows above the window", Phone.waitFor(3, () -> list.scrollIndex > 0));
        Phone.key('3');
        assertEquals("a digit picks the visible row", 2, list.nextCandidate());
        assertTrue("the window starts at it", Phone.waitFor(3, () -> list.scrollIndex == 2));
        Phone.key(-7); // Select
        assertEquals(Arrays.asList(102), heard);
    }

    @Test
    public void dialogAnswersReachTheListenerAndTheDialogReturnsToTheScreenBelow() throws Exception {
        ItemList list = list(3);
        ask("Sure?", 1);
        Phone.key(-6);
        ask("Sure?", 1);
        Phone.key(-7);
        ask("Any key", 3);
        Phone.key('5');
        assertEquals("touch screen: no on the left", Arrays.asList(23, 22, 20), heard);
        assertSame(list, Phone.screen());
        ask("Waits", 1).moveCursor(1000);
        assertTrue("the timer answers by itself", Phone.waitFor(5, () -> heard.contains(20102)));
        assertSame(list, Phone.screen());
    }
}
