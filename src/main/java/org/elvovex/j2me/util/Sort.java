package org.elvovex.j2me.util;

public class Sort
{
    /**
     * Sorts a[from..to) in place. An insertion sort: the pin list is sorted again after every
     * move, when it is already nearly in order, and that costs this sort little more than one
     * pass. It is stable, so equal elements keep their order.
     */
    public static void sort(Object[] a, int from, int to, Comparator c)
    {
        for (int i = from + 1; i < to; i++)
        {
            Object o = a[i];
            int j = i;

            while (j > from && c.compare(a[j - 1], o) > 0)
            {
                a[j] = a[j - 1];
                j--;
            }

            a[j] = o;
        }
    }
}
