// Stand-in for the host server's transaction context factory.
package gov.va.med.imaging.transactioncontext;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Each thread has its own context, created on first use with this machine's name, the thread's
 * name as thread id and software version "1.0".
 */
public class TransactionContextFactory
{
	private static final ThreadLocal<TransactionContext> CONTEXT = ThreadLocal.withInitial(() -> {
		TransactionContext context = new TransactionContext();
		context.setMachineName(hostName());
		context.setThreadId(Thread.currentThread().getName());
		context.setVixSoftwareVersion("1.0");
		return context;
	});

	public static TransactionContext get()
	{
		return CONTEXT.get();
	}

	private static String hostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			return "localhost";
		}
	}
}
