/*
 * Runs an external process and exchanges text lines with it. The start methods launch the process
 * with stderr merged into stdout. A reader thread turns each output line into a messageReceived
 * event, and a writer thread takes messages that sendMessage queued and writes them to stdin.
 * Events reach registered listeners on whichever thread raised them. The reader finishing, a
 * writer interrupt or a direct call all lead to stop, which interrupts both threads, destroys the
 * process and reports one processExited. waitForThreads can then join both threads and clear their
 * references.
 */
package com.garmin.connectiq.common.communication.shell;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 
 * A class that can start any {@link Process} that communicates over
 * STDI/STDOUT. 
 *
 */
public class ShellProcess implements IShellProcess {

	/**
	 * Wraps the process's stdout once, so run and hasPrompt share one buffer and characters that
	 * hasPrompt peeks at are still there for run.
	 */
	private static class ReaderThread extends Thread {
		private ShellProcess mShellProcess;
		private BufferedReader mInputStream;

		public ReaderThread(ShellProcess process) {
			mShellProcess = process;
			mInputStream = new BufferedReader(new InputStreamReader(
					mShellProcess.mShellProcess.getInputStream()));
		}

		@Override
		public void run() {
			try {
				// Reading ends at end of stream or at the literal socket-error line, which is not
				// passed to listeners; an IOException is forwarded as exceptionOccurred.
				String message;
				// stop reading once the shell reports a socket error
				while ((message = mInputStream.readLine()) != null
						&& !message.equals("Socket Error in packet header 0")) {
					mShellProcess.notifyInputReceived(message);
				}
			} catch (IOException e) {
				mShellProcess.forwardException(e);
			}
			// Reached after end of stream, the socket-error line or an IOException, so the end of
			// output stops the whole ShellProcess, including the writer.
			mShellProcess.stop();
		}

		/**
		 * Peeks at the next two characters without consuming them: mark(2) allows two characters
		 * of read-ahead and reset rewinds. Returns true only when they are the codes 58 then 62,
		 * and false when marking is unsupported or an IOException occurs, which is also forwarded.
		 */
		public boolean hasPrompt() {
		    boolean readMatch = false;
		    try {
		        if (mInputStream.markSupported()) {
		            mInputStream.mark(2);
		            readMatch = (58 == mInputStream.read() && 62 == mInputStream.read());
		            mInputStream.reset();
		        }
            } catch (IOException e) {
                mShellProcess.forwardException(e);
            }
		    return readMatch;
		}
	}

	private static class WriterThread extends Thread {
		private ShellProcess mShellProcess;
		private BufferedWriter mOutputStream;

		public WriterThread(ShellProcess process) {
			mShellProcess = process;
			mOutputStream = new BufferedWriter(new OutputStreamWriter(
					mShellProcess.mShellProcess.getOutputStream()));
		}

		@Override
		public void run() {
			// block until a message comes in
			String nextMessage = "";
			while (true) {
				try {
					// take blocks while the queue is empty, and the loop has no other exit, so
					// this single consumer writes messages in queue order until it is interrupted.
					nextMessage = mShellProcess.mMessageQueue.take();
				} catch (InterruptedException ex) {
					// An interrupt, usually from stop, ends the writer; the mNotifiedOfExit flag
					// keeps this second stop call from reporting another exit.
					mShellProcess.stop();
					break;
				}
				try {
					// Each message gets the line separator and is flushed at once; a failure is
					// reported for that message only, and the loop goes on with the queue.
					mOutputStream.write(nextMessage + LINE_SEPERATOR);
					mOutputStream.flush();
					mShellProcess.notifyMessageSent(nextMessage);
				} catch (Exception ex) {
					mShellProcess.notifyMessageFailedToSend(nextMessage, ex);
				}
			}
		}
	}

	private interface IListenerNotifier {
		public void sendNotification(IShellProcessListener listener);
	};

	/**
	 * Platform terminator, for example \r\n on Windows and \n elsewhere.
	 */
	private final static String LINE_SEPERATOR = System
			.getProperty("line.separator");
	private final List<IShellProcessListener> mListeners;
	private Process mShellProcess;
	private Status mStatus;
	private ReaderThread mReaderThread;
	private WriterThread mWriterThread;
	private BlockingQueue<String> mMessageQueue;
	/**
	 * Set the first time an exit is reported and never cleared, so one instance reports at most
	 * one exit.
	 */
	private boolean mNotifiedOfExit;
	private Object lock = new Object();

	public ShellProcess() {
		mListeners = Collections.synchronizedList(new ArrayList<IShellProcessListener>());
		mMessageQueue = new LinkedBlockingQueue<String>();
		mStatus = Status.NOT_STARTED;
		mNotifiedOfExit = false;
	}

	/**
	 * Launches the process specified by the given parameters.
	 * 
	 * @param command The path to start the process.
	 * @param arguments The arguments to provide to the process.
	 * @return The {@link Process} started.
	 * @throws ShellProcessException If there is an I/O error constructing
	 * the process.
	 */
	public Process start(String command, List<String> arguments) throws ShellProcessException {
	    try {
	        List<String> cmd = new ArrayList<>();
	        cmd.add(command);
	        cmd.addAll(arguments);

	        ProcessBuilder builder = new ProcessBuilder(cmd);
	        // Error output therefore also arrives as messageReceived lines.
	        builder.redirectErrorStream(true);
	        Process process = builder.start();

	        return start(process);
	    } catch (Exception ex) {
	        throw new ShellProcessException(ex);
	    }
	}

	/**
	 * Launches the specified process.
	 * 
	 * @param process The process to start.
	 * @return The process started.
	 * @throws ShellProcessException If the reader or writer thread cannot be started.
	 */
	public Process start(Process process) throws ShellProcessException {
	    try {
	        mShellProcess = process;
	        // Status is RUNNING before the threads exist; messages sent while NOT_STARTED were
	        // only queued and are written once the writer starts.
	        mStatus = Status.RUNNING;

	        // Both threads are assigned under lock, and readers copy the references under the same
	        // lock, so they see both or neither.
	        synchronized (lock) {
	            mReaderThread = new ReaderThread(this);
	            mReaderThread.start();
	            mWriterThread = new WriterThread(this);
	            mWriterThread.start();
	        }

	        return mShellProcess;
	    } catch (Exception ex) {
	        throw new ShellProcessException(ex);
	    }
	}

	/**
	 * Stops the shell process.
	 */
	public void stop() {
		ReaderThread reader = null;
	    WriterThread writer = null;
	    // References are copied under lock and used outside it, so no lock is held while
	    // interrupting, destroying or notifying listeners.
	    synchronized (lock) {
	        reader = mReaderThread;
	        writer = mWriterThread;
	    }

	    if (reader != null) {
	        reader.interrupt();
	    }
	    if (writer != null) {
	        writer.interrupt();
	    }

	    if (mShellProcess != null) {
	        mShellProcess.destroy();
	    }

	    // Only the first stop reports an exit, and always with code 0, not the process's exit
	    // value.
	    if (mStatus != Status.DEAD) {
	        notifyProcessExited(0);
	    }
	    mStatus = Status.DEAD;
	}

	@Override
	public Status getStatus() {
	    return mStatus;
	}

	/**
     * @return True if a prompt is waiting to be read in the underlying process; false otherwise.
     */
    public boolean hasPromptWaiting() {
        boolean hasPrompt = false;
        ReaderThread reader = null;
        synchronized (lock) {
            reader = mReaderThread;
        }
        // False before start or after waitForThreads cleared the reader.
        if (reader != null) {
            hasPrompt = reader.hasPrompt();
        }
        return hasPrompt;
    }

    /**
     * @return The underlying process of the shell.
     */
    public Process getUnderlyingProcess() {
        return mShellProcess;
    }

    /**
     * Waits for the read and write threads to join as long as they
     * are not null.
     */
    public void waitForThreads() {
        ReaderThread reader = null;
        WriterThread writer = null;
        synchronized (lock) {
            reader = mReaderThread;
            writer = mWriterThread;
        }

        // The reader calls stop when it ends, which interrupts the writer, so joining the reader
        // first lets the writer join follow. An interrupt while waiting is swallowed, and the
        // reference is cleared anyway.
        if (reader != null) {
            try {
                reader.join();
            } catch(InterruptedException e) {
                // Nothing to do
            }
        }
        synchronized (lock) {
            mReaderThread = null;
        }

        if (writer != null) {
            try {
                writer.join();
            } catch(InterruptedException e) {
                // Nothing to do
            }
        }
        synchronized (lock) {
            mWriterThread = null;
        }
    }

    @Override
	public void addShellProcessListener(IShellProcessListener listener) {
		mListeners.add(listener);
	}

	@Override
	public boolean removeShellProcessListener(IShellProcessListener listener) {
		return mListeners.remove(listener);
	}

	@Override
	public void sendMessage(String message) {
	    // After stop, the failure is reported with a null cause on the caller's thread.
	    if (mStatus == Status.DEAD) {
	        // Unable to send messages to a dead process
	        notifyMessageFailedToSend(message, null);
	    } else {
	        mMessageQueue.add(message);
	    }
	}

	private void notifyListeners(IListenerNotifier notificationRequester) {
		ArrayList<IShellProcessListener> listeners = null;
		// Listeners are copied under the list's own monitor and called without a lock, so a
		// callback may add or remove listeners; changes apply from the next event.
		synchronized (mListeners) {
			listeners = new ArrayList<IShellProcessListener>(mListeners);
		}
		if (listeners != null) {
			for (IShellProcessListener listener : listeners) {
				notificationRequester.sendNotification(listener);
			}
		}
	}

	private void notifyInputReceived(final String message) {
		notifyListeners(new IListenerNotifier() {
			@Override
			public void sendNotification(IShellProcessListener listener) {
				listener.messageReceived(message);
			}
		});
	}

	private void notifyMessageSent(final String message) {
		notifyListeners(new IListenerNotifier() {
			@Override
			public void sendNotification(IShellProcessListener listener) {
				listener.messageSent(message);
			}
		});
	}

	private void notifyMessageFailedToSend(final String message,
			final Exception cause) {
		notifyListeners(new IListenerNotifier() {
			@Override
			public void sendNotification(IShellProcessListener listener) {
				listener.messageFailedToSend(message, cause);
			}
		});
	}

	private void notifyProcessExited(final int exitCode) {
	    boolean notify;
	    // Test-and-set under lock lets only one of the concurrent stop calls from the reader, the
	    // writer and a client report an exit.
	    synchronized (lock) {
	        notify = !mNotifiedOfExit;
	        mNotifiedOfExit = true;
	    }
	    if (notify) {
	        notifyListeners(new IListenerNotifier() {
	            @Override
	            public void sendNotification(IShellProcessListener listener) {
	                listener.processExited(exitCode);
	            }
	        });
	    }
	}

	private void forwardException(final Exception ex) {
		notifyListeners(new IListenerNotifier() {
			@Override
			public void sendNotification(IShellProcessListener listener) {
				listener.exceptionOccurred(ex);
			}
		});
	}
}
