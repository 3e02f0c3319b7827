/*
 * Static helpers that put typed values into an Android ContentValues. The IfNotNull group skips
 * the put whenever the map, key or value is null. The other group accepts any object as the key
 * through its toString and puts null values too. putObject chooses the matching put from the
 * value's runtime class.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;

abstract class ContentValuesUtil
{
	/**
	 * A null value leaves the key out entirely, unlike putString, which stores the null.
	 */
	public static void putStringIfNotNull(ContentValues contentValues, String name, String value)
	{
		if (contentValues != null && name != null && value != null)
			contentValues.put(name, value);
	}
	
	public static void putLongIfNotNull(ContentValues contentValues, String name, Long value)
	{
		if (contentValues != null && name != null && value != null)
			contentValues.put(name, value);
	}
	
	public static void putIntegerIfNotNull(ContentValues contentValues, String name, Integer value)
	{
		if (contentValues != null && name != null && value != null)
			contentValues.put(name, value);
	}
	
	public static void putByteIfNotNull(ContentValues contentValues, String name, Byte value)
	{
		if (contentValues != null && name != null && value != null)
			contentValues.put(name, value);
	}
	
	public static void putBooleanIfNotNull(ContentValues contentValues, String name, Boolean value)
	{
		if (contentValues != null && name != null && value != null)
			contentValues.put(name, value);
	}
	
	public static void putBytesIfNotNull(ContentValues contentValues, String name, byte[] value)
	{
		if (contentValues != null && name != null && value != null)
			contentValues.put(name, value);
	}
	
	public static void putDoubleIfNotNull(ContentValues contentValues, String name, Double value)
	{
		if (contentValues != null && name != null && value != null)
			contentValues.put(name, value);
	}

	/**
	 * name may be any object, such as an enum column constant, and its toString becomes the key; a
	 * null name or map throws NullPointerException.
	 */
	public static void putString(ContentValues contentValues, Object name, String value)
	{
		contentValues.put(name.toString(), value);
	}
	
	public static void putLong(ContentValues contentValues, Object name, Long value)
	{
		contentValues.put(name.toString(), value);
	}
	
	public static void putInteger(ContentValues contentValues, Object name, Integer value)
	{
		contentValues.put(name.toString(), value);
	}
	
	public static void putShort(ContentValues contentValues, Object name, Short value)
	{
		contentValues.put(name.toString(), value);
	}
	
	public static void putByte(ContentValues contentValues, Object name, Byte value)
	{
		contentValues.put(name.toString(), value);
	}
	
	public static void putBoolean(ContentValues contentValues, Object name, Boolean value)
	{
		contentValues.put(name.toString(), value);
	}
	
	public static void putBytes(ContentValues contentValues, Object name, byte[] value)
	{
		contentValues.put(name.toString(), value);
	}
	
	public static void putFloat(ContentValues contentValues, Object name, Float value)
	{
		contentValues.put(name.toString(), value);
	}
	
	public static void putDouble(ContentValues contentValues, Object name, Double value)
	{
		contentValues.put(name.toString(), value);
	}
	
	public static void putCharacter(ContentValues contentValues, Object name, Character value)
	{
		if (value == null)
		{
			contentValues.putNull(name.toString());
		}
		else
		{
			// The char is narrowed to a byte, so only its low 8 bits are stored: 'A' (65) stays
			// 65, but char 300 becomes 44.
			contentValues.put(name.toString(), (byte) (char) value);
		}
	}
	
	/**
	 * Dispatch compares the exact runtime class, so a subclass of a listed type is not matched by
	 * its parent's branch and falls through to the enum check.
	 */
	public static void putObject(ContentValues contentValues, Object name, Object value)
	{
		if (value == null)
		{
			// A null value stores an explicit SQL NULL under the key rather than leaving the key
			// absent.
			contentValues.putNull(name.toString());
		}
		else
		{
			Class type = value.getClass();
			
			if (type == String.class)
			{
				String v = (String) value;
				
				putString(contentValues, name, v);
			}
			else if (type == Long.class || type == long.class)
			{
				Long v = (Long) value;
				
				putLong(contentValues, name, v);
			}
			else if (type == Integer.class || type == int.class)
			{
				Integer v = (Integer) value;
				
				putInteger(contentValues, name, v);
			}
			else if (type == Short.class || type == short.class)
			{
				Short v = (Short) value;
				
				putShort(contentValues, name, v);
			}
			else if (type == Byte.class || type == byte.class)
			{
				Byte v = (Byte) value;
				
				putByte(contentValues, name, v);
			}
			else if (type == Float.class || type == float.class)
			{
				Float v = (Float) value;
				
				putFloat(contentValues, name, v);
			}
			else if (type == Double.class || type == Double.class)
			{
				Double v = (Double) value;
				
				putDouble(contentValues, name, v);
			}
			else if (type == Boolean.class || type == boolean.class)
			{
				Boolean v = (Boolean) value;
				
				putBoolean(contentValues, name, v);
			}
			else if (type == byte[].class)
			{
				byte[] v = (byte[]) value;
				
				putBytes(contentValues, name, v);
			}
			else if (type == Byte[].class)
			{
				// Elements are unboxed one by one, so a null element throws NullPointerException
				// during auto-unboxing.
				Byte[] vi = (Byte[]) value;
				
				byte[] v = new byte[vi.length];
				
				for (int i = 0; i < vi.length; i++)
				{
					v[i] = vi[i];
				}
				
				putBytes(contentValues, name, v);
			}
			else if (type == Character.class || type == char.class)
			{
				Character v = (Character) value;
				
				putCharacter(contentValues, name, v);
			}
			else
			{
				if (type.isEnum())
				{
					// Enum constants are stored by their declared name, so a constant RED becomes
					// the string "RED".
					putString(contentValues, name, ((Enum) value).name());
				}
				else
				{
					// Unsupported types are only logged; nothing is put, so the key stays absent.
					Logger2.log(ContentValuesUtil.class, "putObject", String.format("Field Type %s cannot be coerced into a type to put into ContentValues", type));
				}
			}
		}
	}
}
