/*
 * Exercises StateMachine through a subclass that logs each dispatch as an event name plus the
 * state's hex id, and consumes a message only in the state held in consumer. State ids nest by
 * bytes: clearing the lowest non-zero byte gives the parent. For example, 0x20100100 lies under
 * 0x20100000, which lies under 0x20000000. The second test runs the machine's looper on
 * Robolectric's clock to check when timer and watchdog events fire.
 */
package com.syrovia.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules the BLE printer's states rest on: the byte hierarchy, exit and entry order, messages
 * going up to the parents, and the one-shot event slots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StateMachineTest {
    static class Machine extends StateMachine {
        final List<String> log = new CopyOnWriteArrayList<>();
        int consumer;

        Machine() { super("test machine"); }

        public int dispatchMessage(int type, int what, int arg1, Object obj) {
            String event = what == EVENT_ENTER ? "enter" : what == EVENT_EXIT ? "exit" : what == EVENT_TIMER ? "timer"
                    : what == EVENT_WATCHDOG ? "watchdog" : "message";
            log.add(event + " " + Integer.toHexString(type));
            // Returning 1 stops a message from going further up; 0 passes it on to the parent.
            return type == consumer ? 1 : 0;
        }
    }

    final Machine machine = new Machine();

    List<String> drain() {
        List<String> log = List.copyOf(machine.log);
        machine.log.clear();
        return log;
    }

    @Test
    public void transitionsExitAndEnterUpToTheCommonParentAndMessagesGoUp() {
        // Starting from no state, entries run from the outermost parent down.
        machine.transitionTo(0x20100100);
        assertEquals(List.of("enter 20000000", "enter 20100000", "enter 20100100"), drain());
        machine.transitionTo(0x20200200);
        // 0x20000000 is shared by both states, so it is neither exited nor entered again.
        assertEquals(List.of("exit 20100100", "exit 20100000", "enter 20200000", "enter 20200200"), drain());
        machine.consumer = 0x20200000;
        // The message reaches 20200200 first, then 20200000, which consumes it, so the root never
        // sees it.
        assertEquals(1, machine.sendMessage(7, 0, null));
        assertEquals(List.of("message 20200200", "message 20200000"), drain());
        machine.consumer = 0;
        // With no consumer, the message climbs to the root and the send returns 0.
        assertEquals(0, machine.sendMessage(7, 0, null));
        assertEquals(List.of("message 20200200", "message 20200000", "message 20000000"), drain());
        machine.transitionTo(0x20000000);
        // Moving to an ancestor exits the states below it without entering the ancestor again.
        assertEquals(List.of("exit 20200200", "exit 20200000"), drain());
        machine.transitionTo(0x01000000);
        // toHexString drops the leading zero, so 0x01000000 is logged as 1000000.
        assertEquals(List.of("exit 20000000", "enter 1000000"), drain());
    }

    @Test
    public void aRestartedTimerFiresOnceAtItsNewTimeAndAStoppedWatchdogNever() throws Exception {
        machine.transitionTo(0x10000000);
        AtomicReference<Looper> looper = new AtomicReference<>();
        machine.post(() -> looper.set(Looper.myLooper()));
        for (int i = 0; i < 500 && looper.get() == null; i++) {
            Thread.sleep(10);
        }
        drain();
        machine.startTimer(100);
        machine.startWatchdog(150);
        // The clock is paused, so both timer calls start at time zero: this one moves the timer
        // from 100 to 300 ms, while the watchdog stays due at 150.
        machine.startTimer(300);
        shadowOf(looper.get()).idleFor(Duration.ofMillis(120));
        // At 120 ms the watchdog is stopped before its 150 ms mark, so by 290 ms nothing has
        // fired.
        machine.stopWatchdog();
        shadowOf(looper.get()).idleFor(Duration.ofMillis(170));
        assertEquals(List.of(), drain());
        shadowOf(looper.get()).idleFor(Duration.ofMillis(20));
        // At 310 ms the timer fires once, at its restarted time, and it does not fire again in the
        // next second.
        assertEquals(List.of("timer 10000000"), drain());
        shadowOf(looper.get()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of(), drain());
        looper.get().quit();
    }
}
