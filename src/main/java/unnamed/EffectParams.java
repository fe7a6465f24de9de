package unnamed;

/**
 * Parameter record for an effect.
 */
public final class EffectParams {
    public int kind;
    public int frame;
    public String text;
    public int color;
    public int fontSize;
    public int duration;
    public boolean bold;
    public int speed;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int delay;
    public int layer;

    /**
     * The first argument is accepted only to match callers and is never stored.
     */
    public EffectParams(byte unused,
            int kind,
            int frame,
            String text,
            int color,
            int fontSize,
            int duration,
            boolean bold,
            int speed,
            int startX,
            int startY,
            int endX,
            int endY,
            int delay,
            int layer) {
        // Plain copy of every argument; no range checks, so callers own the validity of the
        // coordinates, timings and layer.
        this.kind = kind;
        this.frame = frame;
        this.text = text;
        this.color = color;
        this.fontSize = fontSize;
        this.duration = duration;
        this.bold = bold;
        this.speed = speed;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.delay = delay;
        this.layer = layer;
    }
}
