/*
 * Singleton, created on the first getInstance call under the sync lock, that queues tasks on its
 * own single worker thread. The tasks run one after another in the order submitted.
 */
package valreria.vkmusic.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UtilPriorityWorker {
	
	private final transient  ExecutorService service;
	
	private static UtilPriorityWorker instance  = null;
	private static Object sync = new Object();
	
	private UtilPriorityWorker(){
		service = Executors.newFixedThreadPool(1);
	}
	
	public static UtilPriorityWorker getInstance(){
		synchronized (sync) {
			if (instance == null)
				instance = new UtilPriorityWorker();
		}
		return instance;
	}
	
	public void execute(Runnable task){
		service.execute(task);			
		
	}


}
