/*
 * Gives the connected device's LCD operations to callers by wrapping each call in a command object
 * and running it through the inherited execute or executeWithTimeout. Query methods return one
 * field of the matching command's response, and the class keeps no state of its own. draw(Picture)
 * picks a command from the picture's runtime subtype. The menu calls bound the host wait: showMenu
 * and launchMenu add a 3 s margin to the device timeout, while loadMenu passes the timeout through
 * unchanged. showMenu turns the selected index back into a Menu object through the command's item
 * list.
 */
package com.newland.me.lcd;

import com.newland.me.command.lcd.ClearScreenCommand;
import com.newland.me.command.lcd.DrawBitmapCommand;
import com.newland.me.command.lcd.DrawLineCommand;
import com.newland.me.command.lcd.DrawRectangleCommand;
import com.newland.me.command.lcd.DrawTextCommand;
import com.newland.me.command.lcd.DrawWithinTimeCommand;
import com.newland.me.command.lcd.FlushCommand;
import com.newland.me.command.lcd.GetCursorPositionCommand;
import com.newland.me.command.lcd.GetFontSizeCommand;
import com.newland.me.command.lcd.GetLcdClassCommand;
import com.newland.me.command.lcd.LaunchMenuCommand;
import com.newland.me.command.lcd.LoadMenuCommand;
import com.newland.me.command.lcd.BackgroundLightCommand;
import com.newland.me.command.lcd.SetCursorPositionCommand;
import com.newland.me.command.lcd.SetDisplayTypeCommand;
import com.newland.me.command.lcd.SetFlushTypeCommand;
import com.newland.me.command.lcd.SetWordsColorCommand;
import com.newland.me.command.lcd.ShowMenuCommand;
import com.newland.me.command.lcd.ShowMenuCommand.MenuResponse;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.lcd.Color;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.lcd.FlushType;
import com.newland.mtype.module.common.lcd.FontSize;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.lcd.LCDClass;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.PicBitmap;
import com.newland.mtype.module.common.lcd.PicLine;
import com.newland.mtype.module.common.lcd.PicRectangle;
import com.newland.mtype.module.common.lcd.Picture;
import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class LcdModule extends AbstractDeviceModule implements LCD {


    /**
     * The connection context goes to the base class, which every execute call in this class relies
     * on.
     */
    public LcdModule(BaseDevice deviceConnectContext) {
        super(deviceConnectContext);
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_LCD;
    }

    @Override
    public String getExModuleType() {
        // Reports no extended type, because the module is identified by the standard type
        // COMMON_LCD above.
        return null;
    }

    @Override
    public void clearScreen() {
        execute(new ClearScreenCommand());
    }

    @Override
    public void setDisplayType(DispType displayType) {
        execute(new SetDisplayTypeCommand(displayType));
    }

    @Override
    public void setFlushType(FlushType flushType) {
        execute(new SetFlushTypeCommand(flushType));
    }

    @Override
    public void setCursorPosition(Point position) {
        execute(new SetCursorPositionCommand(position));
    }

    @Override
    public Point getCursorPosition() {
        // Blocks until the device answers and returns only the position field of that response.
        return execute(new GetCursorPositionCommand()).getPosition();
    }

    @Override
    public LCDClass getLCDClass() {
        return execute(new GetLcdClassCommand()).getLcdClass();
    }

    @Override
    public void draw(Picture pic) {
        // The branch is chosen by runtime subtype. A Picture of any other type, or null
        // (instanceof is false for null), sends no command and returns quietly.
        if(pic instanceof PicBitmap){
            execute(new DrawBitmapCommand((PicBitmap)pic));
        }else if(pic instanceof  PicLine){
            execute(new DrawLineCommand((PicLine)pic));
        }else if(pic instanceof PicRectangle){
            execute(new DrawRectangleCommand((PicRectangle)pic));
        }
    }

    @Override
    public void flush() {
        execute(new FlushCommand());
    }

    @Override
    public void enableBackgroundLight() {
        execute(new BackgroundLightCommand(true));
    }

    @Override
    public void disableBackgroundLight() {
        execute(new BackgroundLightCommand(false));
    }

    @Override
    public FontSize getFontSize() {
        return execute(new GetFontSizeCommand()).getFontSize();
    }

    @Override
    public void draw(String str) {
        execute(new DrawTextCommand(str));
    }

    @Override
    public void setNormalWordsColor(Color color) {
        // The trailing byte picks which colour setting the shared command changes: 0 here, 1 for
        // reversal words and 2 for reversal background, in the two methods below.
        execute(new SetWordsColorCommand(color, (byte)0));
    }

    @Override
    public void setReversalWordsColor(Color color) {
        execute(new SetWordsColorCommand(color, (byte)1));
    }

    @Override
    public void setReversalBackgroundColor(Color color) {
        execute(new SetWordsColorCommand(color, (byte)2));
    }

    @Override
    public Menu showMenu(MenuRoot menu, long timeout, TimeUnit timeUnit) {
        ShowMenuCommand cmd = new ShowMenuCommand(menu, timeout, timeUnit);
        // The host waits 3 s longer than the device; a cancelled menu gives no response.
        MenuResponse response = executeWithTimeout(cmd, timeUnit.toSeconds(timeout) + 3, TimeUnit.SECONDS);
        // For a 30 s timeout the host waits 33 s. toSeconds truncates, so 1500 ms gives 1 + 3 = 4
        // s.
        if(response == null || response.isAborted()){
            // no menu item was selected
            return null;
        }
        // The response holds only an index. It is looked up in the item list kept by this same
        // command instance, so the index must fall inside that list.
        List<Menu> itemList = cmd.getMenuItems();
        return itemList.get(response.getSelectedIndex());
    }

    @Override
    public void drawWithinTime(String str, int seconds) {
        execute(new DrawWithinTimeCommand(str, seconds));
    }

    @Override
    public LoadMenuResult loadMenu(MenuRoot root, int initIndex, byte[] titleStyle, byte[] menuStyle, long timeout,
            TimeUnit timeUnit) {
        // The caller's timeout is used directly as the host wait, with no added margin, and the
        // response's result is returned as is.
        return executeWithTimeout(new LoadMenuCommand(root, initIndex, titleStyle, menuStyle), timeout, timeUnit).getResult();
    }

    @Override
    public LoadMenuResult loadMenu(MenuRoot root, long timeout, TimeUnit timeUnit) {
        // Convenience form that starts at index 0 and sends null title and menu styles.
        return loadMenu(root, 0, null, null, timeout, timeUnit);
    }

    /**
     * The device waits the given time for a choice, the host 3 s more; null when none was made or
     * the menu was cancelled.
     */
    @Override
    public String launchMenu(long timeout, TimeUnit timeUnit) {
        // The cast truncates. Two minutes gives 120 s on the device and 123 s on the host.
        int seconds = (int) timeUnit.toSeconds(timeout);
        LaunchMenuCommand.Response response = executeWithTimeout(new LaunchMenuCommand(seconds), seconds + 3, TimeUnit.SECONDS);
        return response == null ? null : response.getKey();
    }
}
