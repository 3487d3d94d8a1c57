/*
 * Checks that ArraySorter.quickSort orders a key range in place and moves a parallel payload array
 * with it.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ArraySorterTest {
    @Test
    public void sortsKeysUpToHiInclusiveAndMovesThePayloadAlong() {
        // findTarget sorts the first count entries of longer arrays and takes payload[0].
        int[] keys = {40, -7, 12, 3, 0, 0};
        int[] payload = {1, 2, 3, 4, 5, 6};
        // Indices 0 to 3 inclusive: keys 40,-7,12,3 become -7,3,12,40; indices 4 and 5 stay as
        // they were.
        ArraySorter.quickSort(keys, payload, 0, 3);
        assertArrayEquals(new int[] {-7, 3, 12, 40, 0, 0}, keys);
        assertArrayEquals(new int[] {2, 4, 3, 1, 5, 6}, payload);
    }
}
