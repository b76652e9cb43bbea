package org.elvovex.j2me.util;

/**
 * Orders two objects for Sort: negative when o1 goes first, positive when o2 does, 0 when either
 * may.
 */
public interface Comparator
{
    int compare(Object o1, Object o2);
}
