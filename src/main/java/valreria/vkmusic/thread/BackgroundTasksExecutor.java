/*
 * Process-wide single-thread executor. getInstance lazily creates one instance under the sync
 * lock, and execute queues each task on a one-thread pool, so tasks run one at a time in
 * submission order.
 */
package valreria.vkmusic.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundTasksExecutor {
	final static private int size = 1;
	
	private final transient  ExecutorService service;
	
	private static BackgroundTasksExecutor instance  = null;
	private static Object sync = new Object();
	
	private BackgroundTasksExecutor(){
		service = Executors.newFixedThreadPool(size);
	}
	
	public static BackgroundTasksExecutor getInstance(){
		synchronized (sync) {
			if (instance == null)
				instance = new BackgroundTasksExecutor();
		}
		return instance;
	}
	
	public void execute(Runnable task){
		service.execute(task);			
		
	}

}
