package com.qihoo.antispam.robust;

public class PatchProxy {

    /**
     * Asks the class's redirect whether it replaces method methodNumber. Without a redirect, or
     * when it does not, isSupported stays false and the caller runs its own body. current is null
     * for static methods.
     */
    public static PatchProxyResult proxy(Object[] args, Object current, ChangeQuickRedirect changeQuickRedirect,
                                         boolean isStatic, int methodNumber, Class[] paramTypes, Class returnType) {
        PatchProxyResult result = new PatchProxyResult();
        if (changeQuickRedirect != null && changeQuickRedirect.isSupported(methodNumber, args)) {
            result.isSupported = true;
            result.result = changeQuickRedirect.accessDispatch(methodNumber, current, args);
        }
        return result;
    }
}
