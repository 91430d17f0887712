package j$.util.stream;

import java.util.stream.Collector;

/**
 * Wrapper around a {@code java.util.stream.Collector} value.
 */
public final class Collector$VivifiedWrapper {
    /** The wrapped value. */
    public final Collector wrappedValue;

    /** Create a wrapper for the given value. */
    private Collector$VivifiedWrapper(Collector wrappedValue) {
        this.wrappedValue = wrappedValue;
    }

    /**
    * Conversion routine to convert a {@code Collector} value or {@code null} to a
    * {@code Collector$VivifiedWrapper} or {@code null}.
    */
    public static Collector$VivifiedWrapper convert(Collector wrappedValue) {
        // Null maps to null rather than to a wrapper around null, so wrappedValue is never null on
        // any instance.
        if (wrappedValue == null) {
            return null;
        } else {
            return new Collector$VivifiedWrapper(wrappedValue);
        }
    }

    /**
    * Return whether the wrapped value equals the given object, unwrapping it first if it is a
    * {@code Collector$VivifiedWrapper}.
    *
    * @param o
    *            the object to which this {@code Collector$VivifiedWrapper} instance is to be
    *            compared
    * @return {@code true} if the specified object, or the value it wraps, equals the wrapped
    *         value of this object
    */
    @Override
    public final boolean equals(Object o) {
        if (o instanceof Collector$VivifiedWrapper) {
            o = ((Collector$VivifiedWrapper) o).wrappedValue;
        }

        // Delegating to the wrapped value makes a wrapper compare equal to its bare Collector, but
        // the reverse holds only if that Collector's own equals accepts a wrapper, so equality
        // here may not be symmetric.
        return wrappedValue.equals(o);
    }

    /**
    * Return a hash code value for this {@code Collector$VivifiedWrapper} instance.
    *
    * @return a hash code value for this {@code Collector$VivifiedWrapper} instance
    */
    @Override
    public final int hashCode() {
        // Hashing the wrapped value keeps hash codes consistent with equals, so a wrapper and its
        // bare Collector fall in the same hash bucket.
        return wrappedValue.hashCode();
    }
}
