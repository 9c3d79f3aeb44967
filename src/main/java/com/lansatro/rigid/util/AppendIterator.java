/*
 * Chains several iterators into one sequence, draining each in order. cur indexes the source being
 * read and only moves forward, skipping sources that are empty.
 */
package com.lansatro.rigid.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class AppendIterator<T> implements Iterator<T> {

    private final Iterator<? extends T>[] iters;
    private int cur;

    public AppendIterator(final Iterator<? extends T>...iters) {
        cur = 0;
        this.iters = iters;
    }

    @Override
    public boolean hasNext() {
        if (this.iters[cur].hasNext()) {
            return true;
        } else if (this.cur < this.iters.length - 1) {
            this.cur++;
            return this.hasNext();
        } else {
            return false;
        }
    }

    @Override
    public T next() {
        if (this.iters[cur].hasNext()) {
            return this.iters[cur].next();
        } else if (this.cur < this.iters.length - 1) {
            this.cur++;
            // Recursing here skips any run of empty sources until one yields or the last is
            // reached.
            return this.next();
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
