/*
 * Holds the settings for one effect as public, mutable fields that callers read and change
 * directly. These cover a type and frame, the text with its position and width limit, a tip point,
 * three colors, padding and an arc value. The constructor only copies its arguments, so an
 * instance is a plain value holder with no behavior of its own.
 */
package unnamed;

/**
 * Parameter record for an effect.
 */
public final class EffectParams {
    public int kind;
    public int frame;
    public String text;
    public int x;
    public int y;
    public int maxWidth;
    public boolean boxBelow;
    public int tipX;
    public int tipY;
    public int textColor;
    public int fillColor;
    public int borderColor;
    public int padding;
    public int arc;

    public EffectParams(byte unused,
            int kind,
            int frame,
            String text,
            int x,
            int y,
            int maxWidth,
            boolean boxBelow,
            int tipX,
            int tipY,
            int textColor,
            int fillColor,
            int borderColor,
            int padding,
            int arc) {
        // Plain copy of every argument; no range checks, so callers own the validity of the
        // coordinates, timings and arc.
        this.kind = kind;
        this.frame = frame;
        this.text = text;
        this.x = x;
        this.y = y;
        this.maxWidth = maxWidth;
        this.boxBelow = boxBelow;
        this.tipX = tipX;
        this.tipY = tipY;
        this.textColor = textColor;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.padding = padding;
        this.arc = arc;
    }
}
