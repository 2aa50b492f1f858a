package com.galnovio.gfan.common.util;

/**
 * A simple pair implement.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    /**
     * Constructor for a Pair.
     *
     * @param first the first object in the Pair
     * @param second the second object in the pair
     */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Factory method for creating a Typed Pair immutable instance.
     *
     * @param a the first object in the Pair
     * @param b the second object in the pair
     * @return a new pair containing the passed in values
     */
    public static <A, B> Pair <A, B> create(A a, B b) {
        return new Pair<A, B>(a, b);
    }

    /**
     *  Checks the two objects for equality by delegating to their respective
     * {@link Object#equals(Object)} methods.
     *
     * @param o the {@link Pair} to which this one is to be checked for equality
     * @return true if the underlying objects of the Pair are both considered
     *  equal
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
        	return true;
        }
            
        if (!(o instanceof Pair)) {
        	return false;
        }
            
        Pair<F, S> p;
        try {
            p = (Pair<F, S>) o;
        } catch (ClassCastException e) {
            return false;
        }
        return equal(first, p.first) && equal(second, p.second);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (first == null ? 0 : first.hashCode());
        result = 31 * result + (second == null ? 0 : second.hashCode());
        return result;
    }
}
