package app.utils.connman;

/**
 * Receives status messages while a connection is being made
 */
public interface StatusLogger
{

	/**
	 * Source of the messages
	 */
	public String getSource();

	/**
	 * logs a message
	 */
	public void log(String message, boolean fatal, Throwable exception, boolean preventWrap);

	/**
	 * print a status message
	 */
	public void print(String message);

	/**
	 * Makes the status visible
	 */
	public void flush();

	/**
	 * Returns whether the status logger is quiet, false by default
	 */
	default public boolean isQuiet()
	{
		return false;
	}

	/**
	 * Logs a non-fatal message with an exception
	 */
	default void logWith(final String msg, final Throwable exception, final boolean preventWrap)
	{
		log(msg, false, exception, preventWrap);
	}

	/**
	 * Logs a message without an exception
	 */
	default void logFlag(final String msg, final boolean fatal, final boolean preventWrap)
	{
		log(msg, fatal, null, preventWrap);
	}

	/**
	 * Logs the source as fatal, then prints the message
	 */
	default void failWith(final String msg)
	{
		// Logs the source as fatal before printing and does not flush, unlike printAndFail.
		error();
		print(msg);
	}

	/**
	 * Prints the message, logs the source as fatal and flushes
	 */
	default public void printAndFail(final String message)
	{
		// Prints first, then logs the source as fatal, then flushes so the failure is visible at
		// once.
		print(message);
		error();
		flush();
	}

	default public StatusLogger log(final boolean fatal, final Throwable exception, final boolean preventWrap)
	{
		// These overloads log getSource() as the message and return this, so calls can be chained.
		log(getSource(), fatal, exception, preventWrap);
		return this;
	}

	default public StatusLogger info()
	{
		// info, warn and error pass preventWrap false.
		return log(false, null, false);
	}

	default public StatusLogger warn(final Throwable exception)
	{
		return log(false, exception, false);
	}

	default public StatusLogger error()
	{
		return log(true, null, false);
	}

	default public StatusLogger log(final boolean fatal, final Throwable exception)
	{
		// This two-argument form sets preventWrap to true, unlike info, warn and error.
		return log(fatal, exception, true);
	}

}
