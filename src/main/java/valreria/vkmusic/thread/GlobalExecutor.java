/*
 * Lazily created singleton wrapping a one-thread pool. Tasks passed to execute run one after
 * another in submission order, on a thread separate from those of the other executors.
 */
package valreria.vkmusic.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GlobalExecutor {
	final static private int size = 1;
	
	private final transient  ExecutorService service;
	
	private static GlobalExecutor instance  = null;
	private static Object sync = new Object();
	
	private GlobalExecutor(){
		service = Executors.newFixedThreadPool(size);
	}
	
	public static GlobalExecutor getInstance(){
		synchronized (sync) {
			if (instance == null)
				instance = new GlobalExecutor();
		}
		return instance;
	}
	
	public void execute(Runnable task){
		service.execute(task);		
		
	}

}
