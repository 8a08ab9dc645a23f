package unnamed;

import com.google.crypto.tink.shaded.protobuf.Internal;

import java.util.Arrays;
import java.util.RandomAccess;

/**
 * Array-backed protobuf list. Only the first count slots are in use; the array may be longer.
 * Every mutator checks mutability first and bumps modCount.
 */
public final class ProtoArrayList<E> extends BaseProtobufList<E> implements RandomAccess {
    /**
     * The shared empty instance is frozen once, at class load.
     */
    public static final ProtoArrayList<Object> EMPTY_LIST = new ProtoArrayList<>(new Object[0], 0);
    public E[] elements;
    public int count;

    static {
        EMPTY_LIST.makeImmutable();
    }

    /**
     * The given array is used directly, not copied; count must not exceed its length.
     */
    public ProtoArrayList(E[] protoArrayList, int count) {
        this.count = count;
        elements = protoArrayList;
    }

    public final String outOfBoundsMessage(int i) {
        int i2 = count;
        // 35 is only a starting capacity; the builder grows as needed.
        StringBuilder sb = new StringBuilder(35);
        sb.append("Index:");
        sb.append(i);
        sb.append(", Size:");
        sb.append(i2);
        return sb.toString();
    }

    public final void ensureIndexInRange(int i) {
        if (i < 0 || i >= count) {
            throw new IndexOutOfBoundsException(outOfBoundsMessage(i));
        }
    }

    @Override
    public boolean add(E element) {
        ensureIsMutable();
        if (count == elements.length) {
            // Grows to about 1.5x plus one, e.g. 10 becomes 16. The +1 lets a zero-length array
            // grow to 1.
            elements = Arrays.copyOf(elements, count * 3 / 2 + 1);
        }
        elements[count++] = element;
        modCount++;
        return true;
    }

    @Override
    public E get(int index) {
        ensureIndexInRange(index);
        return elements[index];
    }

    @Override
    public Internal.ProtobufList mutableCopyWithCapacity(int capacity) {
        // A capacity below count would drop elements, so it is rejected.
        if (capacity < count) {
            throw new IllegalArgumentException();
        }
        Object[] copy = Arrays.copyOf(elements, capacity);
        return new ProtoArrayList<>(copy, count);
    }

    @Override
    public E remove(int index) {
        ensureIsMutable();
        ensureIndexInRange(index);
        E removed = elements[index];
        // Removing the last element needs no shift.
        if (index < count - 1) {
            System.arraycopy(elements, index + 1, elements, index, count - index - 1);
        }
        count--;
        modCount++;
        return removed;
    }

    @Override
    public E set(int index, E element) {
        ensureIsMutable();
        ensureIndexInRange(index);
        E previous = elements[index];
        elements[index] = element;
        modCount++;
        return previous;
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public void add(int index, E element) {
        ensureIsMutable();
        // An index equal to count appends at the end.
        if (index >= 0 && index <= count) {
            // If there is spare room, the tail shifts right by one in place.
            if (count < elements.length) {
                System.arraycopy(elements, index, elements, index + 1, count - index);
            } else {
                // grow the backing array and leave a gap at the insertion index
                Object[] grown = new Object[InlineUtils.scaleCapacity(count, 3, 2, 1)];
                System.arraycopy(elements, 0, grown, 0, index);
                System.arraycopy(elements, index, grown, index + 1, count - index);
                elements = (E[]) grown;
            }
            elements[index] = element;
            count++;
            modCount++;
            return;
        }
        throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
    }
}
