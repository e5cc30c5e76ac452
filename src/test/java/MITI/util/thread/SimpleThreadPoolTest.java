/*
 * Tests that a two-thread pool runs submitted tasks and plain runnables, and that a timer reruns a
 * scheduled task until it is closed. The pool test checks that each task sees the submitting
 * thread's ThreadVariable value and logs into the submitter's logger. The @After hook resets the
 * logger and the thread variable so that state set by one test does not leak into the next.
 */
package MITI.util.thread;

import static org.junit.Assert.*;

import MITI.util.log.BufferedLogEventHandler;
import MITI.util.log.LogEvent;
import MITI.util.log.MIRLogger;
import MITI.util.text.MessageLiteral;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class SimpleThreadPoolTest {

    /**
     * The first test sets this only on the test thread, so a worker that reads "demo" shows the
     * pool carried the value over.
     */
    private static ThreadVariable<String> project = new ThreadVariable<String>();

    @After
    public void clear() {
        MIRLogger.clear();
        project.remove();
    }

    static class Work extends SimpleTask {
        private int number;
        String seenProject;
        String threadName;

        Work(int number) {
            this.number = number;
        }

        @Override
        protected Boolean internalCall() throws Exception {
            seenProject = project.get();
            threadName = Thread.currentThread().getName();
            // Only task 1 turns this on, and the test expects its STATUS event to come out at INFO
            // level.
            setUseInfoForStatus(number == 1);
            MIRLogger.getLogger().log(new LogEvent("task " + number, MessageLiteral.STATUS, ""));
            // Task 2 logs before it throws, so its event is still counted and its exception is
            // kept on the task.
            if (number == 2) {
                throw new IllegalStateException("task 2 failed");
            }
            return true;
        }
    }

    @Test
    public void poolRunsTasksWithTheCallersStateAndLogger() throws Exception {
        BufferedLogEventHandler main = new BufferedLogEventHandler();
        MIRLogger.init(main);
        project.set("demo");
        SimpleThreadPool pool = new SimpleThreadPool("pool", 2);
        List<Work> tasks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            tasks.add(new Work(i));
            pool.submit(tasks.get(i));
        }
        pool.execute(() -> MIRLogger.getLogger().log(new LogEvent("plain", MessageLiteral.INFO, "")));
        // The assertions read results right after this call, so they depend on close having waited
        // for all four jobs.
        pool.close();

        // The four events are one per Work task (0, 1 and 2) plus one from the plain runnable.
        assertEquals(4, main.getEvents().size());
        assertTrue(main.getEvents().stream().anyMatch(e -> e.getText().equals("plain")));
        for (Work task : tasks) {
            assertEquals("demo", task.seenProject);
            // The thread name is the pool name plus index 1 or 2, matching the pool size of 2.
            assertTrue(task.threadName, task.threadName.matches("pool-[12]"));
            assertEquals(task.number != 2, task.isSuccessful());
            LogEvent event = main.getEvents().stream().filter(e -> e.getText().equals("task " + task.number)).findFirst().get();
            assertEquals(task.threadName, event.getThreadId());
            assertEquals(task.number == 1 ? MessageLiteral.INFO : MessageLiteral.STATUS, event.getLevel());
        }
        assertEquals("task 2 failed", tasks.get(2).getException().getMessage());
        assertNull(tasks.get(0).getException());
    }

    @Test
    public void timerRepeatsUntilClosed() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        SimpleTimer timer = new SimpleTimer("timer");
        timer.schedule(new SimpleTask() {
            @Override
            protected Boolean internalCall() {
                runs.incrementAndGet();
                return true;
            }
        }, 1);
        // Polls every 50 ms for at most 100 rounds (about 5 seconds) and stops early once the task
        // has run twice.
        for (int i = 0; i < 100 && runs.get() < 2; i++) {
            Thread.sleep(50);
        }
        timer.close();
        assertTrue(runs.get() >= 2);
        assertTrue(timer.isTerminated());
    }
}
