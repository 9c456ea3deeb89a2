package wendu.dsbridge;

// Stand-in for DSBridge's DWebView (the JavaScript bridge library is not served by Maven Central):
// a WebView whose pages call the @JavascriptInterface methods of the Java objects registered with
// addJavascriptObject. A page's dsBridge.call(name, arg) reaches call(name, argJson, handler): the
// method of that name, taking (Object) or (Object, CompletionHandler), on the object registered
// for the name's namespace ("namespace.method"; none for the default object), with the argument
// decoded from JSON as DSBridge does (JSONObject, JSONArray, String, Number, Boolean). Scripts don't
// run in this host, so whoever plays a page's part calls call() itself.

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DWebView extends WebView {

    private final Map<String, Object> javascriptObjects = new HashMap<>();

    public DWebView(Context context) {
        super(context);
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addJavascriptObject(Object object, String namespace) {
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    public void removeJavascriptObject(String namespace) {
        javascriptObjects.remove(namespace == null ? "" : namespace);
    }

    /**
     * The page's call of a Java method: its result for a method that returns one, else null (the
     * method answers through the handler).
     */
    public Object call(String name, String argJson, CompletionHandler handler) throws JSONException {
        int dot = name.lastIndexOf('.');
        Object target = javascriptObjects.get(dot < 0 ? "" : name.substring(0, dot));
        String methodName = name.substring(dot + 1);
        Object arg = argJson == null ? null : new JSONObject("{\"data\":" + argJson + "}").opt("data");
        for (Method method : target == null ? new Method[0] : target.getClass().getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(JavascriptInterface.class)
                    || parameters.length < 1 || parameters.length > 2 || parameters[0] != Object.class
                    || parameters.length == 2 && parameters[1] != CompletionHandler.class) {
                continue;
            }
            try {
                method.setAccessible(true);
                return parameters.length == 2 ? method.invoke(target, arg, handler) : method.invoke(target, arg);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                // An exception from the method reaches the caller here, while DSBridge catches it
                // and reports a failed call to the page.
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            }
        }
        // An unknown name throws here, while DSBridge answers the page with an error.
        throw new IllegalArgumentException("The page calls " + name + ", which no registered object offers");
    }
}
