package org.elvovex.j2me.util;

import java.util.Vector;

/**
 * A fixed set of resources, such as download buffers, that threads take in turn.
 */
public class ResourcePool
{
    private final Vector free = new Vector();

    public ResourcePool(Object[] resources)
    {
        for (int i = 0; i < resources.length; i++)
            free.addElement(resources[i]);
    }

    /**
     * Waits until a resource is free and hands it out. An interrupt does not end the wait, so the
     * caller always gets a resource and its finally block always has one to release.
     */
    public synchronized Object claimResourceIgnoreInterrupt()
    {
        while (free.size() == 0)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ex)
            {
            }
        }

        Object resource = free.lastElement();
        free.removeElementAt(free.size() - 1);
        return resource;
    }

    public synchronized void releaseResource(Object resource)
    {
        free.addElement(resource);
        notify();
    }
}
