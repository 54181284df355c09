/*
 * Turns activity and fragment lifecycle events into timestamped user steps and passes them through
 * the logger. Lifecycle captures run as tasks on the ordered "user_steps" IO queue, so steps keep
 * their submission order and are dropped when the foreground is busy at run time. Steps handed in
 * ready-made through logStep or addUserStep skip the queue and the busy check.
 */
package ai.belmetor.library.tracking;

import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.logscollection.SrLogSink;
import ai.belmetor.library.logscollection.UserStepsLogger;
import ai.belmetor.library.model.UserStep;
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator;
import ai.belmetor.library.usersteps.UserStepsMessageGenerator;
import ai.belmetor.library.util.InstabugDateFormatter;
import ai.belmetor.library.util.threading.PoolProvider;

import java.util.concurrent.Future;

import kotlin.Unit;

/**
 * Builds user steps and hands them to a logger writing into the user steps store and the session
 * replay log (the session replay logs collector). It is a lazily created singleton.
 */
public class UserStepsRecorder implements TrackingStepsProvider {

    /**
     * Built once in the constructor from the session replay logs collector; every step leaves this
     * class through it.
     */
    private final UserStepsLogger stepsLogger;
    private static UserStepsRecorder instance = null;

    private UserStepsRecorder() {
        final SrLogSink sink = SessionReplayServiceLocator.getLogsCollector();
        stepsLogger = UserStepsLogger.create(sink);
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public synchronized static UserStepsRecorder getInstance() {
        if (instance == null) {
            instance = new UserStepsRecorder();
        }
        return instance;
    }

    private void dispatchStep(UserStep step) {
        stepsLogger.invoke(step);
    }

    /**
     * Only the holder name is set; the UI hint and component name stay null.
     */
    private static void setHolderArgs(UserStep step, String holderName) {
        setStepArgs(step, holderName, null, null);
    }

    private static void setStepArgs(UserStep step, String holderName, String uiHint,
            String componentName) {
        // The args copy the step's type, so the type must be set first, which createStep does.
        step.setArgs(new UserStep.Args(step.getType(), holderName, uiHint, componentName));
    }

    /**
     * The timestamp is taken when the queued task runs, not when the capture was requested.
     */
    private UserStep createStep(String stepType) {
        final UserStep step = new UserStep();
        step.setTimeStamp(InstabugDateFormatter.getCurrentUTCTimeStampInMiliSeconds());
        step.setType(stepType);
        return step;
    }

    /**
     * Unlike the fragment capture, this returns a Future. The task returns Unit.INSTANCE even when
     * it skips, so the Future completes either way.
     */
    public Future captureActivityStep(final String activityName, final String lifeCycleEvent) {
        return PoolProvider.submitOrderedIOTask("user_steps", () -> {
            // The busy check runs inside the task, so a request made while idle can still be
            // dropped if the foreground becomes busy before the task runs.
            if (InstabugCore.isForegroundBusy()) return Unit.INSTANCE;

            final UserStep step = createStep(lifeCycleEvent);
            step.setMessage(UserStepsMessageGenerator.generateActivityLifecycleStepMessage(lifeCycleEvent, activityName));
            setHolderArgs(step, activityName);
            dispatchStep(step);
            return Unit.INSTANCE;
        });
    }

    public void captureFragmentStep(
            final String fragmentName,
            final String activityName,
            final String lifeCycleEvent
    ) {
        // Delegates with a null extra for the message generator.
        captureFragmentStepWithInfo(
                fragmentName,
                activityName,
                null,
                lifeCycleEvent
        );
    }

    public void captureFragmentStepWithInfo(
            final String fragmentName,
            final String activityName,
            final String extra,
            final String lifeCycleEvent
    ) {
        PoolProvider.postOrderedIOTask("user_steps", new Runnable() {
            @Override
            public void run() {
                if (InstabugCore.isForegroundBusy()) return;

                final UserStep step = createStep(lifeCycleEvent);
                step.setMessage(UserStepsMessageGenerator.generateFragmentLifecycleStepMessage(
                        lifeCycleEvent,
                        fragmentName,
                        activityName,
                        extra
                ));
                // The holder is the fragment name; the activity name only appears in the message.
                setHolderArgs(step, fragmentName);
                dispatchStep(step);
            }
        });
    }

    /**
     * Runs on the caller's thread, bypassing the ordered queue and the foreground-busy check.
     */
    public void logStep(UserStep step) {
        dispatchStep(step);
    }

    @Override
    public void addUserStep(UserStep step) {
        logStep(step);
    }

}
