/*
 * Lets an object expose and change an integer sequence that SequenceComparator sorts by.
 */
package com.syvetor.store.wooangoshtarkade.utils;

public interface SequenceInterface {
    void setSequence(int sequence);
    int getSequence();
}
