package org.elvovex.j2me.util;

import java.util.Vector;

/**
 * Runs queued jobs on a fixed number of worker threads, in the order they were queued.
 */
public class AsyncProcessor
{
    private final Vector jobs = new Vector();

    public AsyncProcessor(int threads)
    {
        for (int i = 0; i < threads; i++)
        {
            new Thread()
            {
                public void run()
                {
                    while (true)
                    {
                        Runnable job = nextJob();

                        // A failing job is reported and the thread goes on, so one bad job does
                        // not leave later ones waiting for ever.
                        try
                        {
                            job.run();
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    public synchronized void enqueueJob(Runnable job)
    {
        jobs.addElement(job);
        notify();
    }

    private synchronized Runnable nextJob()
    {
        while (jobs.size() == 0)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ex)
            {
            }
        }

        Runnable job = (Runnable) jobs.elementAt(0);
        jobs.removeElementAt(0);
        return job;
    }
}
