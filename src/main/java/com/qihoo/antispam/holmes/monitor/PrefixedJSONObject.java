/*
 * Stores every entry under its key with "j" prepended, so put("a", 1) writes key "ja" and has("a")
 * then checks "ja". Each override first passes its arguments to PatchProxy.proxy. When the
 * returned result reports isSupported, that result is returned and the body is skipped. Otherwise
 * the prefixed key goes to the matching JSONObject method.
 */
package com.qihoo.antispam.holmes.monitor;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefixedJSONObject extends JSONObject {
    public static ChangeQuickRedirect changeQuickRedirect;

    @Override // org.json.JSONObject
    public JSONObject put(String str, boolean z) throws JSONException {
        // The boolean goes into the proxy argument array as a Byte, 1 for true and 0 for false,
        // and the class array names the primitive Boolean.TYPE.
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{str, new Byte(z ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, 184, new Class[]{String.class, Boolean.TYPE}, JSONObject.class);
        return proxy.isSupported ? (JSONObject) proxy.result : super.put("j" + str, z);
    }

    @Override // org.json.JSONObject
    public JSONObject put(String str, double d) throws JSONException {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{str, new Double(d)}, this, changeQuickRedirect, false, 185, new Class[]{String.class, Double.TYPE}, JSONObject.class);
        // JSONObject rejects NaN and infinite doubles with a JSONException, so such a value is
        // never stored under the prefixed key.
        return proxy.isSupported ? (JSONObject) proxy.result : super.put("j" + str, d);
    }

    @Override // org.json.JSONObject
    public JSONObject put(String str, int i) throws JSONException {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{str, new Integer(i)}, this, changeQuickRedirect, false, 186, new Class[]{String.class, Integer.TYPE}, JSONObject.class);
        return proxy.isSupported ? (JSONObject) proxy.result : super.put("j" + str, i);
    }

    @Override // org.json.JSONObject
    public JSONObject put(String str, long j) throws JSONException {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{str, new Long(j)}, this, changeQuickRedirect, false, 187, new Class[]{String.class, Long.TYPE}, JSONObject.class);
        return proxy.isSupported ? (JSONObject) proxy.result : super.put("j" + str, j);
    }

    @Override // org.json.JSONObject
    public JSONObject put(String str, Object obj) throws JSONException {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{str, obj}, this, changeQuickRedirect, false, 188, new Class[]{String.class, Object.class}, JSONObject.class);
        return proxy.isSupported ? (JSONObject) proxy.result : super.put("j" + str, obj);
    }

    @Override // org.json.JSONObject
    public JSONObject putOpt(String str, Object obj) throws JSONException {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{str, obj}, this, changeQuickRedirect, false, 189, new Class[]{String.class, Object.class}, JSONObject.class);
        // A null value returns this with nothing written. A non-null value goes through the same
        // prefixed put as put(String, Object).
        return proxy.isSupported ? (JSONObject) proxy.result : (obj == null ? this : super.put("j" + str, obj));
    }

    @Override // org.json.JSONObject
    public boolean has(String str) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{str}, this, changeQuickRedirect, false, 190, new Class[]{String.class}, Boolean.TYPE);
        // The lookup adds the prefix too, so has("a") is true after put("a", x) on this object and
        // false for a raw key "a".
        return proxy.isSupported ? ((Boolean) proxy.result).booleanValue() : super.has("j" + str);
    }
}
