/*
 * Holds a ReentrantLock and a Condition created from that same lock, so any await or signal on the
 * condition must run while this lock is held.
 */
package com.qihoo.antispam.holmes.monitor;

import com.qihoo.antispam.robust.ChangeQuickRedirect;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingGate {
    public static ChangeQuickRedirect changeQuickRedirect;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = this.lock.newCondition();

    public BlockingGate() {
    }
}
