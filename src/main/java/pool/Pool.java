package pool;

/**
 * Keeps up to maxSize released objects for reuse; acquire hands back the last one released.
 */
public class Pool {
    private final Object[] items;
    private int size;

    public Pool(int maxSize) {
        items = new Object[maxSize];
    }

    /**
     * Null when no object is kept.
     */
    public Object acquire() {
        if (size == 0) {
            return null;
        }
        Object instance = items[--size];
        items[size] = null;
        return instance;
    }

    /**
     * False, and the object is not kept, when the pool is full.
     */
    public boolean release(Object instance) {
        if (size == items.length) {
            return false;
        }
        items[size++] = instance;
        return true;
    }
}
