package MITI.util.thread;

import MITI.util.log.MIRLogger;

import java.util.concurrent.Callable;

/**
 * Abstract base class for creating simple tasks that can be executed by a
 * <code>SimpleThreadPool</code>. Primarily, a simple task does the work that
 * needs to be done, and maintains status information that is available to
 * callers even after the task has finished and been cleared from
 * <code>SimpleThreadPool</code>.
 *
 * This class implements the <code>call()</code> method, which does basic setup
 * and cleanup before calling <code>internalCall()</code> to actually perform
 * the work.
 *
 * @see SimpleThreadPool
 */
public abstract class SimpleTask implements Callable<Boolean> {

   /*
    * Exception object, accessible by getException()
    */
   protected Exception exception;

   /*
    * Object holding the main result of the task, accessible by isSuccessful
    */
   protected Boolean success;

   /*
    * Actual logger being used when running in a threaded environmemt.
    */
   protected SimpleThreadLogger logger;

   /**
    * Returns whether or not this task finished successfully.
    *
    * @return whether or not this task finished successfully
    */
   public boolean isSuccessful() {
      // Valid only after call() stored a non-null result. Unboxing null throws
      // NullPointerException.
      return success;
   }

   /**
    * Returns returns an exception that was thrown during processing, if any.
    *
    * @return an exception that was thrown during processing, if any
    */
   public Exception getException() {
      return exception;
   }

   /**
    * Entry point for running the task. This method marks results as failed if
    * the operation failed by returning false.
    *
    * If an exception is thrown, this stores the exception and marks the task
    * as failed.
    *
    * @return whether the operation succeeded
    */
   @Override
   public Boolean call() {
      // Installs a SimpleThreadLogger as the current logger unless one is already current, so
      // setUseInfoForStatus has a target during internalCall.
      logger = SimpleThreadLogger.wrap(MIRLogger.getLogger());
      try {
         success = internalCall();
      }
      catch (Exception ex) {
         success = false;
         exception = ex;
      }
      finally {
         // Runs on success and failure alike. It flushes buffered events and restores the wrapped
         // logger.
         SimpleThreadLogger.unwrap(logger);
      }
      // This is null when internalCall returned null.
      return success;
   }

   /**
    * This is the only method that needs to be implemented for the
    * Callable to work. The <code>Boolean</code> returned here is the result
    * of the task, which <code>call()</code> stores and returns.
    *
    * @see #isSuccessful()
    * @return whether the task completed successfully
    * @throws Exception if the work fails. This is saved
    */
   protected abstract Boolean internalCall() throws Exception;

   /**
    * Tells the logger to replace Status objects with Info objects as the logs
    * are recorded. This allows child classes to deal with batch eavents that
    * would result in silly status messages. Status statements can be used as:
    *
    * <pre>setUseInfoForStatus(true);</pre>
    *
    * @param useInfo replace Status messages with Info messages
    */
   protected void setUseInfoForStatus(boolean useInfo) {
      // The logger is set only by call(), so calling this before the first call() throws
      // NullPointerException.
      logger.setUseInfoForStatus(useInfo);
   }

}
