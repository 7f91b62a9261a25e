/*
 * Runs a full-screen menu that shows one of six entries at a time between two arrows, and also
 * works as a scrolling text viewer and a one-shot message box. keyPressed checks the modes in a
 * fixed order: splash overlay, message, text, then plain menu. paint draws whichever of these is
 * active. The text viewer shares scrollOffset and textFits with paint, which lays out wrapped
 * lines and reports whether they overflow, and key handling reads that flag before scrolling.
 * runMenuItem acts on selectedIndex, switching the display to the game or resumeScreen and
 * dropping the background and arrow images, which paint reloads.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏菜单类
 * 
 */
public class GameMenu extends FullCanvas
{
    /**
     * 从菜单返回时显示的游戏画面
     */
    public Displayable	resumeScreen;
    /**
     * 菜单字体
     */
    static public Font	menuFont		= Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
    /**
     * 菜单覆盖图片
     */
    static public javax.microedition.lcdui.Image	overlayImage;
    /**
     * 背景图片
     */
    public javax.microedition.lcdui.Image	backgroundImage;
    /**
     * 左右箭头图片
     */
    public javax.microedition.lcdui.Image	arrowImage;

    static public byte			mode;

    // 左右箭头
    /**
     * 左右箭头的宽度
     */
    private int			arrowWidth		= 7;
    private int			arrowHeight		= 11;
    private int			leftArrowX		= 45;
    /**
     * The arrow image holds two 7-pixel frames side by side: the left arrow shows columns 0 to 6,
     * and the right one is drawn 7 pixels early and clipped so that columns 7 to 13 appear at
     * rightArrowX.
     */
    private int			rightArrowX		= 124;
    /**
     * Recomputed on each paint as screen height minus 30; the selected label and both arrows are
     * placed relative to it.
     */
    private int			menuY;

    // 菜单项的定义
    public String []	menuItems		= { "开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序" };
    /**
     * Entry that navigation skips and paint greys out; -1 means none is locked, and
     * updateMenuLabels sets it.
     */
    public int	lockedIndex		= -1;
    public boolean		messageShown	= false;
    public String		messageTitle;
    public String		messageDetail;
    /**
     * When non-null the canvas is in text-viewer mode.
     */
    public String		textContent;
    /**
     * Screen the back key goes to when leaving the text; null means back to the menu itself.
     */
    public Displayable	textReturnScreen;
    public int		selectedIndex;
    /**
     * Number of wrapped lines skipped at the top of the text.
     */
    public int scrollOffset;
    /**
     * Written by paint: false once more than eight lines were drawn from scrollOffset, which lets
     * confirm and down scroll further.
     */
    public boolean		textFits;

    /**
     * 菜单初始化
     */
    public GameMenu()
    {
    }

    /**
     * 动态更新菜单标签，根据当前状态显示相应的菜单项
     */
    public void updateMenuLabels()
    {
        // With a game to resume, entry 0 becomes "continue" and saving is allowed; without one,
        // entry 2 (save) is locked.
        if (resumeScreen != null)
        {
            menuItems[0] = "继续游戏";
            lockedIndex = -1;
        }
        else
        {
            menuItems[0] = "开始游戏";
            menuItems[2] = "保存进度";
            lockedIndex = 2;
        }
    }

    /**
     * 显示文本信息
     * 
     * @param text 要显示的文本
     * @param returnScreen 返回的屏幕
     */
    public void showText(String text, Displayable returnScreen)
    {
        textContent = text + "\r\n";
        textReturnScreen = returnScreen;
        // Every new text starts at its first line.
        scrollOffset = 0;
        repaint();
    }

    /**
     * 按键事件
     * 
     * @param keyCode 键码
     */
    public void keyPressed(int keyCode)
    {
        // GameMidlet.loading stays true until startApp has finished, so the splash cannot be
        // dismissed early.
        if (GameMidlet.loading) return;

        // Any key closes the splash overlay and returns before other handling.
        if (overlayImage != null)
        {
            overlayImage = null;
            textContent = null;
            repaint();
            System.gc();
            return;
        }

        // Any key closes a message box, with no other effect.
        if (messageShown)
        {
            messageShown = false;
            repaint();
            return;
        }

        // 确认键：5 键、左软键和中间键
        if (keyCode == 53 || keyCode == -6 || keyCode == -5)
        {
            // In menu mode confirm runs the entry. In text mode it scrolls down one line, but only
            // while paint reported overflow.
            if (textContent == null)
                runMenuItem(selectedIndex);
            else if (!textFits)
                scrollOffset++;
            repaint();
            return;
        }

        // 退出或返回键
        if (keyCode == -7)
        {
            // Back closes open text. Otherwise it resumes the game if there is one. Unlike
            // confirm, this branch does not return, so the key still goes through getGameAction
            // below.
            if (textContent != null)
            {
                textContent = null;
                if (textReturnScreen != null)
                {
                    GameCanvas.display.setCurrent(textReturnScreen);
                    backgroundImage = null;
                    arrowImage = null;
                }
                else
                    repaint();
            }
            else if (null != resumeScreen)
            {
                GameCanvas.display.setCurrent(resumeScreen);
                backgroundImage = null;
                arrowImage = null;
            }
        }

        int action = getGameAction(keyCode);

        // 上方向或向上的箭头
        if (UP == action || LEFT == action)
        {
            if (textContent == null)
                selectedIndex--;
            // Locked entries are jumped over, e.g. with lockedIndex 2 and selectedIndex 3, UP
            // gives 2 and then 1. From 0, UP gives -1, which wraps to 5.
            if (selectedIndex == lockedIndex)
                selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = menuItems.length - 1;
            // Repeats the check in case the wrap landed on the locked entry.
            if (selectedIndex == lockedIndex)
                selectedIndex--;
            if (scrollOffset > 0)
                scrollOffset--;
        }
        // 下方向或向下的箭头
        else if (DOWN == action || RIGHT == action)
        {
            // From 5, DOWN gives 6, which wraps to 0. With lockedIndex 2, DOWN from 1 goes
            // straight to 3.
            if (textContent == null)
                selectedIndex++;
            if (selectedIndex == lockedIndex)
                selectedIndex++;
            if (selectedIndex > menuItems.length - 1)
                selectedIndex = 0;
            if (selectedIndex == lockedIndex)
                selectedIndex++;
            // Scrolls only while the last layout overflowed.
            if (!textFits)
                scrollOffset++;
        }

        repaint();
    }

    /**
     * 运行当前选中的菜单项
     * 
     * @param index 菜单项的索引
     */
    public void runMenuItem(int index)
    {
        if (selectedIndex == 0) //开始游戏
        {
        	// A new game sets both level values to 1 and resets the engine. It then shows the
        	// title text with the engine as the return screen, so back from the title enters the
        	// game.
        	if (null == resumeScreen)
            {
                GameMidlet.instance.gameEngine.level[0] = 1;
                GameMidlet.instance.gameEngine.level[1] = 1;
                GameMidlet.instance.gameEngine.resetState();
                GameMidlet.instance.gameEngine.clearEntries();
                GameMidlet.instance.gameEngine.resetView();
                showText(GameMidlet.appTitle, GameMidlet.instance.gameEngine);
            }
            else
            {
                GameCanvas.display.setCurrent(resumeScreen);
            }
            // Both branches release the menu images. paint rebuilds them from resources 20 and 21,
            // which loadImage never frees.
            backgroundImage = null;
            arrowImage = null;
        }

        if (selectedIndex == 1) //读取进度
        {
        	if (GameCanvas.instance.loadGame())
            {
                GameCanvas game = null;
                // After a load, play continues in the running canvas if there is one, otherwise in
                // the engine's own canvas.
                if (null == resumeScreen)
                    game = GameMidlet.instance.gameEngine;
                else
                    game = (GameCanvas) resumeScreen;

                // The values loadGame left in scrollX, scrollY and playerDir are saved here and
                // written back after loadMap and updateEntries. Anything those calls set for them
                // is therefore discarded.
                short ox = GameCanvas.scrollX;
                short oy = GameCanvas.scrollY;
                short od = GameCanvas.playerDir;

                // 刷新状态值
                game.loadMap(game.currentMap);
                game.updateEntries();

                GameCanvas.scrollX = ox;
                GameCanvas.scrollY = oy;
                GameCanvas.playerDir = od;

                GameCanvas.display.setCurrent(game);
                backgroundImage = null;
                arrowImage = null;
            }
            else
            {
                // A failed load shows a message that the next key dismisses.
                messageShown = true;
                messageTitle = "无可用的记录！";
                messageDetail = "";
            }
        }

        if (selectedIndex == 2) //保存进度
        {
        	// Saving needs a running game; without one the entry only repaints.
        	if (null != resumeScreen)
        	{
                messageShown = true;
                if (GameCanvas.instance.saveGame())
                {
                    messageTitle = "保存成功！";
                    messageDetail = "";
                }
                else
                {
        			messageTitle = "保存失败！";
        			messageDetail = "请释放存储空间";
                }
        	}
            else
                repaint();
        }
        
        // Both texts get a null return screen, so back returns to the menu.
        if (selectedIndex == 3)
            showText(GameMidlet.appVersion, null);
        if (selectedIndex == 4)
            showText(GameMidlet.appVendor, null);
        if (selectedIndex == 5)
        {
            GameMidlet.instance.destroyApp(false);
            GameMidlet.instance.notifyDestroyed();
        }
    }

    /**
     * 显示时的回调，调用垃圾回收，隐藏消息
     */
    final public void showNotify()
    {
        System.gc();
        // A message left open is hidden whenever the menu is shown again.
        messageShown = false;
    }

    /**
     * 绘制菜单
     * 
     * @param g 图形上下文
     */
    public void paint(Graphics g)
    {
        // For example, a 208-pixel-high screen gives menuY 178.
        menuY = getHeight() - 30;
        g.setFont(menuFont);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The splash overlay is drawn alone, centred, with no menu on top.
        if (overlayImage != null)
        {
            g.drawImage(overlayImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }

        // New Image objects are created from the retained bytes on every repaint.
        backgroundImage = GameMidlet.loadImage(20);
        arrowImage = GameMidlet.loadImage(21);

        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x023240);

        if (textContent == null && !messageShown)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(backgroundImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

            g.setClip(0, 0, getWidth(), getHeight());
            // Clips to a 7x11 window so only the left arrow frame shows.
            g.clipRect(leftArrowX, menuY + 2, arrowWidth, arrowHeight);
            g.drawImage(arrowImage, leftArrowX, menuY + 2, Graphics.LEFT | Graphics.TOP);

            g.setClip(0, 0, getWidth(), getHeight());
            g.clipRect(rightArrowX, menuY + 2, arrowWidth, arrowHeight);
            g.drawImage(arrowImage, rightArrowX - arrowWidth, menuY + 2, Graphics.LEFT | Graphics.TOP);
        }

        // Text area inset 9 pixels left and 6 pixels top.
        g.setClip(9, 6, getWidth() - 18 + 2, getHeight() - 12);

        if (textContent != null)
        {
            // 绘制文本内容，带滚动支持
            int lineCount = 0;
            int displayCount = 0;
            // nextLine wraps text held in GameCanvas.stringTable[0] starting at textOffset, so the
            // shared slot is overwritten here. startApp copied the strings it needs out of it
            // earlier.
            GameCanvas.stringTable[0] = textContent;
            GameCanvas.textOffset = 0;

            while (!GameCanvas.isLineEnd(0))
            {
                String line = GameCanvas.nextLine(0, getWidth() - 18 + 3);
                // Lines above scrollOffset are still consumed to keep wrapping consistent, but are
                // not drawn.
                if (lineCount >= scrollOffset)
                {
                    // Line pitch is font height plus 4; with a 12-pixel font the third drawn line
                    // sits at 6 + 2*16 = 38.
                    int y = 6 + displayCount * (menuFont.getHeight() + 4);
                    g.drawString(line, 9, y, Graphics.LEFT | Graphics.TOP);
                    displayCount++;
                }
                lineCount++;
            }

            // Every remaining line is drawn and the clip hides any excess. More than eight drawn
            // lines counts as overflow.
            if (displayCount > 8)
                textFits = false;
            else
                textFits = true;
        }
        else if (messageShown)
        {
            // 显示消息
            g.setColor(0x046767);
            g.drawString(messageTitle, getWidth() / 2, 35, Graphics.TOP | Graphics.HCENTER);
            g.drawString(messageDetail, getWidth() / 2, 55, Graphics.TOP | Graphics.HCENTER);
            g.drawString("按任意键返回", getWidth() / 2, getHeight() - 50, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            // 显示菜单项
            g.setFont(Font.getFont(0, 0, 0));
            g.setClip(0, 0, getWidth(), getHeight());

            // Only the selected entry is drawn, greyed if it is the locked one.
            if (selectedIndex == lockedIndex)
                g.setColor(0xCDCDCD);
            else
                g.setColor(255, 255, 255);

            g.drawString(menuItems[selectedIndex], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
