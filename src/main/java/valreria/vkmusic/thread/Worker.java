/*
 * Singleton single-thread executor; PhotoLoadManager queues its PhotoLoader tasks here, so photos
 * decode one at a time in the order requested.
 */
package valreria.vkmusic.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Worker {
	
	private final transient  ExecutorService service;
	
	private static Worker instance  = null;
	private static Object sync = new Object();
	
	private Worker(){
		service = Executors.newFixedThreadPool(1);
	}
	
	public static Worker getInstance(){
		synchronized (sync) {
			if (instance == null)
				instance = new Worker();
		}
		return instance;
	}
	
	public void execute(Runnable task){
		service.execute(task);			
		
	}

}
