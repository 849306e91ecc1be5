package server;

import java.util.ArrayList;
import java.util.List;

public class Engine {
    /**
     * Shared by the server threads. Server.main fills it once, before the first client is served.
     */
    public static final List<Engine> engines = new ArrayList<>();

    private final int engineID;

    // Fahrstufe 0-1000 und Richtung (1 vorwärts, 2 rückwärts), wie die Central Station sie meldet
    public volatile int engineSpeed = 0;
    /**
     * volatile, so a value written by one thread is seen by the update thread.
     */
    public volatile int engineDirection = 1;

    public Engine(int engineID) {
        this.engineID = engineID;
    }

    public int getEngineID() {
        return engineID;
    }
}
