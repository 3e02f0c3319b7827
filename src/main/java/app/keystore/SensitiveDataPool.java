/*
 * Allocates arrays and records each one in one of two lists chosen by a type code, so a whole list
 * can later be wiped in place. Code 2 selects ownItems and code 1 selects sharedItems. The
 * newXArray methods allocate and register, clearList overwrites each array in one list, and
 * locateList reports which list holds a given array. Wiping does not unregister anything, so the
 * same arrays can be cleared again.
 */
package app.keystore;

import java.util.ArrayList;

public class SensitiveDataPool
{
  public ArrayList<Object> ownItems;
  public ArrayList<Object> sharedItems;

  public SensitiveDataPool()
  {
    this.ownItems = new ArrayList();
    this.sharedItems = new ArrayList();
  }

  private void register(Object item, byte listType)
  {
    ArrayList list;
    switch (listType)
    {
    // Any code other than 1 or 2 reports error 1 and registers nothing. If reportError returns,
    // the caller still gets the new array, but no clearList call will reach it.
    default:
      ErrorHelper.reportError((short) 1);
      return;
    case 2:
      list = this.ownItems;
      break;
    case 1:
      list = this.sharedItems;
    }
    list.add(item);
  }

  private boolean clearItems(ArrayList items)
  {
    for (int i = 0; i < items.size(); i++)
    {
      // Matches on the exact runtime class, so arrays of other element types such as String[] are
      // skipped. Each array that matches is overwritten with 0, false or null.
      if (items.get(i).getClass() == short[].class)
      {
        short[] shorts = (short[])items.get(i);
        for (int j = 0; j < shorts.length; j++)
          shorts[j] = 0;
      }
      else if (items.get(i).getClass() == byte[].class)
      {
        byte[] bytes = (byte[])items.get(i);
        for (int k = 0; k < bytes.length; k++)
          bytes[k] = 0;
      }
      else if (items.get(i).getClass() == boolean[].class)
      {
        boolean[] flags = (boolean[])items.get(i);
        for (int m = 0; m < flags.length; m++)
          flags[m] = false;
      }
      else if (items.get(i).getClass() == Object[].class)
      {
        Object[] objects = (Object[])items.get(i);
        for (int n = 0; n < objects.length; n++)
          objects[n] = null;
      }
    }
    return true;
  }

  public Object[] newObjectArray(short size, byte listType)
  {
    Object[] objects = new Object[size];
    register(objects, listType);
    return objects;
  }

  public boolean[] newBooleanArray(short size, byte listType)
  {
    boolean[] flags = new boolean[size];
    register(flags, listType);
    return flags;
  }

  public short[] newShortArray(short size, byte listType)
  {
    short[] shorts = new short[size];
    register(shorts, listType);
    return shorts;
  }

  public void clearList(byte listType)
  {
    ArrayList list;
    switch (listType)
    {
    default:
      ErrorHelper.reportError((short) 1);
      return;
    case 2:
      list = this.ownItems;
      break;
    case 1:
      list = this.sharedItems;
    }
    clearItems(list);
  }

  public byte locateList(Object item)
  {
    // contains relies on array equals, which is identity, so only the registered array object
    // itself is found; 0 means it is in neither list.
    if (this.ownItems.contains(item))
      return 2;
    if (this.sharedItems.contains(item))
      return 1;
    return 0;
  }

  public byte[] newByteArray(short size, byte listType)
  {
    byte[] bytes = new byte[size];
    register(bytes, listType);
    return bytes;
  }
}
