/*
 * A singly linked FIFO of vectors that keeps at most max entries. Each add appends at the tail
 * and, once the count goes over max, drops the head. Iteration runs from the head, oldest first,
 * over the live links.
 */
package com.github.lanvario.job.viro;

import com.viro.core.Vector;

import java.util.Iterator;

public class FeaturePointLinkedList {

    private final int max;
    private int count = 0;
    private PointElement first;
    private PointElement last;

    private static class PointElement {
        PointElement next;
        final Vector point;

        private PointElement(Vector point) {
            this.point = point;
        }
    }

    private static class PointElementIterator implements Iterator<Vector> {
        private PointElement current;

        public PointElementIterator(PointElement current) {
            this.current = current;
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public Vector next() {
            // Returns null past the end instead of throwing NoSuchElementException.
            if (current == null) {
                return null;
            }
            Vector point = current.point;
            current = current.next;
            return point;
        }
    }

    public FeaturePointLinkedList(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    public Vector getFirst() {
        return first == null ? null : first.point;
    }

    public Vector getLast() {
        return last == null ? null : last.point;
    }

    public int getCount() {
        return count;
    }

    public Iterator<Vector> iterator() {
        return new PointElementIterator(first);
    }

    /**
     * Synchronized only against other adds. With max 3 and three points stored, a fourth add makes
     * count 4, so the head moves to the second point and count drops back to 3.
     */
    public synchronized void addFeaturePoint(Vector point) {
        PointElement pe = new PointElement(point);
        if (last == null) {
            last = pe;
            first = pe;
            count = 1;
        }
        else {
            last.next = pe;
            last = pe;
            ++count;
        }

        if (count > max) {
            first = first.next;
            --count;
        }
    }
}
