/*
 * Stand-in for the maker's tuples.
 */
package com.obmevan.share.utils.data_structures;

public final class Tuple {

    private Tuple() {
    }

    public static final class TwoTuple<A, B> {

        private final A _first;
        private final B _second;

        private TwoTuple(A pFirst, B pSecond) {
            _first = pFirst;
            _second = pSecond;
        }

        public static <A, B> TwoTuple<A, B> make(A pFirst, B pSecond) {
            return new TwoTuple<>(pFirst, pSecond);
        }

        public A first() {
            return _first;
        }

        public B second() {
            return _second;
        }
    }
}
