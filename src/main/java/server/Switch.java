package server;

import java.util.ArrayList;
import java.util.List;

public class Switch {
    /**
     * Filled once in Server.main, in the order of switch numbers 4 to 15.
     */
    public static final List<Switch> switches = new ArrayList<>();

    private final int switchID;

    // Stellung 0 oder 1, wie die Central Station sie meldet
    public volatile int switchDirection = 0;

    public Switch(int switchID) {
        this.switchID = switchID;
    }

    public int getSwitchID() {
        return switchID;
    }
}
