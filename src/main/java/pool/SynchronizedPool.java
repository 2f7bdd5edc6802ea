/*
 * Sends every acquire and release inherited from Pool through one private lock, so threads sharing
 * this pool use those two calls one at a time.
 */
package pool;

public class SynchronizedPool extends Pool {

    private final Object lock = new Object();

    public SynchronizedPool(int maxSize) {
        super(maxSize);
    }

    @Override
    public boolean release(Object instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }

    @Override
    public Object acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }

}
