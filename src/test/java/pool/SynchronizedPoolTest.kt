/*
 * These tests check that SynchronizedPool gives back released objects last-in first-out, refuses
 * releases beyond its size, and stays consistent when four threads release and acquire
 * concurrently.
 */
package pool

import org.junit.Assert.*
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class SynchronizedPoolTest {
    @Test
    fun givesBackReleasedObjectsAndRefusesPastMaxSize() {
        val pool = SynchronizedPool(2)
        assertNull(pool.acquire())
        val a = Any()
        val b = Any()
        assertTrue(pool.release(a))
        assertTrue(pool.release(b))
        // Size 2 is full, so a third release returns false.
        assertFalse(pool.release(Any()))
        // The last object released is the first acquired.
        assertSame(b, pool.acquire())
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
    }

    /** Each thread releases then acquires, so with the lock no acquire comes back empty. */
    @Test
    fun threadsSharingThePoolEachGetAnObjectBack() {
        val pool = SynchronizedPool(4)
        val go = CountDownLatch(1)
        val misses = AtomicInteger()
        val threads = List(4) {
            thread {
                go.await()
                repeat(1_000_000) {
                    // An exception counts as a miss just as a null acquire does.
                    if (runCatching { pool.release(it); pool.acquire() }.getOrNull() == null) misses.incrementAndGet()
                }
            }
        }
        go.countDown()
        threads.forEach { it.join() }
        assertEquals(0, misses.get())
    }
}
