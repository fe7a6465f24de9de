package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The player's tasks: the task modules (EtfFile, the task id is its formatVersion) taken from the map
 * package and from packet 11, and the record of finished tasks sent with the map.
 */
public final class TaskQueue {
    // set during a frame when a task was added; Game.run then asks the script to upload the player data
    public static boolean pending = false;
    // tasks with a lower id are announced to the player when accepted
    public static int maxTaskId = 0;
    private Vector tasks = new Vector();
    private Vector finished = new Vector();
    // true while the player follows the team leader
    private boolean followingLeader = false;

    public TaskQueue() {
    }

    /**
     * Reads the task record of packet 11 (kind 1): short maxTaskId, short n, n x short finished task id.
     */
    public final void load(byte[] data) {
        finished.removeAllElements();
        if (data == null || data.length < 4) {
            return;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            maxTaskId = dis.readShort();
            short count = dis.readShort();
            for (int i = 0; i < count; i++) {
                finished.addElement(new Integer(dis.readShort()));
            }
        } catch (IOException exception) {
        }
    }

    public final void reset() {
        tasks.removeAllElements();
        finished.removeAllElements();
        followingLeader = false;
    }

    public final void setFollowingLeader(boolean following) {
        followingLeader = following;
    }

    // a task of the same id is replaced; one not finished goes to the script's unfinished tasks, flagged
    // when its id is below maxTaskId (an accepted task)
    public final void addTask(EtfFile task) {
        for (int i = 0; i < tasks.size(); i++) {
            if (((EtfFile) tasks.elementAt(i)).formatVersion == task.formatVersion) {
                tasks.removeElementAt(i);
                break;
            }
        }
        tasks.addElement(task);
        pending = true;
        if (!finished.contains(new Integer(task.formatVersion))) {
            Game.addUnfinishedTask(task.formatVersion, task.moduleName, task.formatVersion < maxTaskId);
        }
    }

    // a held task, or with orFinished also a finished one
    public final boolean containsTask(int taskId, boolean orFinished) {
        for (int i = 0; i < tasks.size(); i++) {
            if (((EtfFile) tasks.elementAt(i)).formatVersion == taskId) {
                return true;
            }
        }
        return orFinished && finished.contains(new Integer(taskId));
    }
}
