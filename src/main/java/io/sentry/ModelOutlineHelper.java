/*
 * Groups static one-line helpers that build java.nio file-system exceptions from a file path and
 * report whether RxJava's first, last and single stage consumers for Flowable and Observable have
 * finished, each by calling that consumer's isDone; a do-nothing method sits alongside them.
 */
package io.sentry;

import io.reactivex.rxjava3.internal.jdk8.FlowableFirstStageSubscriber;
import io.reactivex.rxjava3.internal.jdk8.FlowableLastStageSubscriber;
import io.reactivex.rxjava3.internal.jdk8.FlowableSingleStageSubscriber;
import io.reactivex.rxjava3.internal.jdk8.ObservableFirstStageObserver;
import io.reactivex.rxjava3.internal.jdk8.ObservableLastStageObserver;
import io.reactivex.rxjava3.internal.jdk8.ObservableSingleStageObserver;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;

public final class ModelOutlineHelper {
    /**
     * The path string goes unchanged into the exception as the file it names, and the exception is
     * only returned, never thrown.
     */
    public static FileSystemLoopException createFileSystemLoopException(String file) {
        return new FileSystemLoopException(file);
    }
    public static FileSystemException createFileSystemException(String file) {
        return new FileSystemException(file);
    }

    public static void noOp() { }

    /**
     * Raw parameter types accept a subscriber of any element type, and a null argument throws
     * NullPointerException on the isDone call.
     */
    public static boolean isFlowableFirstStageDone(FlowableFirstStageSubscriber subscriber) {
        return subscriber.isDone();
    }

    public static boolean isFlowableLastStageDone(FlowableLastStageSubscriber subscriber) {
        return subscriber.isDone();
    }

    public static boolean isFlowableSingleStageDone(FlowableSingleStageSubscriber subscriber) {
        return subscriber.isDone();
    }

    public static boolean isObservableFirstStageDone(ObservableFirstStageObserver observer) {
        return observer.isDone();
    }

    public static boolean isObservableLastStageDone(ObservableLastStageObserver observer) {
        return observer.isDone();
    }

    public static boolean isObservableSingleStageDone(ObservableSingleStageObserver observer) {
        return observer.isDone();
    }
}
