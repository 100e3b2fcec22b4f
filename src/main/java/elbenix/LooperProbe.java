/*
 * Checks at runtime whether ConfigHolder can be loaded and whether android.os.Looper exists with a
 * non-null main looper, and builds a LooperHelper through ConfigHolder's no-argument constructor.
 * The listed failures come back as false or null rather than exceptions.
 */
package elbenix;

import java.lang.reflect.InvocationTargetException;

/*
 * platform　内部に配置する。
 */

public class LooperProbe {

	public static boolean isHolderLoadable() {
		try {
			// Unreachable throw so that ClassNotFoundException may be caught here.
			if (false) {
				throw (ClassNotFoundException) null;
			}
			// Reading the field forces ConfigHolder to be loaded.
			int initMarker = ConfigHolder.initMarker;
			return true;
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			// NoClassDefFoundError is what occurs when ConfigHolder's class file is absent at run
			// time.
			return false;
		}
	}
	
	public static boolean hasMainLooper() {
		try {
			Class<?> looperCls=Class.forName("android.os.Looper");
			// A null parameter-type array selects the no-argument overload.
			java.lang.reflect.Method m=looperCls.getDeclaredMethod("getMainLooper",(Class<?>[])null);
			Object mainLooper=m.invoke(null,(Object[])null);
			return mainLooper!=null;
		}
		catch(ClassNotFoundException e) {
			return false;
		}
		catch(NoSuchMethodException e) {
			return false;
		}
		catch(IllegalAccessException e) {
			return false;
		}
		catch(InvocationTargetException e) {
			return false;
		}
	}
	
	public static LooperHelper newHelper() {
		try {
			// Reading the field loads ConfigHolder before the reflective call.
			int initMarker = ConfigHolder.initMarker;
			// A failed cast or constructor error is caught below and yields null.
			return (LooperHelper) ConfigHolder.class.getConstructor((Class<?>[]) null).newInstance((Object[]) null);
		} catch (Throwable e) {
			return null;
		}
	}
}
