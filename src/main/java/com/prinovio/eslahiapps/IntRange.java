/*
 * Iterable over count consecutive integers beginning at start; each call to iterator starts again
 * from start. Example: new IntRange(3, 4) yields 3, 4, 5, 6, and a count of 0 yields nothing.
 * Removing is not supported.
 */
package com.prinovio.eslahiapps;

import java.util.Iterator;

public class IntRange implements Iterable<Integer> {
    private final int start;
    private final int count;

    public IntRange(int start, int count) {
        this.start = start;
        this.count = count;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {

            private int current = start;
            private int remaining = count;

            @Override
            public boolean hasNext() {
                return remaining != 0;
            }

            @Override
            public Integer next() {
                remaining--;
                return current++;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
