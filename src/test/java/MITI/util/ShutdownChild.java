package MITI.util;

import java.io.File;

/**
 * A caller's program that stops when its parent asks through the shutdown file.
 */
public class ShutdownChild {
	public static void main(String[] args) throws Exception {
		Shutdown.listen(new File(args[0]));
		System.out.println("listening");
		Thread.sleep(60000);
	}
}
