/*
 * Stand-in for the Java Plug-in's LiveConnect class netscape.javascript.JSObject, which the
 * browser supplied. One JSObject holds one object of the page's script, which the page host
 * (standin.PageHost) runs with Rhino. Every call is printed, so that a user sees what the page
 * was asked. Only the members that the applet calls are here.
 */
package netscape.javascript;

import java.applet.Applet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import standin.PageHost;

public class JSObject
{
	private Scriptable object;
	private Scriptable scope;

	public JSObject(Scriptable object, Scriptable scope)
	{
		this.object = object;
		this.scope = scope;
	}

	/**
	 * Answers with the window of the page that hosts the applet.
	 */
	public static JSObject getWindow(Applet applet)
	{
		return ((PageHost)applet.getAppletContext()).getWindow();
	}

	/**
	 * Calls the object's function of that name; a missing one throws the script's error.
	 */
	public Object call(String name, Object... args)
	{
		System.out.println("page: call " + name);
		Context cx = Context.enter();
		try
		{
			Object[] jsArgs = new Object[args.length];
			for(int i = 0; i < args.length; i++)
				jsArgs[i] = Context.javaToJS(args[i], scope);
			return toJava(ScriptableObject.callMethod(cx, object, name, jsArgs));
		}
		finally
		{
			Context.exit();
		}
	}

	public Object eval(String code)
	{
		System.out.println("page: eval " + code);
		Context cx = Context.enter();
		try
		{
			return toJava(cx.evaluateString(object, code, "eval", 1, null));
		}
		finally
		{
			Context.exit();
		}
	}

	public Object getMember(String name)
	{
		System.out.println("page: get " + name);
		return toJava(ScriptableObject.getProperty(object, name));
	}

	/**
	 * Script objects come back as JSObjects, strings as Strings,
	 * undefined and missing members as null.
	 */
	private Object toJava(Object value)
	{
		if(value == Scriptable.NOT_FOUND || Undefined.isUndefined(value))
			return null;
		if(value instanceof Scriptable)
			return new JSObject((Scriptable)value, scope);
		if(value instanceof CharSequence)
			return value.toString();
		return value;
	}
}
