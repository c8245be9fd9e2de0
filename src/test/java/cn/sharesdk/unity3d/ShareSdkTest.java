/*
 * Checks two helpers: the table that maps platform ids to names, and the single worker in
 * ShareSDKThreadPool. The pool test queues four SafeRunnable steps, one of them delayed, that
 * write to a shared log. The log then proves three things: the run order, the worker's thread
 * name, and that an exception reaches error() without stopping the tasks queued after it.
 */
package cn.sharesdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareSdkTest {
    @Test
    public void platformIdsMapToTheirNamesAndUnknownOnesToEmpty() {
        assertEquals("SinaWeibo", PlatformHelper.getPlatformNameFromId(1));
        assertEquals("Wechat", PlatformHelper.getPlatformNameFromId(22));
        assertEquals("YiXinFav", PlatformHelper.getPlatformNameFromId(40));
        assertEquals("HonorAccount", PlatformHelper.getPlatformNameFromId(72));
        // Gaps inside the id range and ids outside it, including zero and negatives, give the
        // empty string, not null.
        assertEquals("", PlatformHelper.getPlatformNameFromId(3));
        assertEquals("", PlatformHelper.getPlatformNameFromId(0));
        assertEquals("", PlatformHelper.getPlatformNameFromId(-1));
    }

    /**
     * Logs its name with the current thread's name and counts down the shared latch before it may
     * throw, so a failing step still opens the latch.
     */
    private static final class Step extends ShareSDKThreadPool.SafeRunnable {
        final String name;
        final List<String> log;
        final CountDownLatch done;

        Step(String name, List<String> log, CountDownLatch done) {
            this.name = name;
            this.log = log;
            this.done = done;
        }

        @Override
        public void safeRun() {
            log.add(name + "@" + Thread.currentThread().getName());
            done.countDown();
            if (name.equals("fails")) {
                throw new IllegalStateException("boom");
            }
        }

        @Override
        public String threadName() {
            // Only the first step asks for a name, yet the expected log shows the later steps,
            // which return "", still running on share-worker.
            return name.equals("first") ? "share-worker" : "";
        }

        @Override
        public void error(Throwable throwable) {
            log.add("error:" + throwable.getMessage());
        }
    }

    @Test
    public void tasksRunInOrderOnOneWorkerAndAFailureDoesNotStopLaterOnes() throws Exception {
        // Synchronized because the worker thread appends while the test thread later reads.
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(4);
        // Queued first but delayed 300 ms, so it is expected last, after the three immediate
        // steps.
        ShareSDKThreadPool.singleExecute(new Step("later", log, done), 300);
        ShareSDKThreadPool.singleExecute(new Step("first", log, done));
        ShareSDKThreadPool.singleExecute(new Step("fails", log, done));
        ShareSDKThreadPool.singleExecute(new Step("third", log, done));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // A short pause lets any entry written after the last countDown reach the log before the
        // exact list is compared.
        Thread.sleep(50);
        assertEquals(List.of("first@share-worker", "fails@share-worker", "error:boom", "third@share-worker", "later@share-worker"), log);
    }
}
