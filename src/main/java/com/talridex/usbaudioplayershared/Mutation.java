package com.talridex.usbaudioplayershared;

/**
 * Pairs a value with the attribute name used as its key when serialized.
 */
public interface Mutation<T> {
    /**
     * The mutation
     *
     * @return the mutation
     */
    T getMutation();

    /**
     * The name of the attribute to serialize the mutation with.
     *
     * @return name of field
     */
    String getSerializedAttributeName();
}
