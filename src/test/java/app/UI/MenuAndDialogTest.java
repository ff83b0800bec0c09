package app.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Phone;

import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Lists and dialogs on the program's canvas, driven by the phone's keys once the start has reached the main menu. */
public class MenuAndDialogTest {
    private final Vector<Object> heard = new Vector<>();

    /** Keys reach a screen once it has been painted. */
    private static void painted(UiScreen screen) throws InterruptedException {
        Phone.waitFor(5, () -> Phone.screen() == screen && !screen.layoutPending);
        Thread.sleep(100);
    }

    /** The phone hands keys on from its own thread: each press is awaited by what it does. */
    private static void press(int code, String what, BooleanSupplier done) {
        Phone.key(code);
        assertTrue(what, Phone.waitFor(3, done));
    }

    private ItemList list(int rows) throws InterruptedException {
        Phone.bootToMenu();
        ItemList list = new ItemList("list", item -> {
            if (item.type < 16000) { // 16001 and up tell the listener of the list's own events
                heard.add(item.type);
            }
        });
        for (int i = 0; i < rows; i++) {
            list.addItem(new MenuItem(100 + i, "row " + i));
        }
        list.show();
        painted(list);
        BacklightController.resetAndTouch(); // after 10 s idle a first key only lights the screen
        Thread.sleep(1100);
        return list;
    }

    private void ask(String text, int flags, int key, int answer) throws InterruptedException {
        Dialog dialog = Dialog.createFromString(text, "Question", flags, (d, action) -> heard.add(action));
        painted(dialog);
        press(key, text + " answers " + answer, () -> heard.contains(answer) && Phone.screen() != dialog);
    }

    @Test
    public void keysMoveTheSelectionScrollTheListAndHandTheChosenItemToTheListener() throws Exception {
        ItemList list = list(30);
        press(-2, "down", () -> list.getFocusIndex() == 1);
        list.setHidden(102, true); // hidden: the selection passes over it
        press(-2, "down over the hidden row", () -> list.getFocusIndex() == 3);
        press(-1, "up", () -> list.getFocusIndex() == 1);
        press(-1, "up", () -> list.getFocusIndex() == 0);
        press(-1, "up from the first row wraps to the last", () -> list.getFocusIndex() == 29);
        assertTrue("rows above the window", Phone.waitFor(3, () -> list.scrollIndex > 0));
        press('3', "a digit picks the visible row", () -> list.getFocusIndex() == 3);
        assertTrue("the window starts at it", Phone.waitFor(3, () -> list.scrollIndex == 2));
        press(-7, "Select hands the row to the listener", () -> !heard.isEmpty());
        assertEquals(Arrays.asList(103), heard);
    }

    @Test
    public void tapOnAnEmptyCellOfTheGridLeavesTheSelectionOnARow() throws Exception {
        ItemList list = list(3);
        list.setGridMode(true);
        painted(list);
        int x = list.contentX + list.contentW - 5, y = list.contentY + list.contentH - 5; // a cell no row fills
        list.pointerPressed(x, y);
        list.pointerReleased(x, y);
        assertTrue(list.getFocusIndex() < 3);
    }

    @Test
    public void dialogAnswersReachTheListenerAndTheDialogReturnsToTheScreenBelow() throws Exception {
        ItemList list = list(3);
        ask("Sure?", 1, -6, 23); // touch screen: no on the left
        ask("Sure?", 1, -7, 22);
        ask("Any key", 3, '5', 20);
        assertSame(list, Phone.screen());
        Dialog.createFromString("Waits", null, 1, (d, action) -> heard.add(action)).setTimeout(1000);
        assertTrue("the timer answers by itself", Phone.waitFor(5, () -> heard.contains(20102)));
        assertTrue(Phone.waitFor(1, () -> Phone.screen() == list));
        assertEquals("no text shows message 878", Dialog.showId(878, null).toString(), Dialog.showNullable(null, null).toString());
    }

    /** A shown form with one text field, 7, that takes three characters. */
    private Form2 codeForm() throws Exception {
        list(0);
        Form2 form = new Form2("Form", 1, item -> heard.add(item.type));
        form.addTextField(7, "Code");
        form.setItemText(7, "", 0, 3);
        form.show();
        painted(form);
        return form;
    }

    @Test
    public void formFieldTakesTypedTextUpToItsLengthAndTheFormHandsItsCommandOn() throws Exception {
        Form2 form = codeForm();
        for (char c : "1234".toCharArray()) {
            Phone.key(c);
        }
        press(-7, "OK", () -> heard.contains(15));
        assertEquals("123", form.getItemText(7));
    }

    @Test
    public void textFromThePhoneEditorIsCutToTheFieldLength() throws Exception {
        Form2 form = codeForm();
        form.insertFieldText("12345"); // as the phone's own editor hands it back
        press(-7, "OK", () -> heard.contains(15));
        assertEquals("123", form.getItemText(7));
    }

    @Test
    public void tapOnAScrolledFormFocusesTheItemTapped() throws Exception {
        list(0);
        Form2 form = new Form2("Form", 1, item -> heard.add(item.type));
        for (int i = 1; i <= 12; i++) {
            form.addChoiceItem(i, "Field " + i);
        }
        form.show();
        form.focusItem(12); // the form scrolls down to it
        painted(form);
        TextItem last = form.findItem(12);
        int x = last.originX + 4, y = form.contentY + form.contentH - last.height / 2;
        form.pointerPressed(x, y);
        form.pointerReleased(x, y);
        assertTrue(last.focused);
    }
}
