package ru.prinoto.stickman.editor2.commands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Painter commands kept per skeleton edge for the life of the process, so reopening the painter
 * for the same edge replays them.
 */
public class CommandsHeap {

    /**
     * A plain HashMap with no locking. Lists stay until they are removed from the map.
     */
    public static Map<Integer, List<BaseCommand>> sCommands = new HashMap<Integer, List<BaseCommand>>();
}
