/*
 * Hosts one current UiScreen, plus an optional previous screen painted beneath it, on a LCDUI
 * Canvas, and routes key, pointer, soft-command, IME and visibility events to it. keyPressed
 * records the press and either dispatches it at once or, for hold keys, starts a one-shot timer
 * whose firing in attachTimer calls keyRepeated to decide the long press. keyReleased then
 * delivers any press not yet dispatched, followed by the release. A repeating 125 ms animation
 * timer, created on the first switchScreen, ticks the screen and checks an idle timeout guarded by
 * stateLock. A static list of message lines can be drawn over the screen, replace it on a white
 * background, or be hidden, depending on viewMode.
 */
package app.UI;

import app.AppUtil;
import app.DeviceInfo;
import app.GuiResources;
import app.InputMethodManager;
import app.Storage;
import app.ScreenRouter;
import app.TimerCallback;
import app.TimerJob;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener, TimerCallback
{
    /**
     * Set by requestExit; a send-key press or a back-key long press calls exitApp only once this
     * is true.
     */
    public static boolean exitRequested = false;
    
    /**
     * paint does nothing while this is positive, so adjustPaintLock(true) and
     * adjustPaintLock(false) calls must be balanced.
     */
    private int paintLockDepth = 0;
    private boolean transitioning;
    private Timer animationTimer;
    private Timer repeatTimer;
    /**
     * Screen that was current when the key went down; repeats and releases are ignored if the
     * current screen has changed since.
     */
    private UiScreen pressedScreen;
    /**
     * Cleared by switchScreen and set by paint; key input is blocked until the new screen has
     * painted once.
     */
    private boolean firstPaintDone;
    /**
     * Key input is blocked while now minus this is negative; the subtraction keeps the test
     * correct if int milliseconds wrap.
     */
    private int suppressUntil;
    /**
     * True once the current press has been sent to the screen, so the release does not send it a
     * second time.
     */
    private boolean keyHandled;
    private boolean longPress;
    /**
     * Set in markInput when the screen reports it should not repaint; while true the idle timeout
     * cannot fire.
     */
    private boolean screenBusy;

    private int keyPressTime;

    private int suppressInputUntil;
    /**
     * Marks a press swallowed by input blocking or the backlight controller, so its repeats and
     * its release are ignored too.
     */
    private boolean keyConsumed;

    public UiScreen currentScreen;
    /**
     * Kept by switchScreen for modes above 0 and painted before currentScreen.
     */
    public UiScreen previousScreen;
    private Object stateLock = new Object();
    private UiScreen pendingScreen;
    private int idleTimeout;
    private int lastInputTime;

    public Command middleCommand;
    public Command rightCommand;
    public Command leftCommand;

    /**
     * 0 draws messages over the screen, 1 draws only the messages on white, and 2 hides them;
     * cycled by the extra key.
     */
    private int viewMode = 0;
    private static Vector lines;
    /**
     * How many lines earlier than the newest page the message view starts; scrollMessages keeps it
     * within 0 to size-1.
     */
    private int scrollOffset;
    /**
     * translateKey uses this table when Storage.tipsLevel is 0.
     */
    private static final String[] defaultKeyTable = {
"qqQ!", "wwW\"", "eeE&", 
"1rR1", "2tT2", "3yY3", 
"*uU*", "iiI-", "ooO+", 
"ppP=", "aaA\u00a3", "ssS$", 
"ddD\u20ac", "4fF4", "5gG5", 
"6hH6", "#jJ#", "kkK_", 
"llL\\", "zzZ ", "xxX ", 
"ccC ", "7vV7", "8bB8", 
"9nN9", "0mM0", ";,;;", 
"'.::", ",/((", ".@))", 
"/'??"
    };
    
    /**
     * translateKey uses this table for any other Storage.tipsLevel.
     */
    private static final String[] alternateKeyTable = {
"qaA\"", "wzZ\u00e9", "eeE\u00ea", 
"1rR1", "2tT2", "3yY3", 
"*uU*", "iiI\u00e8", "ooO\u00e7", 
"ppP\u00e0", "aqQ'", "ssS\u20ac", 
"ddD+", "4fF4", "5gG5", 
"6hH6", "#jJ#", "kkK-", 
"llL=", "zwW ", "xxX ", 
"ccC ", "7vV7", "8bB8", 
"9nN9", "0mM0", ";,./", 
"';:\u00fa", ",&((", ".@))", 
"/!??"
    };
    
    // Each table entry holds the source key character followed by its three cycle variants.
    private int translateKey(int key)
    {
        // Key -50 advances cycleIndex 0→1→2→0; being below 32, it is then returned unchanged by
        // the next check.
        if(key == -50)
        {
            if(++cycleIndex > 2)
                cycleIndex = 0;
            repaintIfShown(false);
        }
        // Codes of 32 or less, including negative special keys, are never translated.
        if(key <= 32)
            return key;
        if(currentScreen != null && currentScreen.numericOnly && key >= 48 && key <= 57)
            return key;
        String table[] = Storage.tipsLevel == 0 ? defaultKeyTable : alternateKeyTable;
        int base;
        // Linear scan on the first character. Example: key '1' (49) matches "1rR1", giving 'r',
        // 'R' or '1' for cycleIndex 0, 1 or 2.
        for(base = 0; base < table.length && table[base].charAt(0) != key; base++);
        if(base >= table.length)
            return -10000;
        else
            return table[base].charAt(cycleIndex + 1);
    }

    /**
     * Shared by every instance; always 0, 1 or 2, picking the variant column after the source
     * character.
     */
    public static int cycleIndex;

    /**
     * Called by the platform and by attachTimer when repeatTimer fires. Repeats within 500 ms of
     * the press are dropped. A hold key acts once after pressDelay: the back key exits if
     * requested, '*' or the function key toggles the backlight schedule, and any other key is
     * dispatched as repeated. Other keys dispatch every later repeat.
     */
    protected void keyRepeated(int key)
    {
        try
        {
            markInput();
            // A nonzero result means the backlight controller consumed the event.
            if(BacklightController.dispatchEvent(1) != 0)
                return;
            if(currentScreen != pressedScreen || key != lastKey || keyConsumed)
                return;
            if(AppUtil.currentTimeMillisInt() - keyPressTime < 500)
                return;
            if(longPress)
            {
                // The timer fires at pressDelay + 500 ms, so by then the elapsed time already
                // exceeds pressDelay.
                if(!keyHandled && AppUtil.currentTimeMillisInt() - keyPressTime > pressDelay)
                {
                    keyHandled = true;
                    if(key == DeviceInfo.backKey)
                    {
                        if(exitRequested)
                            exitApp();
                    } else
                    if(InputMethodManager.mapKey(key) != '*' && key != DeviceInfo.functionKey)
                        dispatchKey(key, true);
                    else
                    {
                        BacklightController.toggleSchedule();
                        repaintIfShown(false);
                    }
                    if(repeatTimer != null)
                        repeatTimer.cancel();
                }
                // Hold keys return here whether or not they acted, so they never reach the plain
                // repeat dispatch below.
                return;
            }
            if(repeatTimer != null)
                repeatTimer.cancel();
            dispatchKey(key, true);
        }
        catch(Throwable err)
        {
            System.out.println((new StringBuffer()).append("Exc in keyRepeat ").append(err).toString());
        }
        return;
    }

    /**
     * Removes and nulls all three commands so updateSoftKeyLabels can rebuild them from scratch.
     */
    private void clearCommands()
    {
        if(rightCommand != null)
            removeCommand(rightCommand);
        if(leftCommand != null)
            removeCommand(leftCommand);
        if(middleCommand != null)
            removeCommand(middleCommand);
        middleCommand = leftCommand = rightCommand = null;
    }

    public static void requestExit()
    {
        exitRequested = true;
    }
    
    public synchronized void adjustPaintLock(boolean add)
    {
        paintLockDepth = add ? paintLockDepth + 1 : paintLockDepth - 1;
        repaint();
    }


    public void resetCurrent()
    {
        if(currentScreen != null)
        {
            currentScreen.resetInput();
            currentScreen.init();
        }
    }

    private boolean paintMessages(Graphics g)
    {
        if(lines == null || viewMode == 2)
            return false;
        int canvasW = getWidth();
        int canvasH = getHeight();
        boolean solidBg = viewMode == 1;
        if(solidBg)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, canvasW, canvasH);
        }
        BitmapFont msgFont = GuiResources.getElementByType(26);
        int lineHeight = msgFont.getLineHeight();
        g.setColor(0x404040);
        int remaining = canvasH;
        int startIdx;
        for(startIdx = lines.size() - 1; startIdx >= 0; startIdx--)
        {
            remaining -= lineHeight * BitmapFont.countLines((String)lines.elementAt(startIdx), msgFont, canvasW);
            if(remaining <= 0)
                break;
        }

        startIdx++;
        startIdx -= scrollOffset;
        if(startIdx < 0)
            startIdx = 0;
        int totalH = 0;
        for(int i = startIdx; i < lines.size(); i++)
        {
            String s = (String)lines.elementAt(i);
            int r = BitmapFont.wrapText(s, g, msgFont, 0, totalH, canvasW, 0, 0, null, 20, false);
            totalH += lineHeight * r;
            // Drawing stops after the first line that passes the bottom edge.
            if(totalH > canvasH)
                break;
        }

        return solidBg;
    }

    protected void hideNotify()
    {
        try
        {
            // Cleared so the next showNotify runs its setup again.
            shown = false;
            BacklightController.release();
            if(currentScreen != null)
                currentScreen.onHide();
        }
        catch(Throwable err)
        {
            System.out.println((new StringBuffer()).append("Exc in hideNotify ").append(err).toString());
        }
    }

    protected void imeCompositeInput(String text)
    {
        markInput();
        if(currentScreen != null)
            currentScreen.setHint(text);
    }

    protected void imeModeChanged()
    {
        if(currentScreen != null)
            currentScreen.syncImeMode();
    }

    /**
     * Records input time for the idle timeout.
     */
    private void markInput()
    {
        lastInputTime = AppUtil.currentTimeMillisInt();
        screenBusy = currentScreen != null && !currentScreen.shouldRepaint();
    }

    public boolean isModalScreen()
    {
        if(currentScreen == null)
            return false;
        if(currentScreen instanceof ItemList)
            return true;
        return currentScreen instanceof Dialog;
    }

    public boolean isCurrent(UiScreen screen)
    {
        return screen == currentScreen;
    }

    public boolean isShownCurrent(UiScreen screen)
    {
        return isShown() && screen == currentScreen;
    }

    /**
     * Keys are blocked before the first paint, while switchScreen runs, and inside the window set
     * by setSuppressTimers.
     */
    private boolean isInputBlocked()
    {
        return !firstPaintDone || transitioning || suppressUntil != 0 && AppUtil.currentTimeMillisInt() - suppressUntil < 0;
    }

    private boolean isPointerBlocked()
    {
        return suppressInputUntil != 0 && AppUtil.currentTimeMillisInt() - suppressInputUntil < 0;
    }

    /**
     * The press state is stored before any filtering, so later repeats and the release can be
     * matched to this press even when it is swallowed.
     */
    protected void keyPressed(int key)
    {
        try
        {
            markInput();
            int prevKey = lastKey;
            int prevTime = keyPressTime;
            lastKey = key;
            keyPressTime = AppUtil.currentTimeMillisInt();
            keyHandled = false;
            pressedScreen = currentScreen;
            longPress = false;
            keyConsumed = false;
            if(isInputBlocked())
            {
                keyConsumed = true;
                return;
            }
            if(BacklightController.dispatchEvent(0) != 0)
            {
                keyConsumed = true;
                return;
            }
            if(key == DeviceInfo.sendKey)
            {
                if(exitRequested)
                    exitApp();
                return;
            }
            // On this device model a lone -50 press is ignored unless it follows a recent -50 press.
            if(DeviceInfo.deviceModel == 186 && key == -50 && (prevKey != -50 || AppUtil.currentTimeMillisInt() - prevTime > 400))
                key = 0;
            // Hold keys wait for the timer or the release; any other key goes to the screen at
            // once.
            longPress = isLongPressKey(key);
            if(longPress)
            {
                // Back waits 2000 ms and other hold keys 1000 ms, so the timer fires at 2500 or
                // 1500 ms.
                pressDelay = key == DeviceInfo.backKey ? 2000 : 1000;
                repeatTimer = TimerJob.scheduleOnce(this, pressDelay + 500);
            } else
            {
                keyHandled = true;
                dispatchKey(key, false);
            }
        }
        catch(Throwable err)
        {
            System.out.println((new StringBuffer()).append("Exc in keyPressed ").append(err).toString());
        }
    }

    /**
     * The timer is cancelled first so a pending long press cannot fire after release. If a hold
     * key is released early, for example back after 800 ms, keyHandled is still false and the
     * press is dispatched now as a short press before the release.
     */
    protected void keyReleased(int key)
    {
        try
        {
            if(repeatTimer != null)
                repeatTimer.cancel();
            markInput();
            BacklightController.dispatchEvent(2);
            if(currentScreen != pressedScreen || key != lastKey)
                return;
            if(keyConsumed)
                return;
            pressedScreen = null;
            if(!keyHandled)
            {
                keyHandled = true;
                dispatchKey(key, false);
                dispatchKeyRelease(key);
            } else
            {
                dispatchKeyRelease(key);
            }
        }
        catch(Throwable err)
        {
            System.out.println((new StringBuffer()).append("Exc in keyRelease ").append(err).toString());
        }
    }

    private boolean isLongPressKey(int key)
    {
        if(key == DeviceInfo.backKey)
            return true;
        return currentScreen != null && currentScreen.isHoldKey(key);
    }

    /**
     * Screens are painted from bottom to top; in viewMode 1 they are skipped when the messages
     * have filled the canvas white.
     */
    protected void paint(Graphics g)
    {
        if(paintLockDepth > 0)
            return;
        try
        {
            boolean batched = false;
            if(viewMode == 1)
                batched = paintMessages(g);
            if(!batched)
                if(previousScreen != null)
                {
                    previousScreen.paint(g);
                    if(currentScreen != null)
                        currentScreen.paint(g);
                } else
                if(currentScreen != null)
                    currentScreen.paint(g);
            if(viewMode != 1)
                paintMessages(g);
        }
        catch(Throwable err)
        {
            System.out.println((new StringBuffer()).append("Exc in paint ").append(err).toString());
        }
        // The first paint after a switch sets suppressUntil to the paint time, which ends the 200
        // ms key window at once.
        if(!firstPaintDone)
            suppressUntil = AppUtil.currentTimeMillisInt();
        firstPaintDone = true;
    }

    /**
     * Drags go through the same path as presses.
     */
    protected void pointerDragged(int x, int y)
    {
        pointerPressed(x, y);
    }

    private int lastPointerTime;
    private boolean pointerDown;
    protected void pointerPressed(int x, int y)
    {
        // The backlight and blocking checks run only on the first press of a gesture or after 3 s;
        // later drag events go straight to the screen.
        if(!pointerDown || AppUtil.currentTimeMillisInt() - lastPointerTime > 3000)
        {
            pointerDown = true;
            markInput();
            if(BacklightController.dispatchEvent(0) != 0 || isPointerBlocked())
                return;
            lastPointerTime = AppUtil.currentTimeMillisInt();
        }
        if(currentScreen != null)
            currentScreen.pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y)
    {
        markInput();
        if(currentScreen != null)
            currentScreen.pointerReleased(x, y);
        BacklightController.dispatchEvent(2);
        // Allows the next press to run the checks again.
        pointerDown = false;
    }

    /**
     * Clearing and view-cycling fall through to the switch, so '*' or '#' still scroll and return
     * true, while a separate clear key returns false and also reaches the screen. '#' moves toward
     * older lines and '*' toward newer ones.
     */
    private boolean handleMessageKey(int key)
    {
        // When DeviceInfo.clearKey holds 0xfffe7961, '*' clears instead; DeviceInfo.extraKey handles
        // '#' the same way.
        if(key == DeviceInfo.clearKey || DeviceInfo.clearKey == 0xfffe7961 && key == 42)
        {
            lines.removeAllElements();
            currentScreen.dirty = true;
            repaintIfShown(false);
        } else
        if((key == DeviceInfo.extraKey || DeviceInfo.extraKey == 0xfffe7961 && key == 35) && !cycleLocked)
        {
            if(++viewMode > 2)
                viewMode = 0;
            currentScreen.dirty = true;
            repaintIfShown(false);
        }
        switch(key)
        {
        case 35: // '#'
            scrollMessages(1);
            return true;

        case 42: // '*'
            scrollMessages(-1);
            return true;
        }
        return false;
    }

    private int pressDelay;
    private int lastKey;
    /**
     * Message keys are checked only while lines is non-empty; on old OS versions the key is
     * translated before the screen sees it.
     */
    private void dispatchKey(int key, boolean repeated)
    {
        if(lines != null && lines.size() > 0 && handleMessageKey(key))
            return;
        if(DeviceInfo.isOldOs)
            key = translateKey(key);
        if(currentScreen != null)
            currentScreen.keyPressed(key, repeated);
        BacklightController.dispatchEvent(-1);
    }

    private void dispatchKeyRelease(int key)
    {
        if(DeviceInfo.isOldOs)
            key = translateKey(key);
        if(currentScreen != null)
            currentScreen.handleKeyRelease(key);
    }

    private static void exitApp()
    {
        ScreenRouter.dismissCurrent();
    }

    /**
     * With flush true, serviceRepaints forces the repaint to finish before returning.
     */
    public void repaintIfShown(boolean flush)
    {
        if(isShown())
        {
            repaint();
            if(flush)
                serviceRepaints();
        }
    }

    
    private void scrollMessages(int offset)
    {
        scrollOffset += offset;
        if(scrollOffset > lines.size() - 1)
            scrollOffset = lines.size() - 1;
        if(scrollOffset < 0)
            scrollOffset = 0;
        repaintIfShown(false);
    }

    /**
     * The shown guard stops repeated show events from reinitialising the screen.
     */
    protected void showNotify()
    {
        try
        {
            if(shown)
                return;
            shown = true;
            updateLayout();
            BacklightController.startOverride();
            markInput();
            if(currentScreen != null)
                currentScreen.init();
        }
        catch(Throwable err)
        {
            System.out.println((new StringBuffer()).append("Exc in showNotify ").append(err).toString());
        }
    }

    /**
     * Runs only on Pocket PC; an id of 0 means an empty label. The middle label is always empty
     * here, so no middle command is added. Matching labels return early, so commands are not
     * rebuilt. Model 902 adds both commands even when their labels are empty.
     */
    public void updateSoftKeyLabels(int left, int right)
    {
        if(!DeviceInfo.isPocketPc)
            return;
        String l = left == 0 ? "" : MenuItem.textOf(left);
        String r = right == 0 ? "" : MenuItem.textOf(right);

        String c = "";
        String cur_l = leftCommand == null ? "" : leftCommand.getLabel();
        String cur_r = rightCommand == null ? "" : rightCommand.getLabel();
        String cur_c = middleCommand == null ? "" : middleCommand.getLabel();
        if(cur_l.equals(l) && cur_r.equals(r) && cur_c.equals(c))
        {
            return;
        } else
        {
            clearCommands();
            if(DeviceInfo.deviceModel == 902)
            {
                addCommand(rightCommand = new Command(r, Command.SCREEN, 1));
                addCommand(leftCommand = new Command(l, Command.SCREEN, 1));
            } else
            {
                if(l.length() > 0)
                    addCommand(leftCommand = new Command(l, Command.SCREEN, 1));
                if(r.length() > 0)
                    addCommand(rightCommand = new Command(r, Command.SCREEN, 1));
                if(c.length() > 0)
                    addCommand(middleCommand = new Command(c, Command.SCREEN, 1));
                return;
            }
        }
    }

    /**
     * A delay of 0 cancels the pending target; otherwise the timeout counts from now.
     */
    public void scheduleIdleTimeout(int delay, UiScreen target)
    {
        synchronized(stateLock)
        {
            lastInputTime = AppUtil.currentTimeMillisInt();
            idleTimeout = delay;
            pendingScreen = idleTimeout != 0 ? target : null;
        }
    }

    /**
     * Runs on each animation tick. Example: delay 5000 and last input at 10000 fire on the first
     * tick after 15000. The target is cleared, so later ticks find nothing until rescheduled.
     */
    private void checkIdleTimeout()
    {
        synchronized(stateLock)
        {
            if(idleTimeout != 0 && !screenBusy && AppUtil.currentTimeMillisInt() - (lastInputTime + idleTimeout) > 0)
            {
                UiScreen target = pendingScreen;
                lastInputTime = 0;
                pendingScreen = null;
                if(target != null)
                    target.onResume();
            }
        }
    }

    /**
     * Without Storage.showSplash, modes 1 and 2 become 0. Modes of 0 or less drop the previous
     * screen and store -1. Higher modes keep the first previous screen at depth 0 and give next
     * the mode as its depth. The animation timer is created once.
     */
    public void switchScreen(UiScreen next, int mode)
    {
        transitioning = true;
        if(!Storage.showSplash && mode < 3)
            mode = 0;
        if(animationTimer == null)
            animationTimer = TimerJob.scheduleRepeating(this, 125, 125);
        if(currentScreen != null)
            currentScreen.onHide();
        if(mode > 0)
        {
            if(previousScreen == null && currentScreen != null)
            {
                previousScreen = currentScreen;
                previousScreen.stackDepth = 0;
            }
        } else
        {
            previousScreen = null;
            mode = -1;
        }
        if(next != null)
            next.stackDepth = mode;
        currentScreen = next;
        firstPaintDone = false;
        updateLayout();
        markInput();
        if(currentScreen != null)
            currentScreen.init();
        setSuppressTimers(false);
        transitioning = false;
    }

    /**
     * Keys are blocked for 200 ms. Pointers are blocked for 500 ms, or not at all when
     * withSuppress is true, since now minus now is not negative.
     */
    public void setSuppressTimers(boolean withSuppress)
    {
        suppressUntil = AppUtil.currentTimeMillisInt() + 200;
        suppressInputUntil = AppUtil.currentTimeMillisInt() + (withSuppress ? 0 : 500);
    }

    protected void sipStateChanged()
    {
        if(currentScreen != null)
            currentScreen.syncSoftKeyboard();
    }

    private void updateLayout()
    {
        DeviceInfo.setScreenSize(getWidth(), getHeight());
        if(currentScreen != null)
            currentScreen.invalidate();
    }

    protected void sizeChanged(int w, int h)
    {
        try
        {
            updateLayout();
        }
        catch(Throwable err)
        {
            System.out.println((new StringBuffer()).append("Exc in sizeChanged ").append(err).toString());
        }
    }

    /**
     * Timers are told apart by identity; the repeat timer acts only while the canvas is shown.
     */
    public void attachTimer(Timer timer)
    {
        if(timer == repeatTimer && isShown())
            keyRepeated(lastKey);
        if(timer == animationTimer && currentScreen != null)
        {
            currentScreen.tick();
            checkIdleTimeout();
        }
    }

    /**
     * Soft commands become a full press and release of the mapped key, so blocking and long-press
     * rules still apply; unknown commands are ignored.
     */
    public void commandAction(Command cmd, Displayable disp)
    {
        int key = -10000;
        if(cmd == leftCommand)
            key = DeviceInfo.leftSoftKey;
         else
        if(cmd == rightCommand)
            key = DeviceInfo.rightSoftKey;
         else
        if(cmd == middleCommand)
            key = DeviceInfo.selectKey;
        else
            return;
        keyPressed(key);
        keyReleased(key);
    }

    public GameCanvas()
    {
        initCommandListener();
    }

    private void initCommandListener()
    {
        // The listener is cleared first, so without DeviceInfo.isPocketPc no listener remains.
        setCommandListener(null);
        if(DeviceInfo.isPocketPc)
            setCommandListener(this);
    }

    public void setCycleDisabled(boolean disabled)
    {
        cycleLocked = disabled;
    }

 
    private boolean cycleLocked;
    
    public boolean shown;

	
}
