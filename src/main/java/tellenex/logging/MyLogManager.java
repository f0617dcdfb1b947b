package tellenex.logging;

import java.util.logging.LogManager;

import tellenex.Log;

public final class MyLogManager extends LogManager {
	public static MyLogManager instance;
	
	public MyLogManager() {
		instance = this;
	}
	
	// Ignored so logging keeps working; the real reset happens in resetFinally()
	@Override
	public void reset() {	
	   }
	
	/**
	 * Performs the reset that reset() skips; logs first so the message is still written.
	 */
	public void resetFinally(){
		Log.write("Shutdown logger");
		super.reset();
	}
}
