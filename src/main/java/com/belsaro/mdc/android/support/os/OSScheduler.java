package com.belsaro.mdc.android.support.os;

import android.os.Looper;

import com.belsaro.mdc.android.util.ThreadUtil;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Execute a list of intervals (id, duration) and call the
 * onScheduled method when a tick is activate
 */
public class OSScheduler {

    /**
     * Handler bound to the thread that created the scheduler
     */
    private OSHandler mHandler;

    /**
     * Interface definition callback
     */
    private Callback mCallback;
    /**
     * Receives the id given to addInterval. It runs on the constructing thread for CURRENT
     * intervals and on a fresh thread for NEW ones.
     */
    public interface Callback{
        void onScheduledEvent(String id);
    }

    //Internal base time
    private final static int SCHEDULER_BASE_TIME = 1000;

    //Working variables
    private boolean mIsAlive;
    private ConcurrentHashMap<String, Interval> mIntervals;
    private HashMap<String, Long> mlastRuns;
    private volatile Thread mThread = null;

    public enum EventThread{ CURRENT, NEW}

    private static class Interval{

        public Interval(String id, long interval, EventThread eventThread){
            this.id = id;
            this.interval = interval;
            this.eventThread = eventThread;
        }

        private String id;
        private long interval;
        private EventThread eventThread;
    }



    /**
     * Constructor
     */
    public OSScheduler(Callback callback) {

        mCallback = callback;
        mIntervals = new ConcurrentHashMap<>();
        mlastRuns = new HashMap<>();
        // Binds to the looper of the thread that builds the scheduler, so CURRENT events are
        // delivered on that thread.
        mHandler = new OSHandler(Looper.myLooper());
    }


    /**
     * Add an interval to the schedule
     */
    public void addInterval(String id, long interval, EventThread eventThread){

        // Re-adding an id replaces its interval but keeps its last run time, so the new period is
        // counted from the previous firing.
        mIntervals.put(id, new Interval(id, interval, eventThread));
    }


    /**
     * Start scheduler
     */
    public void start(){

        //Set as alive
        mIsAlive = true;

        //Create the thread used as scheduler
        mThread = new Thread(){
            @Override
            public void run(){

                //Work until this is alive, and no later start() replaced this thread
                while(mIsAlive && mThread == this){
                    //Start reference time
                    long mSchedulerTime = System.currentTimeMillis();

                    //Do tasks
                    for(String id: mIntervals.keySet()){
                        Interval interval = mIntervals.get(id);
                        // Checks happen once per SCHEDULER_BASE_TIME pass, so a period rounds up
                        // to the next pass. For example, 2500 ms fires about every 3000 ms. An id
                        // that has never run compares against 0, so it fires on the first pass.
                        if ((mSchedulerTime - getLastRun(id)) >= interval.interval) {
                            // The last run is recorded as the pass start time, before dispatch, so
                            // a slow callback does not shift the schedule.
                            setLastRun(id, mSchedulerTime);
                            onTick(id, interval.eventThread);

                        }
                    }

                    //Sleeps for a fixed base time
                    ThreadUtil.sleep(SCHEDULER_BASE_TIME);
                }
            }
        };

        mThread.start();
    }


    /**
     * Stop current schedule
     */
    public void stop(){

        //Set not alive
        mIsAlive = false;

        //Kill the current thread
        if(mThread != null) {
            // The loop ends at its next mIsAlive check. The interrupt targets the thread while it
            // waits between passes.
            mThread.interrupt();
        }
    }


    /**
     * Called by the scheduler when a tick is activate
     */
    private void onTick(final String id, EventThread eventThread){

        // Ticks found in a pass that overlaps stop() are dropped here. Events already posted to
        // the handler still run.
        if(mIsAlive){

            if(eventThread == EventThread.CURRENT){
                //This run in current thread but in asynchronous mode
                mHandler.post( () -> mCallback.onScheduledEvent(id));
            }else{
                //Call in parallel mode
                new Thread(){
                    @Override
                    public void run(){
                        mCallback.onScheduledEvent(id);
                    }
                }.start();
            }
        }
    }


    private long getLastRun(String id){
        // Ids that have never fired count as last run at time 0.
        return mlastRuns.containsKey(id) ? mlastRuns.get(id) : 0;
    }

    private void setLastRun(String id, long time){
        mlastRuns.put(id, time);
    }
}
