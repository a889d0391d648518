/*
 * A PriorityQueue paired with a single-permit semaphore that callers use as a lock: acquire before
 * touching the queue, release afterwards. The queue's own methods never touch the semaphore, so
 * this holds only if callers follow it.
 */
package com.quabevan.codybones;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.Semaphore;

public class PriorityQueueSem<E> extends PriorityQueue<E> {

    Semaphore sem;

    public PriorityQueueSem() {
        super();
        initializeSemaphore();
    }

    public PriorityQueueSem(int initialCapacity, Comparator<? super E> comparator) {
        super(initialCapacity, comparator);
        initializeSemaphore();
    }

    public void initializeSemaphore() {
        // One permit makes it a mutual-exclusion lock; the false flag makes it non-fair.
        sem = new Semaphore(1, false);  // true would be a fair policy
    }

    public void acquire() {
        try {
            sem.acquire();
        } catch(Exception e) {
            EntryManager.logError("Error in aquire of PriorityQueueSem semaphore: " + e.toString());
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void release() {
        sem.release();
    }






}
