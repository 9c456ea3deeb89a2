package com.syrovia.common;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A hierarchical state machine. A state is an int whose bytes give its place: the parent of a
 * state is the state with its lowest non-zero byte cleared (0x20100100 → 0x20100000 →
 * 0x20000000 → none). A message goes to the current state, then up its parents until one
 * consumes it (dispatchMessage returns non-zero). A transition exits the states that are left,
 * innermost first, and enters the new ones, outermost first. Timer, step and watchdog are
 * one-shot events, each in one slot, that arrive as messages on the machine's own thread.
 */
public abstract class StateMachine {
    public static final int EVENT_ENTER = 0x7F0000F1;
    public static final int EVENT_EXIT = 0x7F0000F2;
    public static final int EVENT_TIMER = 0x7F0000F3;
    public static final int EVENT_STEP = 0x7F0000F4;
    public static final int EVENT_WATCHDOG = 0x7F0000F6;

    private static final int TIMER = 0, STEP = 1, WATCHDOG = 2;

    private final String name;
    private Handler handler;
    private int state;
    /**
     * Generation of each event slot; a scheduled event fires only if its slot was not restarted
     * or stopped since.
     */
    private final int[] generations = new int[3];

    protected int stepIndex;

    public StateMachine(String name) {
        this.name = name;
    }

    /**
     * Handles what in state type; non-zero when consumed.
     */
    public abstract int dispatchMessage(int type, int what, int arg1, Object obj);

    /**
     * Starts the machine's thread, once.
     */
    public final synchronized void prepare() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public final void post(Runnable task) {
        prepare();
        handler.post(task);
    }

    static int parentOf(int state) {
        for (int mask = 0xFF; mask != 0; mask <<= 8) {
            if ((state & mask) != 0) {
                return state & ~mask;
            }
        }
        return 0;
    }

    private static boolean isWithin(int state, int ancestor) {
        for (int s = state; s != 0; s = parentOf(s)) {
            if (s == ancestor) {
                return true;
            }
        }
        return false;
    }

    public final synchronized void transitionTo(int target) {
        if (target == state) {
            return;
        }
        int common = state;
        while (common != 0 && !isWithin(target, common)) {
            dispatchMessage(common, EVENT_EXIT, 0, null);
            common = parentOf(common);
        }
        state = target;
        enter(target, common);
    }

    private void enter(int target, int from) {
        if (target != from && target != 0) {
            enter(parentOf(target), from);
            dispatchMessage(target, EVENT_ENTER, 0, null);
        }
    }

    /**
     * Sends the message to the current state and its parents; 0 when none consumed it.
     */
    public final synchronized int sendMessage(int what, int arg1, Object obj) {
        for (int s = state; s != 0; s = parentOf(s)) {
            if (dispatchMessage(s, what, arg1, obj) != 0) {
                return 1;
            }
        }
        return 0;
    }

    public final void dispatchEvent(int what, int arg1) {
        sendMessage(what, arg1, null);
    }

    private synchronized void schedule(int slot, int event, long delayMillis) {
        final int generation = ++generations[slot];
        prepare();
        handler.postDelayed(() -> {
            synchronized (StateMachine.this) {
                if (generations[slot] == generation) {
                    generations[slot]++;
                    sendMessage(event, 0, null);
                }
            }
        }, delayMillis);
    }

    private synchronized void cancel(int slot) {
        generations[slot]++;
    }

    protected final void startTimer(long delayMillis) {
        schedule(TIMER, EVENT_TIMER, delayMillis);
    }

    protected final void stopTimer() {
        cancel(TIMER);
    }

    protected final void scheduleStep(long delayMillis) {
        schedule(STEP, EVENT_STEP, delayMillis);
    }

    protected final void cancelStep() {
        cancel(STEP);
    }

    protected final void startWatchdog(long delayMillis) {
        schedule(WATCHDOG, EVENT_WATCHDOG, delayMillis);
    }

    protected final void stopWatchdog() {
        cancel(WATCHDOG);
    }
}
