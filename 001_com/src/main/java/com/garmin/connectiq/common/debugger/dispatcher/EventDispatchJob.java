package com.garmin.connectiq.common.debugger.dispatcher;

import com.garmin.connectiq.common.debugger.events.IDebugEvent;

import java.util.concurrent.LinkedBlockingQueue;

/*******************************************************************************
 * Queues debug events and hands them, one at a time and in order, to an
 * {@link IEventProcessor} on a thread of its own.
 */
public class EventDispatchJob extends Thread
{
	private final IEventProcessor mProcessor;
	private final LinkedBlockingQueue<IDebugEvent> mEvents = new LinkedBlockingQueue<IDebugEvent>();

	public EventDispatchJob(IEventProcessor processor)
	{
		super("Debug event dispatcher");
		setDaemon(true);
		mProcessor = processor;
	}

	/**
	 * Queues an event for the processor.
	 */
	public void addEvent(IDebugEvent evt)
	{
		mEvents.add(evt);
	}

	@Override
	public void run()
	{
		try {
			while (true) {
				mProcessor.handleEvent(mEvents.take());
			}
		} catch (InterruptedException e) {
			// the debugger is done
		}
	}
}
