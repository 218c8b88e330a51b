/*
 * Makes threads named "name-0", "name-1" and so on, each of which sets its Android process
 * priority when it starts.
 */
package com.dorreto.uninstaller.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory 
{
	private final String mName;
	private final int mPriority;
	private final AtomicInteger mNumber = new AtomicInteger();

	public PriorityThreadFactory(String name, int priority) 
	{
		mName = name;
		mPriority = priority;
	}

	@Override
	public Thread newThread(Runnable r) 
	{

		return new Thread(r, mName + '-' + mNumber.getAndIncrement()) 
		{
			@Override
			public void run()
			{
				
				// Set inside run because setThreadPriority applies to the calling thread, which is
				// only the new thread once it is running.
				android.os.Process.setThreadPriority(mPriority);

				super.run();
			}
		};
	}
}
