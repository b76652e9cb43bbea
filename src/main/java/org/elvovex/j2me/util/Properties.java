package org.elvovex.j2me.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * String keys and values, kept as one record: each pair is two UTF strings.
 */
public class Properties extends Hashtable
{
    public void load(byte[] data) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        while (in.available() > 0)
        {
            String key = in.readUTF();
            put(key, in.readUTF());
        }
    }

    public byte[] save() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        for (Enumeration e = keys(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) super.get(key));
        }

        out.close();
        return bytes.toByteArray();
    }

    /**
     * Looks the key up through get, so that a subclass can supply values of its own.
     */
    public String getString(String key, String defaultValue)
    {
        Object value = get(key);
        return (value == null) ? defaultValue : (String) value;
    }

    /**
     * The default is also taken when the value is not a number, such as an empty field.
     */
    public int getInt(String key, int defaultValue)
    {
        String value = getString(key, null);

        if (value == null)
            return defaultValue;

        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException ex)
        {
            return defaultValue;
        }
    }
}
