/*
 * Array-backed list whose mutators synchronize on the list itself, so owners can also lock it
 * around compound steps. Elements live in data[0..size); slots at or beyond size are null after
 * remove or clear. When full, the backing array doubles: with the default capacity of 10, the
 * eleventh add copies into a 20-slot array.
 */
package unnamed;

/**
 * A growable list of objects, also used as a monitor by its owners.
 * <code>size</code> is the number of elements.
 */
public final class ClipList
{
    private Object[] data;

    public int size;

    public ClipList()
    {
        this(10);
    }

    public ClipList(int capacity)
    {
        // A capacity of at least 1 is required, because the growth step doubles size and 0 * 2
        // would never grow.
        data = new Object[capacity > 0 ? capacity : 1];
    }

    public final synchronized Object get(int index)
    {
        if (index < 0 || index >= size)
            throw new ArrayIndexOutOfBoundsException(index);
        return data[index];
    }

    public final Object elementAt(int index)
    {
        return get(index);
    }

    public final synchronized void set(Object o, int index)
    {
        get(index);
        data[index] = o;
    }

    public final synchronized void add(Object o)
    {
        insert(o, size);
    }

    public final synchronized void insert(Object o, int index)
    {
        if (index < 0 || index > size)
            throw new ArrayIndexOutOfBoundsException(index);
        if (size == data.length)
        {
            Object[] grown = new Object[size * 2];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        // Shifts the tail right by one. For example, inserting at 1 into size 3 moves elements 1
        // and 2 to slots 2 and 3.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = o;
        size++;
    }

    public final synchronized Object remove(int index)
    {
        Object o = get(index);
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        // Clearing the vacated last slot keeps the slots at or beyond size null.
        data[--size] = null;
        return o;
    }

    public final Object removeAt(int index)
    {
        return remove(index);
    }

    /**
     * Removes only the first element equal to o. A boxed Integer argument selects this overload,
     * not remove(int).
     */
    public final synchronized boolean remove(Object o)
    {
        int index = indexOf(o);
        if (index < 0)
            return false;
        remove(index);
        return true;
    }

    public final synchronized int indexOf(Object o)
    {
        for (int i = 0; i < size; i++)
            if (o == null ? data[i] == null : o.equals(data[i]))
                return i;
        return -1;
    }

    public final boolean contains(Object o)
    {
        return indexOf(o) >= 0;
    }

    public final boolean isEmpty()
    {
        return size == 0;
    }

    public final synchronized void clear()
    {
        for (int i = 0; i < size; i++)
            data[i] = null;
        size = 0;
    }

    public final synchronized Object[] toArray()
    {
        // A snapshot under the lock lets callers iterate without holding it while others modify
        // the list.
        Object[] copy = new Object[size];
        System.arraycopy(data, 0, copy, 0, size);
        return copy;
    }
}
