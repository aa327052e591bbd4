/*
 * Runs a request on its own thread under a deadline: start() arms a Timer and then starts the
 * thread. If the thread is still alive when timeout elapses (10000 ms unless given), the timer
 * clears work and reports "Time out" to the callback. Subclasses supply run().
 */
package valreria.vkmusic.net;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractRequestThread extends Thread{
	protected Timer timer;
	protected int timeout = 10000;
	/**
	 * Volatile because the timer thread writes it while the request thread runs.
	 */
	protected volatile boolean work = true; 
	protected boolean interrupted = false;
	protected RequestCallback callback;
	
	public AbstractRequestThread(RequestCallback callback){
		this.callback = callback;
	}
	
	public AbstractRequestThread(RequestCallback callback,int timeout){
		this(callback);
		this.timeout = timeout;
						
	}
	
	@Override
	public final synchronized void start() {
		this.timer = new Timer();
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cancelling the Timer inside its only task ends the timer's thread after this
				// single firing.
				timer.cancel();
				// A request that has already ended is not reported.
				if (isAlive()) {
					work = false;
					callback.onRequestError("Time out");
				}
			}
		}, this.timeout);
		
		super.start();
	}
	@Override
	public abstract void run();
	
	/**
	 * Only sets the flag; the thread's own interrupt status is left unchanged.
	 */
	public void interrupt(){
		interrupted = true;
	}

}
