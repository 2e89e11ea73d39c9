package com.qihoo.antispam.robust;

/**
 * Implemented by a patch class. A patched class keeps an instance in its static changeQuickRedirect
 * field; PatchProxy asks it, by method number, whether it replaces a method and what that method
 * returns instead.
 */
public interface ChangeQuickRedirect {
    boolean isSupported(int methodNumber, Object[] args);

    Object accessDispatch(int methodNumber, Object current, Object[] args);
}
