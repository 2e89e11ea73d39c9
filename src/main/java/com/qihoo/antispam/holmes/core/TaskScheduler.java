/*
 * Polls registered tasks on one scheduler thread at a fixed interval. It submits to the executor
 * given by start each task that is enabled, has no unfinished run and reports itself ready. When a
 * task's previous future is done, its result is fetched and passed to onResult first. The task
 * list and each polling pass share one lock, and start must run before any poll can submit work.
 */
package com.qihoo.antispam.holmes.core;

import com.qihoo.antispam.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 등록된 임무를 주기적으로 확인하여 실행합니다
 *
 */
public class TaskScheduler {
	/**
	 * 스케줄러가 주기적으로 실행 여부를 확인하는 임무
	 *
	 */
	public abstract static class ScheduledTask extends SafeRunnable
	{
		
		/**
		 * 임무가 실행된 총수
		 */
		public long runCount = 0;
		
		/**
		 * Handle of the pending run: null before the first submit and again once its result has
		 * been collected.
		 */
		private Future future = null;

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		private boolean enabled = true;
		
		/**
		 * 임무 실행 결과
		 */
		private Object result = null;
		
		private void collectResult()
		{
			if (future!=null&&future.isDone())
			{
				try {
					result = future.get(1000, TimeUnit.MICROSECONDS);
					// Cleared only after get succeeds. If get throws, the exception is swallowed
					// and the future stays, so the same done future is tried again on the next
					// poll.
					future = null;
					onResult(result);
				} catch (Exception e) {
				}
			}
		}
		
		public boolean shouldRun()
		{
			// 이전 실행이 끝났으면 그 결과를 먼저 처리합니다
			boolean idle = future == null || future.isDone();
			if (idle) {
				collectResult();
			}
			// Short-circuits, so isReady is only called for an enabled task that is not still
			// running.
			return enabled && idle && isReady();
		}
		
		/**
		 * 임무가 완료되면 결과를 전달받습니다
		 */
		public abstract boolean onResult(Object result);
		
		/**
		 * 임무를 실행할 수 있으면 true 를 반환합니다
		 */
		public abstract boolean isReady();
	}
	
	static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	static List tasks = new ArrayList();
	
	private static final Object lock = new Object();
	
	/**
	 * 새로운 임무를 추가합니다
	 */
	public static void addTask(ScheduledTask task)
	{
		synchronized (lock) {
			tasks.add(task);
		}
	}
	
	static ExecutorService executor;
	
	private static Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
        	
        	 synchronized (lock)
        	 {
        		 try
        		 {
        			 for (ScheduledTask t : (List<ScheduledTask>) tasks)
             		 {
        				if (t.shouldRun()) {
             				t.runCount++;
             				t.future = executor.submit(t);
             				Logger.debug(null, "TaskRunable %s %d", t.getClass().getName(),  t.runCount);
             			}
             		 }
        		 }catch (Exception e){
        			 e.printStackTrace();
        		 }
        		 
        	 }
    		
        }  
    };

    public static void start(long interval, ExecutorService executor) {
    	
    	TaskScheduler.executor = executor;
        // First poll after 1 ms, then every interval ms. On this one-thread scheduler, a slow pass
        // delays the next one instead of overlapping it.
        scheduler.scheduleAtFixedRate(pollRunnable,
                        1L, interval, TimeUnit.MILLISECONDS);
    }
    
}
