/*
 * Runs the on-screen overlays as static state: a two-line scrolling chat box at the bottom, a
 * notice ticker above it, a timed multi-line roar placed by screen percentage, a rotating list of
 * buff icons with countdowns, and floating bubbles from Game.stateEffects. Each overlay has an
 * update method called once per tick and a draw method. When the chat, notice or roar slot is
 * empty, its update asks the script bridge for the next message. showChat and showRoar fill the
 * chat and roar slots and reset their timers. updateEffects also refreshes the panels on every
 * sixth call.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatMessageManager {
    /**
     * Each element is an int[] of {buffId, remaining ticks}. Ticks start at 1200, and
     * updateEffects drops an entry once they fall below 0.
     */
    public static Vector effects = new Vector();
    public static boolean active = false;
    public static String[] lines = null;
    public static int lineColor;
    /**
     * Pixel offset of the chat lines, which grows by 3 per update once the pause timer has run
     * out.
     */
    public static int scrollPos;
    public static ImageFrames icon;
    public static int iconId;
    /**
     * Pause in ticks before scrolling resumes; set to 15 on show and each time the scroll crosses
     * a line boundary.
     */
    public static int timer;
    public static String notice;
    /**
     * X position of the notice text; starts at screenWidth and moves 4 px left per update.
     */
    public static int noticeX;
    public static int roarTimer;
    /**
     * The roar's position as a percentage of the screen size.
     */
    public static int posPercentX;
    public static int posPercentY;
    public static int roarColor;
    public static String[] roarLines = null;
    public static boolean roarActive = false;
    /**
     * Index of the single buff icon currently shown; frameCounter counts drawEffectIcons calls to
     * time the rotation.
     */
    public static int effectIndex = 0;
    public static int frameCounter = 0;

    /**
     * Replaces any chat already showing and starts at the top with a 15-tick pause.
     */
    public static final void showChat(String[] chatLines, int color, ImageFrames newIcon, int newIconId)
    {
        lines = chatLines;
        lineColor = color;
        icon = newIcon;
        iconId = newIconId;
        scrollPos = 0;
        active = true;
        timer = 15;
    }

    /**
     * Runs only while GameUi.mapLoaded is set. With no chat showing it asks the script for the
     * next message, unless chatCycleFlag is 1.
     */
    public static final void updateChat() { if (!GameUi.mapLoaded) {
            return;
        }
        if (lines == null) {
            if (VariableStore.getInt("chatCycleFlag") == 1)
                return;
            if (Game.scriptBridge != null)
                synchronized (Game.scriptBridge) {
                    Game.scriptBridge.invokeExport("getNetChatMessage", new int[0]);
                }
        }
        else {
            if (timer > 0) {
                --timer;
            } else {
                int oldPos = scrollPos;
                scrollPos += 3;
                if (oldPos / GameUi.lineSpacing != scrollPos / GameUi.lineSpacing) {
                    timer = 15;
                }
                // Chat ends once every line has scrolled past; 3 lines at spacing 15 end at
                // scrollPos 45.
                if (scrollPos >= lines.length * GameUi.lineSpacing) {
                    lines = null;
                    icon = null;
                    active = false;
                }
            }
        }
    }

    public static final void hideChat()
    {
        lines = null;
        icon = null;
        active = false;
    }

    /**
     * The box is two line spacings tall at the bottom of the screen. It is drawn whenever active
     * is set, even if lines is null, and the caller's clip is restored afterwards.
     */
    public static final void drawChat(Graphics g) {
        if (!active) {
            return;
        }

        int boxHeight = GameUi.lineSpacing * 2;
        int boxY = Game.screenHeight - boxHeight;
        UiAssets.drawTranslucentRect(g, -1610612736, 0, boxY, Game.screenWidth, boxHeight);

        if (lines != null) {
            int x = g.getClipX();
            int y = g.getClipY();
            int w = g.getClipWidth();
            int h = g.getClipHeight();
            // Insets the box by 2 px at the top and bottom and clips to it, so lines scrolling
            // through are cut at its edges.
            boxY += 2;
            boxHeight -= 4;
            g.setClip(0, boxY, Game.screenWidth, boxHeight);
            g.setFont(GameUi.font);
            g.setColor(lineColor);

            // Lines outside the range from top to bottom are skipped entirely; lines within it are
            // left to the clip.
            int top = boxY - GameUi.fontHeight;
            int bottom = boxY + GameUi.lineSpacing * 2;
            int len = lines.length;

            for (int i = 0; i < len; ++i) {
                int lineY = boxY - scrollPos + i * GameUi.lineSpacing;
                if ((lineY > bottom) || (lineY < top))
                    continue;
                TextUtils.drawTextSegments(g, lines[i], 5, lineY, lineColor);
                if ((i != len - 1) || (icon == null)) continue;
                // The icon follows the last line only; its x is the width of that line with a "1"
                // appended, which leaves a gap after the text.
                int iconX = 5 + GameUi.font.stringWidth(new StringBuffer().append(lines[i]).append(1).toString());
                // Centres the icon vertically on the text line.
                int iconY = lineY + GameUi.fontHeight / 2 - icon.getFrameHeight(iconId) / 2;
                icon.drawTransformed(g, iconId, iconX, iconY, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(x, y, w, h);
        }
    }

    /**
     * When empty, resets noticeX to the right edge and asks the script for a new message.
     * Otherwise it scrolls left until the end of the text has passed behind the lineSpacing-wide
     * marker square on the left.
     */
    public static final void updateNotice()
    {
        if (notice == null) {
            noticeX = Game.screenWidth;
            if (Game.scriptBridge != null)
                synchronized (Game.scriptBridge) {
                    Game.scriptBridge.invokeExport("getNewMessage", new int[0]);
                }
        }
        else
        {
            noticeX -= 4;
            int w = GameUi.font.stringWidth(notice);
            if (noticeX <= -w + GameUi.lineSpacing)
                notice = null;
        }
    }

    public static final void drawNotice(Graphics g)
    {
        if (notice == null) {
            return;
        }

        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        // Centres the "！" glyph horizontally inside the lineSpacing-wide square.
        int separatorX = (GameUi.lineSpacing - GameUi.font.stringWidth("！")) / 2;
        int yPos = Game.screenHeight;
        // The band sits above the chat box while chat is active, with a further 2 px gap.
        if (active) {
            yPos -= GameUi.lineSpacing * 2;
        }
        yPos -= GameUi.lineSpacing + 2;

        g.setClip(0, yPos, Game.screenWidth, GameUi.lineSpacing + 1);
        g.setColor(13440021);
        g.fillRect(0, yPos, GameUi.lineSpacing, GameUi.lineSpacing);
        g.drawLine(0, yPos, Game.screenWidth, yPos);
        g.drawLine(0, yPos + GameUi.lineSpacing, Game.screenWidth, yPos + GameUi.lineSpacing);
        g.setColor(16710036);
        g.drawString("！", separatorX, yPos + (GameUi.lineSpacing - GameUi.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        UiAssets.drawTranslucentRect(g, -1325467244, GameUi.lineSpacing, yPos + 1, Game.screenWidth - GameUi.lineSpacing, GameUi.lineSpacing - 1);
        g.setColor(13440021);
        // Clips the text to the strip right of the marker square, so it slides in from the right
        // edge.
        g.setClip(GameUi.lineSpacing, yPos, Game.screenWidth - GameUi.lineSpacing, GameUi.lineSpacing);
        g.drawString(notice, noticeX, yPos + (GameUi.lineSpacing - GameUi.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y, w, h);
    }

    /**
     * Draws each bubble in Game.stateEffects with a full-screen clip. An entry with frame above 0
     * counts down; at 0 the bubble is drawn once more with a null Graphics and the entry is
     * removed by its kind key. Entries that start at frame 0 or below are never removed here.
     */
    public static final void drawFloatingTexts(Graphics g)
    {
        if (Game.stateEffects.size() == 0) {
            return;
        }
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        if (Game.stateEffects.size() > 0) {
            Enumeration elements = Game.stateEffects.elements();
            while (elements.hasMoreElements()) {
                EffectParams ep = (EffectParams)elements.nextElement();
                Game.drawBubbleMenu(g, ep.text, ep.x, ep.y, ep.maxWidth, ep.boxBelow, ep.tipX, ep.tipY, ep.textColor, ep.fillColor, ep.borderColor, ep.padding, ep.arc);
                if (ep.frame <= 0)
                    continue;
                --ep.frame;
                if (ep.frame != 0)
                    continue;
                Game.drawBubbleMenu(null, ep.text, ep.x, ep.y, ep.maxWidth, ep.boxBelow, ep.tipX, ep.tipY, ep.textColor, ep.fillColor, ep.borderColor, ep.padding, ep.arc);
                Game.stateEffects.remove(new Integer(ep.kind));
            }
        }
        g.setClip(x, y, w, h);
    }

    /**
     * Adding a buff that is already listed resets its lifetime to 1200 ticks instead of adding a
     * duplicate.
     */
    public static final void addEffect(int buffId)
    {
        int size = effects.size();
        for (int i = 0; i < size; ++i) {
            int[] effect = (int[])effects.elementAt(i);
            if (effect[0] != buffId) continue;
            effect[1] = 1200;
            return;
        }
        effects.addElement(new int[]{buffId, 1200});
    }

    /**
     * Removes only the first entry with this id; an unknown id is ignored.
     */
    public static final void removeEffect(int buffId)
    {
        int size = effects.size();
        for (int i = 0; i < size; ++i) {
            int[] effect = (int[])effects.elementAt(i);
            if (effect[0] != buffId) continue;
            effects.removeElementAt(i);
            return;
        }
    }

    public static final void updateEffects()
    {
        for (int i = 0; i < effects.size(); ++i) {
            int[] effect = (int[])effects.elementAt(i);
            --effect[1];
            if (effect[1] >= 0) continue;
            effects.removeElementAt(i);
            // Steps back so the element that shifted into slot i is not skipped.
            --i;
        }
        // refreshDue is set on the call that reaches a counter of 6 and cleared on the next call,
        // when the counter restarts from 0.
        if (Game.refreshCounter == 0) {
            Game.refreshDue = false;
        }
        ++Game.refreshCounter;
        if (Game.refreshCounter > 5) {
            Game.refreshCounter = 0;
            Game.refreshDue = true;
            if (Game.panels == null)
                return;
            for (int i = 0; i < Game.panels.length; ++i) {
                if (Game.panels[i] == null) continue;
                Game.panels[i].refresh();
            }
        }
    }

    public static final void drawEffectIcons(Graphics g) {
        ++frameCounter;
        // Blinks: nothing is drawn during the first 10 of every 20 global frames. While hidden,
        // once the call count reaches 40, the shown icon moves to the next index and wraps to 0.
        if (Game.frameCounter % 20L < 10L) {
            if (frameCounter >= 40) {
                frameCounter = 0;
                ++effectIndex;
                if (effectIndex >= effects.size())
                    effectIndex = 0;
            }
            return;
        }

        int size = effects.size();
        for (int i = 0; i < size; ++i) {
            if (effectIndex != i) continue;
            int[] effect = (int[])effects.elementAt(i);
            int id = effect[0];
            // Subtracting 2 from the width pushes the icon 2 px past the right edge of the screen.
            int w = UiAssets.messageSprite.getFrameWidth(id) - 2;
            UiAssets.messageSprite.drawTransformed(g, id, Game.screenWidth - w, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final void clearEffects()
    {
        effects.removeAllElements();
    }

    public static final void drawRoar(Graphics g) {
        if (!roarActive) {
            return;
        }

        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        // The clip height covers exactly one lineSpacing per roar line.
        int roarHeight = GameUi.lineSpacing * (roarLines.length + 0);
        // Example: posPercentY 50 on a 320 px screen puts the first line at y 160.
        int roarY = Game.screenHeight * posPercentY / 100;
        int roarX = Game.screenWidth * posPercentX / 100;
        g.setClip(0, roarY, Game.screenWidth, roarHeight);
        g.setFont(GameUi.font);

        for (int i = 0; i < roarLines.length; ++i) {
            Game.drawText(g, roarLines[i], roarX, roarY, Graphics.TOP | Graphics.LEFT, roarColor, 16777215, true);
            roarY += GameUi.lineSpacing;
        }

        g.setClip(x, y, w, h);
    }

    /**
     * The roar stays up for 110 updateRoar ticks.
     */
    public static final void showRoar(String[] roarLines, int color, int posX, int posY)
    {
        ChatMessageManager.roarLines = roarLines;
        roarColor = color;
        roarActive = true;
        roarTimer = 110;
        posPercentX = posX;
        posPercentY = posY;
    }

    public static final void updateRoar() {
        if (!GameUi.mapLoaded) {
            return;
        }

        // Shares the chatCycleFlag gate with updateChat. When the timer runs out, the roar is
        // cleared and the timer is preset to 110 for the next one.
        if (roarLines == null) {
            if (VariableStore.getInt("chatCycleFlag") == 1)
                return;
            if (Game.scriptBridge != null)
                synchronized (Game.scriptBridge) {
                    Game.scriptBridge.invokeExport("getRoarMessage", new int[0]);
                }
        }
        else
        {
            if (roarTimer > 0) {
                --roarTimer;
            }
            else {
                roarLines = null;
                roarActive = false;
                roarTimer = 110;
            }
        }
    }

    public static final void hideRoar()
    {
        // Leaves roarTimer as it is; showRoar sets it again anyway.
        roarLines = null;
        roarActive = false;
    }

}
