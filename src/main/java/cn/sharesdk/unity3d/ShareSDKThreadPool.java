/*
 * Runs SafeRunnable tasks on one shared background thread, created once in the static initializer,
 * either at once or after a delay in milliseconds. SafeRunnable's final run() renames the thread
 * when threadName() is non-empty, then calls safeRun(). Any Throwable goes to error() and is then
 * logged, so a failing task never ends the worker thread. Because all tasks share that one thread,
 * they run one at a time, and a slow task holds up every task queued after it.
 */
package cn.sharesdk.unity3d;

import android.text.TextUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 单线程线程管理类
 */
public class ShareSDKThreadPool {
	
	/**
	 * 内部安全Runnable对象,自动捕获内部异常，不会导致线程被退出
	 */
	public static abstract class SafeRunnable implements Runnable{
		
		/**
		 * 自动捕获内部异常，不会导致线程被退出
		 */
		public final void run(){
			try{
				if(!TextUtils.isEmpty(threadName())){
					// The name is set on the shared executor thread and is never restored, so it
					// stays in place for later tasks that don't set their own.
					Thread.currentThread().setName(threadName());
				}
				safeRun();
			}catch (Throwable t){

				// error() is wrapped in its own guard, so an override that throws can't escape
				// run(), and the original Throwable is still logged below.
				try{ error(t); }catch (Throwable e){}

				ShareSDKLog.e("", t);
			}
		}
		
		public abstract void safeRun();

		public String threadName(){
			return "";
		}

		public void error(Throwable throwable){}

	}

	

 	/** 单线程Executor */
 	private static ScheduledExecutorService singleExecutor;

	static{
		singleExecutor = Executors.newSingleThreadScheduledExecutor();
	}


    /**
     * 异步执行
     * @param runnable Runnable
     * @param <T> 要执行的Runnable
     */
    public static final <T extends SafeRunnable> void singleExecute(T runnable){
        try{
            singleExecutor.execute(runnable);
        }catch (Throwable t){
            ShareSDKLog.e("singleExecuteError",t);
        }
    }
	
	/**
	 * 异步执行
	 */
	public static final <T extends SafeRunnable> void singleExecute(T runnable,long initialDelayMs){
		try{
			// The delay is counted from submission, and the task still waits its turn behind
			// whatever else is running on the single thread.
			singleExecutor.schedule(runnable, initialDelayMs, TimeUnit.MILLISECONDS);
		}catch (Throwable t){
			ShareSDKLog.e("singleExecuteError",t);
		}
	}


}
