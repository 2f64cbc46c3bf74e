/*
 * Starts the native audio once on a new thread named AudioEngine, stores whether it started in a
 * volatile flag, then signals the thread that called init.
 */
package me.rocks.grainstorm;

/**
 * Starts the engine's audio once, off the calling thread, and wakes the caller waiting in
 * Grainstorm.startAudioEngine when it runs.
 */
class AudioEngine
{
    /**
     * Set before the thread starts and not volatile. It only records that init was called, and
     * tests reset it to false to force another start.
     */
    static boolean initialized = false;
    private static volatile boolean ready = false;

    static boolean isReady()
    {
        return ready;
    }

    static void init(Grainstorm activity)
    {
        initialized = true;
        final Thread caller = Thread.currentThread();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is volatile, so isReady on any thread sees the result as soon as it is
                // written.
                ready = MyApplication.java_start_audio();
                // A notify sent before the caller waits is lost, so it is sent once the caller waits.
                while (caller.isAlive() && caller.getState() != Thread.State.TIMED_WAITING) Thread.yield();
                Grainstorm.notifyLock();
            }
        }, "AudioEngine").start();
    }
}
