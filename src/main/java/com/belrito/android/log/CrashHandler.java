/*
 * Process-wide uncaught exception handler that can write a crash report file and then passes the
 * exception on to the handler that was installed before it. The first getInstance call creates the
 * single instance, and that construction installs it. When saving is enabled, the report goes to
 * Logger's crash directory and uses the AppInfo set through Logger.initAppInfo, so that must be
 * initialised beforehand.
 */
package com.belrito.android.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private static final String TAG = CrashHandler.class.getSimpleName();
	private static CrashHandler instance;

	private boolean saveToFile;
	/**
	 * The default handler in place before this one took over. It may be null.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler;
	
	private CrashHandler()
	{
		saveToFile = false;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installation happens once, as a side effect of the first getInstance call.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	public static CrashHandler getInstance()
	{
		if (instance == null)
		{
			instance = new CrashHandler();
		}
		return instance;
	}
	
	public final void setSaveToFile(final boolean shouldSave)
	{
		Logger.logDebug(TAG, "Save crashes in Local file: " + shouldSave);
		this.saveToFile = shouldSave;
	}
	
    @Override
    public void uncaughtException(final Thread brokenThread, final Throwable throwable)
    {
    	try 
    	{
            if(this.saveToFile)
            {
        		Logger.logError(TAG, "Local file crash reporting caught. Building report.");
                PrintWriter crashWriter;
                
                try
                {
                    // The time comes first and is precise to the millisecond, so file names take
                    // the form crash_HH-mm-ss-SSS_yyyy-MM-dd.log.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss-SSS_yyyy-MM-dd", Locale.US);
                    String timeDate = formatter.format(new Date());

                	File file = new File(Logger.getCrashDirectory(), "crash_" + timeDate + ".log");
                    
			        // If a file with the same name already exists, no report is written.
			        if (file.createNewFile())
			        {           	
		            	crashWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()));
		            	
		            	AppInfo appInfo = Logger.appInfo;
		            	// The header line holds the app name, version name, device model and OS
		            	// version, separated by spaces. The hashes info follows on the next line.
		            	crashWriter.write(appInfo.getAppName() + " " + appInfo.getVersionName() + " " + AppInfo.DEVICE_MODEL + " " + AppInfo.OS_VERSION + "\n");
		            	crashWriter.write(appInfo.getHashesInfo() + "\n");
		            	
		            	if (brokenThread != null)
		            	{
		            		crashWriter.write("Thread: " + brokenThread.getName() + " Id: " + brokenThread.getId() + "\n");
		            	}
		            	
		            	crashWriter.write("[StackTrace]=");

		            	printCauseChain(throwable, crashWriter);
		            	
		            	crashWriter.flush();
		            	crashWriter.close();
			        }
                }
                catch(IOException e)
                {
                    Logger.logException(TAG, e.getMessage(), e);
                }
            }
    	}
        catch(final Throwable ignored)
        {
            // ignore any failure while writing the report
        }
    	
        // This runs whether or not the report was written, because every Throwable raised while
        // reporting is caught above. The earlier handler therefore still receives the original
        // thread and exception.
        if (this.defaultHandler != null) 
        {
            this.defaultHandler.uncaughtException(brokenThread, throwable);
        }
    }
	
    /**
     * printStackTrace already prints "Caused by" sections, so walking getCause repeats each cause
     * as its own trace. For A caused by B, the output is A's trace including B, then B's trace.
     */
    private static void printCauseChain(Throwable throwable, PrintWriter crashPrintWriter)
    {
    	Throwable causedBy = throwable;
    	while (causedBy != null)
    	{
    		causedBy.printStackTrace(crashPrintWriter);
    		causedBy = causedBy.getCause();
    	}
    }
}
