/*
 * Passes a stop signal between processes through byte 0 of a shared, memory-mapped file. On one
 * side, create starts a daemon that maps the file read-write and waits. message wakes that daemon
 * to set the byte to 1, and close interrupts it, after which it deletes the file. On the other
 * side, listen polls the byte every 500 ms and exits the JVM with status 12 once it reads 1.
 */
package MITI.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class Shutdown {
	
	/**
	 * Threads that message() has asked to write the flag, kept until the thread sees it, so a
	 * message sent before the thread waits is not lost.
	 */
	private static final Map<Thread, Boolean> messaged = Collections.synchronizedMap(new WeakHashMap<Thread, Boolean>());
	
	/**
	 * Returns null unless file names an existing regular file.
	 */
	public static Thread create(final File file) {
		Thread thread = null;
		if (file != null && file.isFile()) {
			thread = new Thread("Shutdown") {
				@Override
				public void run() {
					try (FileChannel channel = new RandomAccessFile(file, "rw").getChannel()) {
						// A read-write mapping larger than the file grows it to 8 bytes.
						MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, 8);
						synchronized (this) {
							// The loop absorbs spurious wakeups, and remove consumes the message,
							// so one message writes the flag once.
							while (messaged.remove(this) == null) {
								this.wait();
							}
						}
						buffer.put(0, (byte) 1);
						// Keeping the file for 5 seconds gives a 500 ms poller time to see the
						// flag; close cuts this short.
						sleep(5000);
					} catch (IOException | InterruptedException e) {
						// do nothing
					} finally {
						try {
							// Deletion is retried every 500 ms until it succeeds; an interrupt
							// during that sleep leaves the file behind.
							while (!file.delete()) {
								sleep(500);
							}
						} catch (InterruptedException e) {
							// do nothing
						}
					}
				}
			};
			// As a daemon it never keeps the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
		return thread;
	}
	
	public static boolean message(Thread thread) {
		if (thread != null) {
			// Locking the thread object, the same monitor the waiting loop uses, means the put and
			// notify cannot fall between its check and its wait.
			synchronized (thread) {
				messaged.put(thread, Boolean.TRUE);
				thread.notifyAll();
			}
			return true;
		}
		return false;
	}
	
	public static boolean close(Thread thread) {
		if (thread != null) {
			// Without an earlier message, this ends the wait, the flag is never written, and the
			// file is just deleted.
			thread.interrupt();
			return true;
		}
		return false;
	}
	
	public static void listen(final File file) {
		// file must not be null, and a missing file starts no listener.
		if (file.isFile()) {
			Thread thread = new Thread("Shutdown") {
				@Override
				public void run() {
					try (FileChannel channel = new RandomAccessFile(file, "r").getChannel()) {
						MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, 8);
						while (buffer.get(0) != 1) {
							sleep(500);
						}
						// Exit status 12 marks a stop requested through the flag.
						System.exit(12);
					} catch (IOException | InterruptedException e) {
						// do nothing
					}
				}
			};
			thread.setDaemon(true);
			thread.start();
		}
	}
	
}
