package unnamed;

/**
 * A panel in Game.panels; ChatMessageManager.updateEffects refreshes each one every sixth frame.
 */
public interface Panel {
    void refresh();
}
