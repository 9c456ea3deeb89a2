/*
 * Runs a subclass's run() on its own single-thread executor through execute(); the handler lets
 * subclasses post work back to the main thread.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseTask implements Runnable {
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public final Handler handler = new Handler(Looper.getMainLooper());

	public final void execute() { executor.execute(this); }
}
