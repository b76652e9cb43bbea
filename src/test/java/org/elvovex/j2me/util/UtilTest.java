/*
 * Unit checks of the util classes with no emulator. They cover job order in AsyncProcessor after a
 * throwing job, a blocked claim in ResourcePool, and Util's byte, hex and URL encoding. They also
 * cover Properties save, load and defaults, and Sort over part of an array.
 */
package org.elvovex.j2me.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtilTest
{
    @Test
    public void aFailingJobLeavesItsThreadToRunTheNextInOrder() throws Exception
    {
        // One thread, so the jobs run one after another, and reaching "last" shows the thread
        // outlived the exception.
        AsyncProcessor processor = new AsyncProcessor(1);
        Vector<String> ran = new Vector<>();
        CountDownLatch done = new CountDownLatch(1);
        processor.enqueueJob(() -> ran.add("first"));
        processor.enqueueJob(() -> { throw new RuntimeException("job fails"); });
        processor.enqueueJob(() -> { ran.add("last"); done.countDown(); });
        // Waits at most five seconds; if the last job never ran, the list check below fails
        // instead of hanging.
        done.await(5, TimeUnit.SECONDS);
        assertEquals(java.util.Arrays.asList("first", "last"), ran);
    }

    @Test
    public void aClaimWaitsForARelease() throws Exception
    {
        ResourcePool pool = new ResourcePool(new Object[] {"buffer"});
        Object held = pool.claimResourceIgnoreInterrupt();
        Thread waiter = new Thread(pool::claimResourceIgnoreInterrupt);
        waiter.start();
        // Still alive after 300 ms means the second claim is blocked on the pool's only resource.
        waiter.join(300);
        assertEquals(true, waiter.isAlive());
        pool.releaseResource(held);
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void bytesAndUrlEncoding()
    {
        byte[] buf = new byte[6];
        Util.intToBytes(-2505728, buf, 2);
        assertEquals(-2505728, Util.bytesToInt(buf, 2));
        // The hex shows the most significant byte first, with the int at offsets 2 to 5.
        assertEquals("FFD9C400", Util.bytesToHex(buf, 2, 4));
        // é becomes its two UTF-8 bytes, a space becomes %20, and +, & and = are escaped.
        assertEquals("caf%C3%A9%20au%2Blait%26x%3D1", Util.urlEncode("café au+lait&x=1"));
    }

    @Test
    public void propertiesRoundTripAndFallBackToDefaults() throws Exception
    {
        Properties saved = new Properties();
        saved.put("moveSpeed1", "12");
        saved.put("memCacheSize", "");
        Properties loaded = new Properties();
        loaded.load(saved.save());
        assertEquals(saved, loaded);
        assertEquals(12, loaded.getInt("moveSpeed1", 5));
        // The empty value saved above falls back to the default.
        assertEquals(100, loaded.getInt("memCacheSize", 100));
        assertEquals(800, loaded.getInt("missing", 800));
        assertEquals("x", loaded.getString("missing", "x"));
    }

    @Test
    public void sortOrdersOnlyTheRangeAndKeepsEqualsInOrder()
    {
        String[] a = {"z", "bb", "a", "cc", "b", "y"};
        // The end index 5 is exclusive: only positions 1 to 4 are sorted by length. "a" stays
        // before "b" and "bb" before "cc", and "z" and "y" stay where they are.
        Sort.sort(a, 1, 5, (o1, o2) -> ((String) o1).length() - ((String) o2).length());
        assertArrayEquals(new String[] {"z", "a", "b", "bb", "cc", "y"}, a);
    }
}
