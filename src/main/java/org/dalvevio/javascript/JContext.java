/*
 * Runs control scripts in one shared Rhino JavaScript engine that Get creates on first use. A
 * single scope holds the standard objects, the static Java callbacks and the named functions,
 * which are compiled once and kept in a map. CtrlView wraps those functions in JRunnable objects.
 * Each run sets CtrlView.xCurCtrlView around the call, so GetData, SendMessage, SetAttrib and
 * SetTickInterval act on the control whose script is running.
 */
package org.dalvevio.javascript;

import android.util.Log;

import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.dalvevio.json.JSONObject;
import org.dalvevio.powergrid.CtrlView;
import org.dalvevio.powergrid.LElement;
import org.dalvevio.powergrid.PowerGridApp;
import org.dalvevio.powergrid.ResourceMgr;

public class JContext {
    static private final String TAG = "JContext";

    static private JContext m_xInstance = null;

    public org.mozilla.javascript.Context m_xJS;
    public Scriptable m_xScope;
    /**
     * Filled by compileFunction and read by getCallableFunction; a name that was never compiled
     * gives no callable.
     */
    public HashMap<String, Function> m_axFunctions = new HashMap<String, Function>();

    /**
     * The argument array is kept by reference, so values written into it after construction are
     * seen by the next run.
     */
    public class JRunnable implements Runnable {
	private CtrlView m_xCtrlView;
	private JContext m_xContext;
	private Scriptable m_xThis;
	private Function m_xFunction;
	private Object[] m_axArguments;

	public JRunnable(CtrlView p_xCtrlView, JContext p_xContext, Scriptable p_xThis, Function p_xFunction,
		Object[] p_axArguments) {
	    m_xCtrlView = p_xCtrlView;
	    m_xContext = p_xContext;
	    m_xThis = p_xThis;
	    m_xFunction = p_xFunction;
	    m_axArguments = p_axArguments;
	}

	@Override
	public synchronized void run() {
	    CtrlView.xCurCtrlView = m_xCtrlView;
	    m_xContext.callFunction(m_xThis, m_xFunction, m_axArguments);
	    CtrlView.xCurCtrlView = null;
	}
    }

    public static JContext Get() {
	if (m_xInstance == null) {
	    m_xInstance = new JContext();
	}
	return m_xInstance;
    }

    private JContext() {
	m_xJS = org.mozilla.javascript.Context.enter();
	m_xJS.setLanguageVersion(org.mozilla.javascript.Context.VERSION_1_7);
	// Level -1 selects Rhino's interpreted mode, which runs scripts without generating JVM
	// bytecode.
	m_xJS.setOptimizationLevel(-1);
	m_xScope = m_xJS.initStandardObjects();

	// Each name becomes a global script function backed by the public static method with these
	// exact parameter types; print uses Rhino's variadic form (Context, Scriptable, Object[],
	// Function) so scripts can pass any number of arguments.
	registerFunc(JContext.class, "DoSettings", new Class[] { String.class, Object.class });
	registerFunc(JContext.class, "DoSystem", new Class[] { String.class, Object.class });
	registerFunc(JContext.class, "GetData", new Class[] {});
	registerFunc(JContext.class, "print", new Class[] { Context.class, Scriptable.class, Object[].class,
		Function.class });
	registerFunc(JContext.class, "SendMessage", new Class[] { String.class });
	registerFunc(JContext.class, "SetAttrib", new Class[] { int.class, String.class, String.class });
	registerFunc(JContext.class, "SetTickInterval", new Class[] { int.class });
    }

    public void parse(String p_sScript) {
	parse(p_sScript, "");
    }

    public void parse(String p_sScript, String p_sName) {
	m_xJS.evaluateString(m_xScope, p_sScript, p_sName, 0, null);
    }

    public Scriptable createObject() {
	return m_xJS.newObject(m_xScope);
    }

    public Object convertJSON(JSONObject p_xObject) {
	// The object is written as text and parsed by Rhino; the reviver returns args[1], the value it
	// was given, so every value stays as parsed.
	return org.mozilla.javascript.NativeJSON.parse(m_xJS, m_xScope, p_xObject.toString(), (cx, scope, thisObj, args) -> args[1]);
    }

    /**
     * Compiles only the first time a name is seen, so a later body under the same name is ignored.
     * Rhino takes the source first and the source name second, so p_sBody is compiled and p_sFunc
     * only names it.
     */
    public void compileFunction(String p_sName, String p_sFunc, String p_sBody) {
	Function xFunc = m_axFunctions.get(p_sName);
	if (xFunc == null) {
	    xFunc = m_xJS.compileFunction(m_xScope, p_sBody, p_sFunc, 0, null);
	    m_axFunctions.put(p_sName, xFunc);
	}
    }

    /**
     * Returns null for a null, empty or uncompiled name, which callers treat as no hook; the
     * view's m_xJThis becomes the script's this.
     */
    public JRunnable getCallableFunction(CtrlView p_xCtrlView, String p_sName, Object[] p_axArguments) {
	JRunnable xJRunnable = null;
	if (p_sName != null && p_sName.length() != 0) {
	    Function xFunc = m_axFunctions.get(p_sName);
	    if (xFunc != null) {
		xJRunnable = new JRunnable(p_xCtrlView, this, p_xCtrlView.m_xJThis, xFunc, p_axArguments);
	    }
	}

	return xJRunnable;
    }

    public JRunnable createCallable(CtrlView p_xCtrlView, Scriptable p_xThis, Function p_xFunction,
	    Object[] p_axArguments) {

	return new JRunnable(p_xCtrlView, this, p_xThis, p_xFunction, p_axArguments);
    }

    protected Object callFunction(Scriptable p_xThis, Function p_xFunction, Object[] p_axArguments) {
	return p_xFunction.call(m_xJS, m_xScope, p_xThis, p_axArguments);
    }

    /**
     * When no matching method exists, logs and returns false, and scripts get no function of that
     * name.
     */
    protected boolean registerFunc(Class<?> p_xClass, String p_sFuncName, Class<?>[] p_xParameterTypes) {
	boolean bSuccess = true;

	try {
	    m_xScope.put(p_sFuncName, m_xScope, new FunctionObject(p_sFuncName, p_xClass.getMethod(p_sFuncName,
		    p_xParameterTypes), m_xScope));
	} catch (NoSuchMethodException e) {
	    bSuccess = false;
	    Log.e(TAG, "NoSuchMethodException", e);
	}

	return bSuccess;
    }

    /**
     * With one argument from script, p_xValue is Undefined and the setting is read. With two
     * arguments, the value is stored and undefined is returned.
     */
    public static Object DoSettings(String p_sKey, Object p_xValue) {
	Object pxReturn;

	if (p_xValue instanceof Undefined) {
	    pxReturn = PowerGridApp.GetSettings().Get(p_sKey);
	} else {
	    PowerGridApp.GetSettings().Put(p_sKey, p_xValue);
	    pxReturn = Context.getUndefinedValue();
	}

	return pxReturn;
    }

    public static Object DoSystem(String p_sCommand, Object p_xParameter) {
	// With one argument only displayBrightness is read; with two, unknown commands are ignored,
	// and both cases return undefined.
	if (p_xParameter instanceof Undefined) {
	    if (p_sCommand.equals("displayBrightness")) {
		return PowerGridApp.GetSettings().GetDisplayBrightness();
	    }
	} else {
	    if (p_sCommand.equals("clearCache")) {
		ResourceMgr.Get().ResetCache();
	    } else if (p_sCommand.equals("disconnect")) {
		PowerGridApp.GetSettings().Put("autoConnect", false);
		PowerGridApp.Get().Disconnect();
	    } else if (p_sCommand.equals("resetSettings")) {
		PowerGridApp.GetSettings().SmallReset();
	    } else if (p_sCommand.equals("displayBrightness")) {
		float fVal;
		// Other types go through their text, e.g. a Double 0.5 gives "0.5" and then 0.5f.
		if (p_xParameter instanceof Float) {
		    fVal = (Float) p_xParameter;
		} else {
		    fVal = Float.parseFloat(p_xParameter.toString());
		}
		PowerGridApp.GetSettings().SetDisplayBrightness(fVal);
	    }
	}

	return Context.getUndefinedValue();
    }

    public static Object GetData() {
	// Returns the data last converted from "cd" by CtrlView.Update, or null if there was none.
	return CtrlView.xCurCtrlView.m_xJData;
    }

    public static Object print(Context p_xCx, Scriptable p_xThis, Object[] p_axArgs, Function p_xFunObj) {
	StringBuffer sb = new StringBuffer();

	for (Object xArg : p_axArgs) {
	    sb.append(xArg);
	}

	PowerGridApp.Get().Log(sb.toString());

	return Context.getUndefinedValue();
    }

    public static Object SendMessage(String p_sMsg) {
	PowerGridApp.Get().SendCM(CtrlView.xCurCtrlView.m_iID, p_sMsg);
	return Context.getUndefinedValue();
    }

    public static Object SetAttrib(int p_iId, String p_sKey, String p_sValue) {
	// Only the keys text and rotation are handled; other keys and ids with no element in the
	// current view do nothing.
	if (p_sKey.equals("text")) {
	    LElement xLElem = CtrlView.xCurCtrlView.m_axLElems.get(p_iId);
	    if (xLElem == null) {
		return Context.getUndefinedValue();
	    }
	    xLElem.SetText(p_sValue);
	} else if (p_sKey.equals("rotation")) {
	    LElement xLElem = CtrlView.xCurCtrlView.m_axLElems.get(p_iId);
	    if (xLElem == null) {
		return Context.getUndefinedValue();
	    }

	    float fAngle = Float.parseFloat(p_sValue);
	    xLElem.SetRotation(fAngle);
	}

	return Context.getUndefinedValue();
    }

    public static Object SetTickInterval(int p_iInterval) {
	// CtrlView.Tick compares elapsed milliseconds with this value before running the tick hook
	// again.
	CtrlView.xCurCtrlView.m_iTickInterval = p_iInterval;
	return Context.getUndefinedValue();
    }
}
