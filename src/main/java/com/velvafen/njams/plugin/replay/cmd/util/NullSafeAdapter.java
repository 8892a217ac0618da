package com.velvafen.njams.plugin.replay.cmd.util;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link XmlAdapter} which catches nulls and empty strings and returns null for them instead of calling the provided unmarshalling/marshalling functions
 *
 * @param <T> The type for this adapter
 */
public class NullSafeAdapter<T> extends XmlAdapter<String, T> {

    private final Function<String, T> unmarshaller;
    private final Function<T, String> marshaller;

    /**
     * Creates a new {@link NullSafeAdapter} with the provided converters
     *
     * @param unmarshaller The function that access a passed non-null and non-empty string and converts it into an instance of T
     * @param marshaller   The function that converts a passed non-null instance of T into a string
     */
    public NullSafeAdapter(Function<String, T> unmarshaller, Function<T, String> marshaller) {
        // Null and "" become null before the unmarshaller runs. Whitespace-only strings are not
        // empty, so they still reach it.
        this.unmarshaller = checked(StringUtils::isEmpty, unmarshaller);
        this.marshaller = checked(Objects::isNull, marshaller);
    }

    /**
     * Creates a new {@link NullSafeAdapter} with the provided unmarshaller and the standard marshaller (using toString)
     *
     * @param unmarshaller The function that access a passed non-null and non-empty string and converts it into an instance of T
     */
    public NullSafeAdapter(Function<String, T> unmarshaller) {
        this.unmarshaller = checked(StringUtils::isEmpty, unmarshaller);
        // toString output must be text the unmarshaller accepts, or values will not survive a
        // round trip.
        this.marshaller = checked(Objects::isNull, Object::toString);
    }

    @Override
    public T unmarshal(String s) throws Exception {
        return unmarshaller.apply(s);
    }

    @Override
    public String marshal(T v) throws Exception {
        return marshaller.apply(v);
    }

    /**
     * Wraps f so that any input matching p returns null without calling f. Exceptions thrown by f
     * pass through unchanged.
     */
    private <A, B> Function<A, B> checked(Predicate<A> p, Function<A, B> f) {
        return a -> {
            if (p.test(a)) return null;
            return f.apply(a);
        };
    }
}
