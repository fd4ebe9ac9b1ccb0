/*
 * Orders SequenceInterface objects by ascending sequence, returning the difference of the two
 * values: 2 against 5 gives -3, so 2 sorts first.
 */
package com.syvetor.store.wooangoshtarkade.utils;

import java.util.Comparator;

public class SequenceComparator implements Comparator<SequenceInterface> {
    @Override
    public int compare(SequenceInterface lhs, SequenceInterface rhs) {
        return lhs.getSequence() - rhs.getSequence();
    }
}
