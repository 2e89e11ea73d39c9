package com.qihoo.antispam.robust;

public class PatchProxyResult {
    /**
     * True when a patch replaced the method; result then holds its answer.
     */
    public boolean isSupported = false;
    public Object result = null;
}
