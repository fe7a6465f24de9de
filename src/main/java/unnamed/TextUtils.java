/*
 * Static text helpers for a MIDP game screen: they map key codes to one index space, parse inline
 * markup, lay text out into positioned segments and draw it, and also hold a few unrelated byte,
 * packet and effect-table utilities. layoutText scans a marked-up string for colour runs, sprite
 * numbers, emotion icons, inline images and size markers, and returns entries that hold a line, a
 * colour, some text and an x offset. drawColoredText and drawTextSegments walk those entries and
 * hand each text to drawSegment or drawFormattedSegment. Those two split the tags again with
 * splitDollarTag or splitHashTag and draw text, numbers and icons side by side. drawSegment,
 * drawFormattedSegment, drawNumberWithUnit and drawIconByIndex draw nothing when given a null
 * Graphics, which lets layoutText and other callers measure with the same code. smallFont and
 * fontHeight are set once by the static block, while widths elsewhere come from GameUi.font and
 * the sprites in UiAssets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtils
{
    /**
     * Plain small system font, created once in the static block; drawFormattedSegment uses it to
     * place and size the underline of code-coloured text.
     */
    public static final Font smallFont;

    /**
     * Height of smallFont in pixels, cached by the static block.
     */
    public static int fontHeight;

    /**
     * Maps a raw key code into the index space that continues after gameActionToIndex's 0..8.
     * Codes 21, -21 and -6 give 9, and codes 22, -22 and -7 give 10. Digits '0'..'9' give 11..20,
     * so '7' (code 55) gives 11 + 7 = 18. '#' gives 21 and '*' gives 22. Every other code,
     * including the listed 23..41 cases, gives -1.
     */
    public static final int charKeyToIndex(int keyCode)
    {
        switch (keyCode)
        {
        case 42: // '*'
            return 22;

        case 35: // '#'
            return 21;

        case 21: // '\025'
        case -21:
        case -6:
            return 9;

        case 22: // '\026'
        case -22:
        case -7:
            return 10;

        case 48: // '0' -> '9'
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            return 11 + (keyCode - 48);

        case 23: // '\027'
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
        case 27: // '\033'
        case 28: // '\034'
        case 29: // '\035'
        case 30: // '\036'
        case 31: // '\037'
        case 32: // ' '
        case 33: // '!'
        case 34: // '"'
        case 36: // '$'
        case 37: // '%'
        case 38: // '&'
        case 39: // '\''
        case 40: // '('
        case 41: // ')'
        default:
            return -1;
        }
    }

    /**
     * Maps a key to index 0..8 through its MIDP game action: UP (1) gives 0, DOWN (6) gives 1,
     * LEFT (2) gives 2, RIGHT (5) gives 3, FIRE (8) gives 4, and GAME_A..GAME_D (9..12) give 5..8;
     * any unmapped action gives -1.
     */
    public static final int gameActionToIndex(int i)
    {
        byte byte0;
        int j;
        // Key codes -6 and -7 are rejected before the game-action lookup, so this method gives -1
        // for them, while charKeyToIndex maps them to 9 and 10.
        if (i == -6 || i == -7)
            return -1;
        j = Game.instance.getGameAction(i);
        switch (j)
        {
        case 1: // '\001'
            byte0 = 0;
            break;

        case 2: // '\002'
            byte0 = 2;
            break;

        case 5: // '\005'
            byte0 = 3;
            break;

        case 6: // '\006'
            byte0 = 1;
            break;

        case 8: // '\b'
            byte0 = 4;
            break;

        case 9: // '\t'
            byte0 = 5;
            break;

        case 10: // '\n'
            byte0 = 6;
            break;

        case 11: // '\013'
            byte0 = 7;
            break;

        case 12: // '\f'
            byte0 = 8;
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 7: // '\007'
        default:
            return -1;
        }
        return byte0;
    }

    /**
     * Splits text around sprite-number tags of the form '$<len> <number>', where <len> says how
     * many characters of <number> follow the space. The result alternates text and numbers, with
     * text at even indices and numbers at odd ones, which drawSegment depends on. Null means the
     * first '$' does not start a valid tag. Example: 'Cost $3 120 gold' gives ['Cost ', '120', '
     * gold'].
     */
    public static final String[] splitDollarTag(String s)
    {
        char c;
        int i = s.length();
        int j = s.indexOf("$");
        // Only the first '$' is checked; if it does not start a valid tag, the whole string counts
        // as untagged even when a later '$' would be valid.
        if (j != -1 && (j == -1 || TextUtils.isDollarTagAt(s, j + 1)))
        {
            Vector vector = new Vector();
            // An empty prefix is still added, so the first number lands at index 1 and the
            // even/odd pattern holds.
            String s1 = "";
            if (j > 0)
                s1 = s.substring(0, j);

            int l;
            if ((l = s.indexOf(" ", j)) - j == 1) // 判断是否是$1的替换模式
            {
                if (l + 1 < i && ((c = s.charAt(l + 1)) == '-' || c == '+')) // $3 后 边是 - 或+ 号
                {
                    s1 = (new StringBuffer()).append(s1).append(c).toString();
                    l++;
                }
                vector.addElement(s1);
                int i1;
                for (i1 = l + 1; i1 < s.length(); i1++) // 截取 $3 + 的数字
                {
                    c = s.charAt(i1);
                    if (c < '0' || c > '9')
                        break;
                }

                vector.addElement(s.substring(l + 1, i1));
                if (i1 < s.length())
                    vector.addElement(s.substring(i1 + 1, s.length()));
            } else
            {
                vector.addElement(s1);

                int k = Integer.parseInt(s1 = s.substring(j + 1, l));
                vector.addElement(s.substring(l + 1, l + 1 + k));
                // Text after the number is kept only when it is non-empty, so a tag at the very
                // end leaves a number as the last element.
                if ((s1 = s.substring(l + 1 + k)).length() > 0)
                    vector.addElement(s1);
            }
            String as[] = new String[vector.size()];
            vector.copyInto(as);
            // The last element may hold further tags. Splitting it recursively and splicing the
            // pieces over that slot (hence the minus one in the new length) handles any number of
            // tags and keeps the alternation.
            String as1[] = TextUtils.splitDollarTag(as[as.length - 1]);
            if (as1 == null)
                return as;

            String as2[] = new String[(as.length + as1.length) - 1];
            System.arraycopy(as, 0, as2, 0, as.length);
            System.arraycopy(as1, 0, as2, as.length - 1, as1.length);
            return as2;
        } else
        {
            return null;
        }
    }

    /**
     * Checks that position i starts '<len> <number>'. The characters up to the first space after i
     * must parse as an int k, and the k characters after that space must also parse as an int. No
     * space, an empty or non-numeric length, a too-short string or a non-numeric value all throw
     * inside the try and give false. Example: '$3 120' with i = 1 gives k = 3, '120' parses, so
     * the result is true.
     */
    public static final boolean isDollarTagAt(String s, int i)
    {
        int j;
        int k;
        if ((j = s.substring(i).indexOf(" ")) == -1)
            return false;
        try
        {
            k = Integer.parseInt(s.substring(i, i + j));
            Integer.parseInt(s.substring(i + j + 1, (i + j + 1) + k));
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    /**
     * Splits text at a '#NN' tag, with NN from 01 to 12, into the prefix and the tag's value as a
     * decimal string without the leading zero. Null means the first '#' does not start such a tag.
     * Example: 'Hi #05' gives ['Hi ', '5'], and drawFormattedSegment uses the odd-index element as
     * an icon index.
     */
    public static final String[] splitHashTag(String s)
    {
        int i = s.length();
        int j = s.indexOf("#");
        if (j != -1 && (j == -1 || TextUtils.isMonthCodeAt(s, j)))
        {
            Vector vector = new Vector();
            String s1 = "";
            if (j > 0)
                s1 = s.substring(0, j);
            vector.addElement(s1);
            int k = Integer.parseInt(s1 = s.substring(j + 1, j + 3));
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append(k);
            stringbuffer.append("");
            vector.addElement(stringbuffer.toString());
            String as[] = new String[vector.size()];
            vector.copyInto(as);
            String as1[] = TextUtils.splitHashTag(as[as.length - 1]);
            if (as1 == null)
                return as;
            String as2[] = new String[(as.length + as1.length) - 1];
            System.arraycopy(as, 0, as2, 0, as.length);
            System.arraycopy(as1, 0, as2, as.length - 1, as1.length);
            return as2;
        } else
        {
            return null;
        }
    }

    /**
     * True only when the two characters after the '#' at i are one of '01' to '12', the same range
     * drawIconByIndex can draw; a string too short to hold them makes substring throw and gives
     * false.
     */
    public static final boolean isMonthCodeAt(String s, int i)
    {
        String s1;
        try
        {
            s1 = s.substring(i + 1, i + 3);
            if (s1.equals("01") || s1.equals("02") || s1.equals("03") || s1.equals("04") || s1.equals("05") || s1.equals("06") || s1.equals("07") || s1.equals("08") || s1.equals("09") || s1.equals("10") || s1.equals("11") || s1.equals("12"))
                return true;
        }
        catch (Exception exception)
        {
            return false;
        }
        return false;
    }

    /**
     * Grows rectangle ai, stored as {x, y, width, height}, in place to the bounding box of itself
     * and ai1. An x of Integer.MAX_VALUE marks an empty rectangle: an empty ai1 leaves ai
     * unchanged, and an empty ai takes a copy of ai1.
     */
    public static final void unionRect(int ai[], int ai1[])
    {
        if (ai1[0] == 0x7fffffff)
            return;
        if (ai[0] == 0x7fffffff)
        {
            ai[0] = ai1[0];
            ai[1] = ai1[1];
            ai[2] = ai1[2];
            ai[3] = ai1[3];
            return;
        }
        // The old x and y are saved first because the minimums below overwrite ai[0] and ai[1],
        // while the right and bottom edges still need the original origin. Example: {0,0,10,10}
        // with {5,5,10,10} gives a right edge of max(10, 15) = 15 and the result {0,0,15,15}.
        int i = ai[0];
        int j = ai[1];
        ai[0] = Math.min(ai[0], ai1[0]);
        ai[1] = Math.min(ai[1], ai1[1]);
        int i1 = Math.max(i + ai[2], ai1[0] + ai1[2]);
        int j1 = Math.max(j + ai[3], ai1[1] + ai1[3]);
        ai[2] = i1 - ai[0];
        ai[3] = j1 - ai[1];
    }

    /**
     * Draws marked-up text on one row at (i, j) and returns the x just past it; g may be null to
     * measure only. k and l are the main and second colours handed to drawSegment, and a non-null
     * run colour replaces k.
     */
    public static final int drawColoredText(Graphics g, String s, int i, int j, int k, int l)
    {
        // With a width of 100000 the layout practically never wraps. The line numbers and x
        // offsets from layoutText are ignored here anyway, since each segment is drawn at the
        // running x returned for the previous one.
        Vector vector = TextUtils.layoutText(s, 0x186a0, GameUi.font);
        int i1 = vector.size();
        boolean flag = k != l;
        for (int j1 = 0; j1 < i1; j1++)
        {
            Object aobj[] = (Object[])vector.elementAt(j1);
            int k1 = k;
            int l1 = l;
            if (aobj[1] != null)
            {
                k1 = ((Integer)aobj[1]).intValue();
                // Inside a colour run, the second colour is 0 when the caller asked for two
                // different colours or the run is white (0xffffff). Otherwise it equals the run
                // colour, which sends drawSegment down its single-colour drawString path.
                l1 = flag || k1 == 0xffffff ? 0 : k1;
            }
            i = TextUtils.drawSegment(g, (String)aobj[2], i, j, Graphics.TOP | Graphics.LEFT, k1, l1);
        }

        return i;
    }

    /**
     * Works like drawColoredText but with the single colour k and with drawFormattedSegment, so
     * '#NN' icon tags are drawn; returns the x after the last segment.
     */
    public static final int drawTextSegments(Graphics g, String s, int i, int j, int k)
    {
        Vector vector = TextUtils.layoutText(s, 0x186a0, GameUi.font);
        int l = vector.size();
        for (int i1 = 0; i1 < l; i1++)
        {
            Object aobj[] = (Object[])vector.elementAt(i1);
            int j1 = k;
            if (aobj[1] != null)
                j1 = ((Integer)aobj[1]).intValue();
            String s2;
            int k1;
            // A '/s ' size marker is recognised by a '#' four characters after its start, with at
            // least eight characters from its start. When the marker follows other text, only the
            // text before it is drawn. A segment that is only a marker, as layoutText emits them,
            // takes no room.
            if ((k1 = (s2 = (String)aobj[2]).indexOf("/s ")) > 0 && s2.length() > k1 + 7 && s2.substring(k1 + 4, k1 + 5).equals("#"))
                i = TextUtils.drawFormattedSegment(g, s2.substring(0, k1), i, j, Graphics.TOP | Graphics.LEFT, j1);
            else if (k1 == 0 && s2.length() > k1 + 7 && s2.substring(k1 + 4, k1 + 5).equals("#"))
                { } // a size marker on its own takes no room: x stays
            else
                i = TextUtils.drawFormattedSegment(g, s2, i, j, Graphics.TOP | Graphics.LEFT, j1);
        }

        return i;
    }

    /**
     * Draws s at (i, j) with anchor k and returns the x after it, drawing nothing when g is null.
     * Equal colours l and i1 give a plain drawString in l; different colours go through
     * Game.drawText with both.
     */
    public static final int drawSegment(Graphics g, String s, int i, int j, int k, int l, int i1)
    {
        String as[];
        if ((as = TextUtils.splitDollarTag(s)) == null)
        {
            if (g != null)
                if (l != i1)
                {
                    Game.drawText(g, s, i, j, k, l, i1, true);
                } else
                {
                    g.setColor(l);
                    g.drawString(s, i, j, k);
                }
            // The advance uses GameUi.font whatever font is set on g.
            i += GameUi.font.stringWidth(s);
        } else
        {
            // The pieces from splitDollarTag alternate text and numbers, and each piece advances x
            // by its width plus a 2-pixel gap. Numbers are drawn with the number sprite half a
            // line below j, with anchor 4 (LEFT) and 2 (VCENTER).
            for (int j2 = 0; j2 < as.length; j2++)
                if (j2 % 2 == 0)
                {
                    if (g != null)
                        if (l != i1)
                        {
                            Game.drawText(g, as[j2], i, j, k, l, i1, true);
                        } else
                        {
                            g.setColor(l);
                            g.drawString(as[j2], i, j, k);
                        }
                    i += GameUi.font.stringWidth(as[j2]) + 2;
                } else
                {
                    i += TextUtils.drawNumberWithUnit(g, Integer.parseInt(as[j2]), i, j + GameUi.lineSpacing / 2, 4, 2) + 2;
                }

        }
        return i;
    }

    /**
     * Draws s at (i, j) and returns the x after it, or only measures when g is null. Untagged text
     * in one of the code colours below goes through Game.drawText and is underlined, and '#NN'
     * tags are drawn as emotion icons.
     */
    public static final int drawFormattedSegment(Graphics g, String s, int i, int j, int k, int l)
    {
        String as[];
        if ((as = TextUtils.splitHashTag(s)) == null)
        {
            if (g != null)
            {
                byte byte0 = 0;
                // The values 6970061..6970063 and 6970065..6970067 are codes rather than colours:
                // each is replaced by a fixed RGB colour and marks the text for underlining. Any
                // other l is used directly as the colour.
                switch (l)
                {
                case 6970061:
                    l = 0xffffff;
                    byte0 = 1;
                    break;

                case 6970062:
                    l = 0x70e970;
                    byte0 = 1;
                    break;

                case 6970063:
                    l = 0x6fbbf9;
                    byte0 = 1;
                    break;

                case 6970065:
                    l = 0xc73fff;
                    byte0 = 1;
                    break;

                case 6970066:
                    l = 0xffa800;
                    byte0 = 1;
                    break;

                case 6970067:
                    l = 0xffff00;
                    byte0 = 1;
                    break;
                }
                if (byte0 == 1)
                {
                    Game.drawText(g, s, i, j, k, l, 0, true);
                    // The underline sits 2 pixels above the bottom of a smallFont line and spans
                    // the smallFont width of s.
                    g.drawLine(i, j + TextUtils.smallFont.getHeight() - 2, i + TextUtils.smallFont.stringWidth(s), j + TextUtils.smallFont.getHeight() - 2);
                } else
                {
                    g.setColor(l);
                    g.drawString(s, i, j, k);
                }
            }
            i += GameUi.font.stringWidth(s);
        } else
        {
            // Even pieces are text and odd pieces are icon indices from splitHashTag. Icons are
            // centred a third of a line below j, and every piece is followed by a 2-pixel gap.
            for (int k2 = 0; k2 < as.length; k2++)
                if (k2 % 2 == 0)
                {
                    if (g != null)
                    {
                        g.setColor(l);
                        g.drawString(as[k2], i, j, k);
                    }
                    i += GameUi.font.stringWidth(as[k2]) + 2;
                } else
                {
                    i += TextUtils.drawIconByIndex(g, Integer.parseInt(as[k2]), i, j + GameUi.lineSpacing / 3, 4, 2) + 2;
                }

        }
        return i;
    }

    /**
     * Forwards the drawing to the script export 'DrawMessageTips', passing object arguments as
     * handles from Bridge.storeObject. The arguments go in the order g, lines, x, y, icon,
     * buttons, which differs from this method's parameter order. The call holds the bridge's lock,
     * so concurrent callers do not interleave on it.
     */
    public static final void drawMessageTips(Graphics g, int x, int y, Object lines[], ImageFrames icon, int buttons)
    {
        Bridge bridge;
        synchronized (bridge = Game.getScriptBridge())
        {
            bridge.invokeExport("DrawMessageTips", new int[] {
                Bridge.storeObject(g), Bridge.storeObject(lines), x, y, Bridge.storeObject(icon), buttons
            });
        }
    }

    /**
     * Draws the number i followed by 'J' with the number sprite and returns the drawn width; the
     * first drawIconText call, with a null Graphics, only measures. l is the horizontal anchor: 8
     * (RIGHT) shifts left by the whole width and 1 (HCENTER) by half. i1 is the vertical anchor:
     * 32 (BOTTOM) shifts up by a frame height and 2 (VCENTER) by half. Other values leave the
     * point as given. Example: a width of 30 with l = 1 starts drawing 15 pixels left of j.
     */
    public static final int drawNumberWithUnit(Graphics g, int i, int j, int k, int l, int i1)
    {
        String s;
        int j1 = UiAssets.drawIconText(s = (new StringBuffer()).append(i).append("J").toString(), null, 0, 0, UiAssets.numberSprite);
        if (l == 8)
            j -= j1;
        else
        if (l == 1)
            j -= j1 / 2;
        if (i1 == 32)
            k -= UiAssets.numberSprite.getFrameHeight(0);
        else
        if (i1 == 2)
            k -= UiAssets.numberSprite.getFrameHeight(0) / 2;
        if (g != null)
            UiAssets.drawIconText(s, g, j, k, UiAssets.numberSprite);
        return j1;
    }

    /**
     * Draws emotion icon i, 1..12, as the symbol string '#01'..'#12' with the emotion sprite and
     * returns its width. Anchors work as in drawNumberWithUnit, and a null g only measures, which
     * is how layoutText sizes icons.
     */
    public static final int drawIconByIndex(Graphics g, int i, int j, int k, int l, int i1)
    {
        String s = "";
        switch (i)
        {
        case 1:
            s = "#01";
            break;

        case 2:
            s = "#02";
            break;

        case 3:
            s = "#03";
            break;

        case 4:
            s = "#04";
            break;

        case 5:
            s = "#05";
            break;

        case 6:
            s = "#06";
            break;

        case 7:
            s = "#07";
            break;

        case 8:
            s = "#08";
            break;

        case 9:
            s = "#09";
            break;

        case 10:
            s = "#10";
            break;

        case 11:
            s = "#11";
            break;

        case 12:
            s = "#12";
            break;
        }
        int j1 = UiAssets.drawSymbol(s, null, 0, 0, UiAssets.emotionSprite);
        if (l == 8)
            j -= j1;
        else
        if (l == 1)
            j -= j1 / 2;
        if (i1 == 32)
            k -= UiAssets.emotionSprite.getFrameHeight(0);
        else
        if (i1 == 2)
            k -= UiAssets.emotionSprite.getFrameHeight(0) / 2;
        if (g != null)
            UiAssets.drawSymbol(s, g, j, k, UiAssets.emotionSprite);
        return j1;
    }

    /**
     * Splits on newline characters only; a '\r' before a newline stays in the line.
     */
    public static final String[] splitLines(String s)
    {
        return TextUtils.splitByChar(s, '\n');
    }

    /**
     * Splits s at every c. Adjacent separators give empty strings, a trailing separator adds no
     * empty last element, and an empty s gives a zero-length array. Example: 'a\n\nb\n' split at
     * newline gives ['a', '', 'b'].
     */
    public static final String[] splitByChar(String s, char c)
    {
        Vector vector = new Vector();
        int i = 0;
        for (int j = 0; j < s.length();)
        {
            if ((i = s.indexOf(c, j)) == -1)
            {
                vector.addElement(s.substring(j));
                break;
            }
            vector.addElement(s.substring(j, i));
            j = i + 1;
        }

        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    // Each entry is { line, colour or null, text, x offset }; inline images carry five more fields.
    public static final Vector layoutText(String s, int i, Font font)
    {
        // Scan state: j1 is the current line, k1 the x where the pending text run starts, s2 the
        // pending text, i2 its width, and integer the active colour or null. Each tag first
        // flushes the pending run as an entry at k1 and moves k1 past it, so entries on one line
        // do not overlap.
        Vector vector = new Vector();
        int i1 = s.length();
        Integer integer = null;
        int j1 = 0;
        int k1 = 0;
        String s2 = "";
        int i2 = 0;
        for (int j2 = 0; j2 < i1; j2++)
        {
            char c1;
            if ((c1 = s.charAt(j2)) == '#')
            {
                try
                {
                    // #f<name>,<frame>,<load>#: inline image
                    if (s.charAt(j2 + 1) == 'f')
                    {
                        int k2;
                        // Finds the closing '#'. Without one, charAt throws, the catch ignores it,
                        // and the character goes on to the '#NN' check.
                        for (k2 = j2 + 2; s.charAt(k2) != '#'; k2++) { }
                        String s3;
                        String as[];
                        // The tag body is cut at commas through wrapTextWithBreaks with a width of
                        // 10000, so only the commas split it; for example 'a.pip,3,1' gives
                        // ['a.pip', '3', '1']. Anything other than three parts skips the image
                        // handling.
                        if ((as = TextUtils.wrapTextWithBreaks(s3 = s.substring(j2 + 2, k2), 10000, font, ",")) != null && as.length == 3)
                        {
                            boolean flag2 = false;
                            ImageFrames imageframes;
                            // Names ending in '.pip' come from UiAssets.animCache and are loaded
                            // and cached only when absent and the third field is '1'; flag2
                            // records such a fresh load in field 5. Other names are looked up in
                            // VariableStore.
                            if (as[0].endsWith(".pip"))
                            {
                                if ((imageframes = (ImageFrames)UiAssets.animCache.get(as[0])) == null && as[2].equals("1"))
                                {
                                    imageframes = ImageFrames.loadFromName(as[0]);
                                    flag2 = true;
                                    UiAssets.animCache.put(as[0], imageframes);
                                }
                            } else
                            {
                                imageframes = (ImageFrames)VariableStore.getObject(as[0]);
                            }
                            if (imageframes != null)
                            {
                                if (i2 > 0)
                                {
                                    vector.addElement(new Object[] { new Integer(j1), integer, s2, new Integer(k1) });
                                    k1 += i2;
                                    s2 = "";
                                }
                                int l2 = Integer.parseInt(as[1]);
                                i2 = imageframes.getFrameWidth(l2);
                                Object aobj1[] = new Object[9];
                                aobj1[1] = integer;
                                aobj1[2] = s3;
                                // An image that does not fit in width i starts a new line at x 0.
                                if (k1 + i2 > i)
                                {
                                    k1 = 0;
                                    j1++;
                                }
                                aobj1[0] = new Integer(j1);
                                aobj1[3] = new Integer(k1);
                                aobj1[4] = imageframes;
                                aobj1[5] = new Boolean(flag2);
                                aobj1[6] = new Integer(l2);
                                aobj1[7] = new Integer(imageframes.getFrameHeight(l2));
                                aobj1[8] = new Integer(imageframes.getFrameWidth(l2));
                                k1 += i2;
                                vector.addElement(aobj1);
                                // Scanning resumes after the closing '#'. i2 was borrowed for the
                                // image width and is cleared because no text is pending.
                                j2 = k2;
                                i2 = 0;
                                continue;
                            }
                            j2 = k2;
                        }
                    }
                }
                catch (Exception exception2) { }
                // #NN: emotion icon 01..12
                int l3 = -1;
                try
                {
                    // The two characters after '#' must parse as 1..12 to form an emotion icon. A
                    // short string or letters leave l3 at -1, and the '#' is then handled as
                    // ordinary text.
                    l3 = Integer.parseInt(s.substring(j2 + 1, j2 + 3));
                }
                catch (Exception exception1) { }
                if (l3 > 0 && l3 < 13)
                {
                    if (i2 > 0)
                    {
                        vector.addElement(new Object[] { new Integer(j1), integer, s2, new Integer(k1) });
                        k1 += i2;
                        s2 = "";
                    }
                    // The icon width comes from drawIconByIndex with a null Graphics, which only
                    // measures. k1 then advances by that width plus the 2-pixel gap that
                    // drawFormattedSegment leaves after each piece.
                    int k4 = TextUtils.drawIconByIndex(null, l3, 0, 0, 16, 4);
                    Object aobj3[] = new Object[4];
                    aobj3[1] = integer;
                    aobj3[2] = s.substring(j2, j2 + 3);
                    if (k1 + k4 > i)
                    {
                        k1 = 0;
                        j1++;
                    }
                    aobj3[0] = new Integer(j1);
                    aobj3[3] = new Integer(k1);
                    k1 += k4 + 2;
                    vector.addElement(aobj3);
                    // Skips the two digits; the loop increment then moves past them.
                    j2 += 2;
                    i2 = 0;
                    continue;
                }
            }
            int l1;
            // A '/' with a space at most seven characters on, and 's' between them, starts a size
            // marker. The digit n five characters after the '/' gives the marker a length of 7 +
            // n. The whole marker becomes one entry that does not advance k1, and scanning resumes
            // right after it. Example: n = 2 makes a 9-character entry.
            if (c1 == '/' && (l1 = s.indexOf(' ', j2 + 1)) != -1 && l1 <= j2 + 7)
            {
                String s4;
                if ((s4 = s.substring(j2 + 1, l1)).equals("s"))
                {
                    int l4 = -1;
                    try
                    {
                        l4 = Integer.parseInt(s.substring(j2 + 5, j2 + 6));
                    }
                    catch (Exception exception3) { }
                    if (l4 != -1)
                    {
                        if (i2 > 0)
                        {
                            vector.addElement(new Object[] { new Integer(j1), integer, s2, new Integer(k1) });
                            k1 += i2;
                            s2 = "";
                        }
                        Object aobj5[] = new Object[4];
                        aobj5[1] = integer;
                        aobj5[2] = s.substring(j2, l1 + 5 + l4);
                        aobj5[0] = new Integer(j1);
                        aobj5[3] = new Integer(k1);
                        vector.addElement(aobj5);
                        j2 = l1 + l4 + 4;
                        i2 = 0;
                        continue;
                    }
                }
            }
            // $<digits> <number>: number drawn with sprite digits
            int k3;
            // A '$' with a space at most three characters on starts a sprite number '$<len>
            // <number>', which splitDollarTag later parses from the entry text. Only the length
            // parse is guarded, so a non-numeric number throws NumberFormatException out of
            // layoutText.
            if (c1 == '$' && (k3 = s.indexOf(' ', j2 + 1)) != -1 && k3 <= j2 + 3)
            {
                int i5 = -1;
                try
                {
                    i5 = Integer.parseInt(s.substring(j2 + 1, k3));
                }
                catch (Exception exception4) { }
                if (i5 != -1)
                {
                    if (i2 > 0)
                    {
                        vector.addElement(new Object[] { new Integer(j1), integer, s2, new Integer(k1) });
                        k1 += i2;
                        s2 = "";
                    }
                    // The width is measured by drawNumberWithUnit with a null Graphics.
                    int j5 = TextUtils.drawNumberWithUnit(null, Integer.parseInt(s.substring(k3 + 1, (k3 + 1) + i5)), 0, 0, 16, 4);
                    Object aobj7[] = new Object[4];
                    aobj7[1] = integer;
                    aobj7[2] = s.substring(j2, (k3 + 1) + i5);
                    if (k1 + j5 > i)
                    {
                        k1 = 0;
                        j1++;
                    }
                    aobj7[0] = new Integer(j1);
                    aobj7[3] = new Integer(k1);
                    k1 += j5;
                    vector.addElement(aobj7);
                    // j2 lands on the last character of the number, so the loop increment
                    // continues after the tag. Example: '$3 120' at j2 = 0 has k3 = 2 and i5 = 3,
                    // giving j2 = 5.
                    j2 = k3 + i5;
                    i2 = 0;
                    continue;
                }
            }
            if (c1 == '<' && s.length() > j2 + 1)
            {
                // <cRRGGBB> starts a coloured run
                if (s.charAt(j2 + 1) == 'c')
                {
                    j2 += 2;
                    String s5 = "";
                    for (; s.charAt(j2) != '>'; j2++)
                    {
                        s5 = (new StringBuffer()).append(s5).append(s.charAt(j2)).toString();
                    }

                    // Pending text is flushed with the previous colour before the new colour takes
                    // effect. A '<c' without a closing '>' makes charAt throw out of layoutText.
                    if (i2 > 0)
                    {
                        vector.addElement(new Object[] { new Integer(j1), integer, s2, new Integer(k1) });
                        k1 += i2;
                    }
                    // The collected characters are parsed as hexadecimal, so 'ff0000' gives
                    // 0xff0000.
                    integer = new Integer(Integer.parseInt(s5, 16));
                    s2 = "";
                    i2 = 0;
                    continue;
                }
                // </c> ends it
                if (s.charAt(j2 + 1) == '/')
                {
                    // Skips to the fourth character of the tag without checking the two characters
                    // after '</', and the loop increment then moves past it.
                    j2 += 2;
                    j2++;
                    if (i2 > 0)
                    {
                        vector.addElement(new Object[] { new Integer(j1), integer, s2, new Integer(k1) });
                        k1 += i2;
                        s2 = "";
                        i2 = 0;
                    }
                    integer = null;
                    continue;
                }
            }
            // '|' and '&' with no pending text become single-character entries with no colour at
            // the current x, taking no width. When text is pending they count as ordinary text.
            if (c1 != '|' && c1 != '&' || s2.length() != 0)
            {
                char c2;
                // A carriage return is dropped entirely.
                if ((c2 = s.charAt(j2)) != '\r')
                {
                    // A newline emits the pending text, even when it is empty, and starts the next
                    // line at x 0.
                    if (c2 == '\n')
                    {
                        vector.addElement(new Object[] { new Integer(j1), integer, s2, new Integer(k1) });
                        k1 = 0;
                        s2 = "";
                        i2 = 0;
                        j1++;
                    } else
                    {
                        int l5 = font.charWidth(c2);
                        // A character that would overflow width i normally closes the run and
                        // opens a new line with itself. If the entry two back is a bare '&' or
                        // '|', the character is appended instead, without wrapping and without
                        // adding to i2.
                        if (k1 + i2 + l5 > i)
                        {
                            Object aobj11[];
                            if (vector.size() > 2 && (((String)(aobj11 = (Object[])vector.elementAt(vector.size() - 2))[2]).equals("&") || ((String)aobj11[2]).equals("|")))
                            {
                                s2 = (new StringBuffer()).append(s2).append(c2).toString();
                                continue;
                            }
                            vector.addElement(new Object[] { new Integer(j1), integer, s2, new Integer(k1) });
                            k1 = 0;
                            s2 = (new StringBuffer()).append("").append(c2).toString();
                            i2 = l5;
                            j1++;
                        } else
                        {
                            s2 = (new StringBuffer()).append(s2).append(c2).toString();
                            i2 += l5;
                        }
                    }
                    // The final character flushes whatever is pending, so no text is lost at the
                    // end of the string.
                    if (j2 == s.length() - 1)
                    {
                        vector.addElement(new Object[] { new Integer(j1), integer, s2, new Integer(k1) });
                        k1 = 0;
                        s2 = "";
                        i2 = 0;
                        j1++;
                    }
                }
            } else
            {
                vector.addElement(new Object[] { new Integer(j1), null, (new StringBuffer()).append("").append(c1).toString(), new Integer(k1) });
            }
        }

        return vector;
    }

    /**
     * Re-wraps s to width i and returns one string per layout line, joining that line's entries in
     * order. Coloured entries are wrapped back in '<c' + hex + '>' and '</c>', so the output can
     * be laid out again. Integer.toHexString drops leading zeros, so 0x00ff00 becomes 'ff00',
     * which parses back to the same value.
     */
    public static final String[] wrapLayoutLines(String s, int i, Font font)
    {
        Vector vector = TextUtils.layoutText(s, i, font);
        Vector vector2 = new Vector();
        int i1 = vector.size();
        int j1 = 0;
        String s1 = "";
        for (int k1 = 0; k1 < i1; k1++)
        {
            Object aobj[];
            int l1 = ((Integer)(aobj = (Object[])vector.elementAt(k1))[0]).intValue();
            String s2;
            if (aobj[1] == null)
            {
                s2 = (String)aobj[2];
            } else
            {
                int j = ((Integer)aobj[1]).intValue();
                s2 = (new StringBuffer()).append("<c").append(Integer.toHexString(j)).append(">").append(aobj[2]).append("</c>").toString();
            }
            // A change of line index closes the line collected so far; this relies on entries
            // arriving in increasing line order, as layoutText produces them.
            if (l1 != j1)
            {
                vector2.addElement(s1);
                s1 = s2;
                j1 = l1;
            } else
            {
                s1 = (new StringBuffer()).append(s1).append(s2).toString();
            }
        }

        // An empty last line is not added.
        if (s1.length() > 0)
            vector2.addElement(s1);
        String as[] = new String[vector2.size()];
        vector2.copyInto(as);
        return as;
    }

    /**
     * Breaks s into lines no wider than i pixels, measured with font, splitting on newlines and on
     * '\r\n' without keeping them. The k != 0 test always lets a line take its first character, so
     * a character wider than i still gets a line of its own rather than an empty one.
     */
    public static final String[] wrapTextByWidth(String s, int i, Font font)
    {
        Vector vector = new Vector();
        int j = 0;
        int k = 0;
        int l = s.length();
        for (int i1 = 0; i1 < l; i1++)
        {
            char c;
            if ((c = s.charAt(i1)) == '\n')
            {
                if (i1 > 0 && s.charAt(i1 - 1) == '\r')
                {
                    vector.addElement(s.substring(j, i1 - 1));
                } else
                {
                    vector.addElement(s.substring(j, i1));
                }
                j = i1 + 1;
                k = 0;
            } else
            {
                int j1 = font.charWidth(c);
                if (k != 0 && k + j1 > i)
                {
                    // When the overflowing character is ASCII or full-width punctuation, the
                    // previous character moves down with it so the new line does not start with
                    // punctuation. i1 steps back, and the new line's width starts with both
                    // characters.
                    if (",.?:\"!;\uFF0C\u3002\uFF1F\uFF1A\u201C\u201D\uFF01\uFF1B".indexOf(c) >= 0)
                    {
                        j1 += font.charWidth(s.charAt(--i1));
                    }
                    vector.addElement(s.substring(j, i1));
                    j = i1;
                    k = j1;
                } else
                {
                    k += j1;
                }
            }
        }

        // A newline at the very end leaves k at 0, so no empty last line is added.
        if (k > 0)
            vector.addElement(s.substring(j));
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    /**
     * Wraps like wrapTextByWidth, but every character in s1 also ends a piece, like a newline, and
     * is dropped. Adjacent break characters give an empty piece and a trailing one adds none:
     * 'a,,b,' with ',' gives ['a', '', 'b'].
     */
    public static final String[] wrapTextWithBreaks(String s, int i, Font font, String s1)
    {
        Vector vector = new Vector();
        int j = 0;
        int k = 0;
        int l = s.length();
        for (int i1 = 0; i1 < l; i1++)
        {
            char c;
            if ((c = s.charAt(i1)) == '\n' || s1.indexOf(c) != -1)
            {
                if (i1 > 0 && s.charAt(i1 - 1) == '\r')
                {
                    vector.addElement(s.substring(j, i1 - 1));
                } else
                {
                    vector.addElement(s.substring(j, i1));
                }
                j = i1 + 1;
                k = 0;
            } else
            {
                int j1 = font.charWidth(c);
                if (k != 0 && k + j1 > i)
                {
                    if (s1.indexOf(c) >= 0)
                        j1 += font.charWidth(s.charAt(--i1));
                    vector.addElement(s.substring(j, i1));
                    j = i1;
                    k = j1;
                } else
                {
                    k += j1;
                }
            }
        }

        if (k > 0)
            vector.addElement(s.substring(j));
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    /**
     * Integer square root by the binary digit-by-digit method: l2 walks the powers of four from
     * 4^31 down to 1, l1 builds the root, and l keeps the remainder. Returns floor(sqrt(l)), or 0
     * for negative input. Example: 10 gives 3 with remainder 1.
     */
    public static final long integerSqrt(long l)
    {
        if (l < 0L)
            return 0L;
        long l1 = 0L;
        for (long l2 = 0x4000000000000000L; l2 > 0L; l2 >>= 2)
            if (l >= l1 + l2)
            {
                l -= l1 + l2;
                l1 = (l1 >> 1) + l2;
            } else
            {
                l1 >>= 1;
            }

        return l1;
    }

    /**
     * Splits a buffer laid out as a 4-byte length n (read by ByteUtils.readInt), then n bytes,
     * then the rest, and returns {first n bytes, remaining bytes}. n must lie between 0 and length
     * - 4, or array creation or arraycopy throws. Example: a 10-byte buffer with n = 2 gives parts
     * of 2 and 4 bytes.
     */
    public static final byte[][] splitPayload(byte abyte0[])
    {
        int i;
        byte abyte1[][] = new byte[2][];
        i = ByteUtils.readInt(abyte0, 0);
        int j = abyte0.length - i - 4;
        abyte1[0] = new byte[i];
        abyte1[1] = new byte[j];
        System.arraycopy(abyte0, 4, abyte1[0], 0, i);
        System.arraycopy(abyte0, i + 4, abyte1[1], 0, j);
        return abyte1;
    }

    /**
     * XOR of every byte, so {1, 2, 3} gives 0. An empty array throws
     * ArrayIndexOutOfBoundsException at the first read.
     */
    public static final byte xorChecksum(byte abyte0[])
    {
        int i;
        byte byte0 = abyte0[0];
        i = abyte0.length;
        for (int j = 1; j < i; j++)
            byte0 ^= abyte0[j];

        return byte0;
    }

    /**
     * Builds a packet of type -86 carrying the version, device model, app tag and s as strings, in
     * that order, and hands it to GameUi.sendPacket. Any exception while building or sending is
     * swallowed, so the caller sees no failure.
     */
    public static final void sendStringMessage(String s)
    {
        try
        {
            Packet packet = new Packet((byte)-86);
            packet.writeString(GameUi.version);
            packet.writeString(GameUi.getDeviceModel());
            packet.writeString(ScreenLoader.appTag);
            packet.writeString(s);
            packet.finish();
            packet.enabled = false;
            GameUi.sendPacket(packet);
        }
        catch (Exception exception) { }
    }

    /**
     * Reads a key, two ints and a flag byte from the packet in that fixed order, then the data
     * bytes only when the flag is 1, leaving data null otherwise, and passes the record to
     * Game.syncManager.store. The read order must match the sender's field order, or every later
     * field is misread.
     */
    public static final void readAndDispatch(Packet packet)
    {
        byte data[] = null;
        String key = packet.readString();
        int version = packet.readInt();
        int serverVersion = packet.readInt();
        if (packet.readByte() == 1)
            data = packet.readBytes();
        Game.syncManager.store(key, version, serverVersion, data);
    }

    // 注意这里 0 和 1 命令类型
    public static final boolean setTimerEntry(byte type, int kind, int frame, String text, int x, int y, int maxWidth, boolean boxBelow, int tipX, int tipY, int textColor, int fillColor, int borderColor, int padding, int arc)
    {
        EffectParams ep, oldEp;

        // Type 0 entries live in Game.effectById and type 1 entries in Game.stateEffects, both
        // keyed by kind. A frame of 0 removes the existing entry after passing its text to
        // Game.drawBubbleMenu with a null Graphics, and returns false when no entry exists. Any
        // other frame creates or replaces the entry. Unknown types return false.
        switch (type)
        {
        case 0: // '\0'
            if (frame == 0)
            {
                if ((ep = (EffectParams)Game.effectById.get(new Integer(kind))) == null)
                    return false;
                Game.drawBubbleMenu(null, ep.text, 0, 0, 0, true, 0, 0, 0, 0, 0, 0, 0);
                Game.effectById.remove(new Integer(kind));
            } else
            {
                ep = new EffectParams(type, kind, frame, text, x, y, maxWidth, boxBelow, tipX, tipY, textColor, fillColor, borderColor, padding, arc);
                Game.effectById.put(new Integer(kind), ep);
            }
            return true;

        case 1: // '\001'
            if (frame == 0)
            {
                if ((oldEp = (EffectParams)Game.stateEffects.get(new Integer(kind))) == null)
                    return false;
                Game.drawBubbleMenu(null, oldEp.text, 0, 0, 0, true, 0, 0, 0, 0, 0, 0, 0);
                Game.stateEffects.remove(new Integer(kind));
            } else
            {
                ep = new EffectParams(type, kind, frame, text, x, y, maxWidth, boxBelow, tipX, tipY, textColor, fillColor, borderColor, padding, arc);
                Game.stateEffects.put(new Integer(kind), ep);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs once at class load, so smallFont and fontHeight are ready before any method here uses
     * them; the stringWidth call on a CJK character discards its result.
     */
    static
    {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        TextUtils.fontHeight = TextUtils.smallFont.getHeight();
        TextUtils.smallFont.stringWidth("\u56FD");
    }
}
