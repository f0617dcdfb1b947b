package tellenex;

/**
 * A short description of the machine, written at the start of the log.
 */
public class SystemInfo {

	public String Info() {
		Runtime rt = Runtime.getRuntime();
		return "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")"
				+ ", Java: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor")
				+ ", Processors: " + rt.availableProcessors()
				+ ", Memory max/total/free: " + Common.bytesToString(rt.maxMemory()) + " / " + Common.bytesToString(rt.totalMemory())
				+ " / " + Common.bytesToString(rt.freeMemory());
	}
}
