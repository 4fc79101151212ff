/*
 * A generic single-method interface that returns true or false for one value of type E.
 */
package com.talridex.usbaudioplayershared;

public interface Predicate<E> {
    boolean accept(E s);
}
