package com.talridex.usbaudioplayershared;

public class MiscUtils {

    public static class TypeCast {
        /**
         * Unchecked cast to the type the assignment expects.
         */
        @SuppressWarnings("unchecked")
        public static <T> T cast(Object value) {
            return (T) value;
        }
    }
}
