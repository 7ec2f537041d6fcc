/*
 * Builds the app's I/O thread pool. It creates threads on demand with no upper bound, keeps idle
 * ones for 60 seconds and hands each task straight to a thread through a SynchronousQueue. After
 * each task the pool looks for an exception held inside a Future and rethrows it on the handler's
 * thread, so failures from submitted tasks are not lost. Threads come from a factory that names
 * them and runs them at background priority.
 */
package com.obvenia.flipper.util

import android.os.Handler
import android.os.Process
import android.util.Log

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object ConcurrencyUtils {

    fun createIOThreadPool(handler: Handler): ExecutorService {
        return object : ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS,
                SynchronousQueue<Runnable>(), createApiThreadFactory()) {

            protected override fun afterExecute(r: Runnable, t: Throwable?) {
                super.afterExecute(r, t)
                rethrowSwallowedExceptionToMainThread(r, t)
            }

            private fun rethrowSwallowedExceptionToMainThread(r: Runnable, t: Throwable?) {
                // Only a Future that finished without a throwable from execute is inspected.
                // submit() stores a failure inside the Future, and get() surfaces it as an
                // ExecutionException. Cancellation and interruption are only logged.
                if (t == null && r is Future<*>) {
                    try {
                        r.get()
                    } catch (e: CancellationException) {
                        Log.d(Thread.currentThread().name, e.toString())
                    } catch (e: ExecutionException) {
                        Log.d(Thread.currentThread().name, e.cause.toString())
                        handler.post(object : Runnable {
                            override fun run() {
                                // Throwing inside the posted Runnable raises the task's cause on
                                // the handler's thread, where nothing catches it.
                                throw RuntimeException(e.cause)
                            }
                        })
                    } catch (e: InterruptedException) {
                        Log.d(Thread.currentThread().name, e.toString())
                    }

                }
            }
        }
    }

    private fun createApiThreadFactory(): ThreadFactory {
        return object : ThreadFactory {
            private val counter = AtomicInteger()
            override fun newThread(r: Runnable): Thread {
                // Names run ObveniaApiThread-1, -2, and so on; the counter belongs to this one
                // factory.
                return Thread({
                    // Lower the priority of the worker thread itself, not of the caller
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    r.run()
                }, "ObveniaApiThread-" + counter.incrementAndGet())
            }
        }
    }

}
