/*
 * Keeps the app's typed preferences in a SharedPreferences store and applies display brightness to
 * the tabs window. The static OPTIONS table gives each key its type and default. Put converts a
 * value to that type before writing, and Get reads it back with that default. The typed getters
 * unbox the result, so the key and the requested type must match its table entry. Reset and
 * SmallReset put defaults back through Put. Brightness skips the store: it writes to the current
 * TabsActivity window and caches the last value applied.
 */
package org.dalvevio.powergrid;

import android.content.SharedPreferences;
import android.view.WindowManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Settings
{
	// fields
	public static final String SERVER_ADDRESS = "serverAddr";
	public static final String DOWNSCALE_FACTOR = "downscaleFactor";
	public static final String AUTO_CONNECT = "autoConnect";
	public static final String PLAY_SOUND = "playSound";
	public static final String LAST_TAB = "lastTab";
	public static final String LAST_TAB_NAME = "storeLastTab";
	public static final String DISPLAY_BRIGHTNESS = "displayBrightness";

	public static final String PURCHASE_TABS_1 = "product.tabs.1";
	public static final String PURCHASE_TABS_2 = "product.tabs.2";
	public static final String PURCHASE_TABS_3 = "product.tabs.3";
	public static final String PURCHASE_TABS_4 = "product.tabs.4";
	public static final String PURCHASE_TABS_5 = "product.tabs.5";
	public static final String PURCHASE_TABS_6 = "product.tabs.6";
	public static final String PURCHASE_TABS_7 = "product.tabs.7";
	public static final String PURCHASE_TABS_8 = "product.tabs.8";
	public static final String PURCHASE_TABS_9 = "product.tabs.9";
	public static final String PURCHASE_TABS_10 = "product.tabs.10";


	/**
	 * Maps each known key to its type and default; keys absent here are ignored by Put and Reset,
	 * and Get returns null for them.
	 */
	private static final Map<String, Entry> OPTIONS;

	// members
	private SharedPreferences m_xPrefs;

	// methods
	public Settings(SharedPreferences p_xPrefs)
	{
		super();

		m_xPrefs = p_xPrefs;
	}

	public void Reset()
	{
		// Removes every stored value, including the purchase flags; commit writes synchronously,
		// so later reads see only defaults.
		m_xPrefs.edit().clear().commit();
	}
	public void SmallReset()
	{
		// Each reset writes the table default rather than removing the key, so PLAY_SOUND ends up
		// stored as true.
		Reset(AUTO_CONNECT);
		Reset(PLAY_SOUND);
		Reset(LAST_TAB);
		// Brightness is applied to the window, not stored. -1 (BRIGHTNESS_OVERRIDE_NONE) returns it
		// to the system brightness.
		SetDisplayBrightness(-1);
	}
	public void Reset(String p_sKey)
	{
		Entry xE = OPTIONS.get( p_sKey );
		if( xE != null )
			Put( p_sKey, xE.m_xDefault );
	}
	/**
	 * Converts the value to the key's registered type before storing. For example,
	 * Put(DOWNSCALE_FACTOR, "0.5") stores 0.5f, and Put(AUTO_CONNECT, "yes") stores false, because
	 * parseBoolean accepts only "true" ignoring case. A string that cannot be parsed as a float
	 * throws NumberFormatException before commit, so nothing is written.
	 */
	public void Put(String p_sKey, Object p_xValue)
	{
		Entry xE = OPTIONS.get( p_sKey );
		if( xE != null )
		{
			SharedPreferences.Editor e = m_xPrefs.edit();
			switch( xE.m_eType )
			{
				case TYPE_ANY:
				case TYPE_STRING:
					if( p_sKey != null || p_xValue != null )
						try { e.putString( p_sKey, p_xValue.toString() ); } catch( Exception e2 ) {}
					break;
				case TYPE_BOOLEAN:
					if ( p_xValue instanceof Boolean )
						e.putBoolean( p_sKey, (Boolean)p_xValue );
					else
						e.putBoolean( p_sKey, Boolean.parseBoolean(p_xValue.toString()) );
					break;
				case TYPE_INT:
					if ( p_xValue instanceof Integer )
						e.putInt( p_sKey, (Integer)p_xValue );
					else
						e.putInt( p_sKey, Integer.parseInt(p_xValue.toString()) );
					break;
				case TYPE_FLOAT:
					if ( p_xValue instanceof Float )
						e.putFloat( p_sKey, (Float)p_xValue );
					else
						e.putFloat( p_sKey, Float.parseFloat(p_xValue.toString()) );
					break;
			}
			e.commit();
		}
	}
	public Object Get(String p_sKey)
	{
		return Get( p_sKey, Type.TYPE_ANY );
	}
	/**
	 * Unboxes Get's result, so a key whose entry is not TYPE_BOOLEAN, such as
	 * GetB(SERVER_ADDRESS), gets null and throws NullPointerException; GetF and GetI follow the
	 * same rule.
	 */
	public boolean GetB(String p_sKey)
	{
		return (Boolean)Get( p_sKey, Type.TYPE_BOOLEAN );
	}
	public float GetF(String p_sKey)
	{
		return (Float)Get( p_sKey, Type.TYPE_FLOAT );
	}
	public int GetI(String p_sKey)
	{
		return (Integer)Get( p_sKey, Type.TYPE_INT );
	}
	public String GetS(String p_sKey)
	{
		return Get( p_sKey, Type.TYPE_STRING ).toString();
	}
	
	/**
	 * Returns null when the key is unknown or the requested type differs from the entry's type.
	 * TYPE_ANY matches any entry and then reads with that entry's own type, so
	 * Get(DOWNSCALE_FACTOR) returns a Float.
	 */
	private Object Get(String p_sKey, Type p_eType)
	{
		Entry xE = OPTIONS.get( p_sKey );
		if( xE != null && (p_eType == xE.m_eType || p_eType == Type.TYPE_ANY) )
			switch( xE.m_eType )
			{
				case TYPE_ANY:
					Object xRes = m_xPrefs.getAll().get( p_sKey );
					return( xRes != null? xRes : xE.m_xDefault );
				case TYPE_BOOLEAN: return m_xPrefs.getBoolean( p_sKey, (Boolean)xE.m_xDefault );
				case TYPE_INT: return m_xPrefs.getInt( p_sKey, (Integer)xE.m_xDefault );
				case TYPE_FLOAT: return m_xPrefs.getFloat( p_sKey, (Float)xE.m_xDefault );
				case TYPE_STRING: return m_xPrefs.getString( p_sKey, (String)xE.m_xDefault );
			}
		return null;
	}

	/**
	 * Last brightness applied to a window; it starts at -1, so a first SetDisplayBrightness(-1)
	 * changes nothing.
	 */
	private float m_fBrightnessValLast = -1;
	private final float m_fBrightnessValMin = 0.1f;
	
	/**
	 * Reads the live window value, which is -1 while the system brightness is in use; 0.5 is
	 * returned when no TabsActivity exists.
	 */
	public float GetDisplayBrightness()
	{
		TabsActivity xTA = PowerGridApp.Get().getTabsActivity();
		if( xTA != null )
		{
			return( xTA.getWindow().getAttributes().screenBrightness );
		}
		return( 0.5f );
	}
	public void SetDisplayBrightness(float p_fVal)
	{
		// Values below 0.1 are raised to 0.1, except the system-brightness marker -1. For example,
		// 0.05 becomes 0.1 and -0.5 also becomes 0.1.
		if( p_fVal < m_fBrightnessValMin && p_fVal != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE )
			p_fVal = m_fBrightnessValMin;
		// The cache is updated only when the value reaches a TabsActivity's window.
		if( p_fVal != m_fBrightnessValLast )
		{
			TabsActivity xTA = PowerGridApp.Get().getTabsActivity();
			if( xTA != null )
			{
				m_fBrightnessValLast = p_fVal;
				WindowManager.LayoutParams xA = xTA.getWindow().getAttributes();
				xA.screenBrightness = p_fVal;
				// The changed attributes take effect only once they are passed back to
				// setAttributes.
				xTA.getWindow().setAttributes( xA );
			}
		}
	}

	private enum Type
	{
		TYPE_ANY,
		TYPE_BOOLEAN,
		TYPE_INT,
		TYPE_FLOAT,
		TYPE_STRING
	}
	/**
	 * Default must be boxed as the type Get casts to (Boolean, Float or String), or Get throws
	 * ClassCastException.
	 */
	private static class Entry
	{
		Type m_eType;
		Object m_xDefault;
		Entry(Type p_eType, Object p_xDefault)
		{ m_eType=p_eType; m_xDefault=p_xDefault; }
	}

	static
	{
		Map<String, Entry> xOptions = new HashMap<String, Entry>();
		xOptions.put( SERVER_ADDRESS, new Entry(Type.TYPE_STRING, "") );
		xOptions.put( DOWNSCALE_FACTOR, new Entry(Type.TYPE_FLOAT, 1.0f) );
		xOptions.put( AUTO_CONNECT, new Entry(Type.TYPE_BOOLEAN, false) );
		xOptions.put( PLAY_SOUND, new Entry(Type.TYPE_BOOLEAN, true) );
		xOptions.put( LAST_TAB, new Entry(Type.TYPE_BOOLEAN, true) );
		xOptions.put( LAST_TAB_NAME, new Entry(Type.TYPE_STRING, "") );
		xOptions.put( DISPLAY_BRIGHTNESS, new Entry(Type.TYPE_FLOAT, -1.0f) );
		
		xOptions.put( PURCHASE_TABS_1, new Entry(Type.TYPE_BOOLEAN, false) );
		xOptions.put( PURCHASE_TABS_2, new Entry(Type.TYPE_BOOLEAN, false) );
		xOptions.put( PURCHASE_TABS_3, new Entry(Type.TYPE_BOOLEAN, false) );
		xOptions.put( PURCHASE_TABS_4, new Entry(Type.TYPE_BOOLEAN, false) );
		xOptions.put( PURCHASE_TABS_5, new Entry(Type.TYPE_BOOLEAN, false) );
		xOptions.put( PURCHASE_TABS_6, new Entry(Type.TYPE_BOOLEAN, false) );
		xOptions.put( PURCHASE_TABS_7, new Entry(Type.TYPE_BOOLEAN, false) );
		xOptions.put( PURCHASE_TABS_8, new Entry(Type.TYPE_BOOLEAN, false) );
		xOptions.put( PURCHASE_TABS_9, new Entry(Type.TYPE_BOOLEAN, false) );
		xOptions.put( PURCHASE_TABS_10, new Entry(Type.TYPE_BOOLEAN, false) );

		// Wrapping the table stops later code from adding or removing keys.
		OPTIONS = Collections.unmodifiableMap( xOptions );
	}
}
