/*
 * Pins two groups of ModelOutlineHelper's static helpers: the factories that build a
 * FileSystemException from one path string, and the checks that tell whether an RxJava stage
 * subscriber or observer has already finished.
 */
package io.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.internal.jdk8.FlowableFirstStageSubscriber;
import io.reactivex.rxjava3.internal.jdk8.FlowableLastStageSubscriber;
import io.reactivex.rxjava3.internal.jdk8.FlowableSingleStageSubscriber;
import io.reactivex.rxjava3.internal.jdk8.ObservableFirstStageObserver;
import io.reactivex.rxjava3.internal.jdk8.ObservableLastStageObserver;
import io.reactivex.rxjava3.internal.jdk8.ObservableSingleStageObserver;

import org.junit.Test;

import java.nio.file.FileSystemException;

public class ModelOutlineHelperTest {

    @Test
    public void exceptionFactoriesStoreTheStringAsTheFile() {
        FileSystemException loop = ModelOutlineHelper.createFileSystemLoopException("/a/b");
        FileSystemException plain = ModelOutlineHelper.createFileSystemException("/c");
        assertEquals("/a/b", loop.getFile());
        // FileSystemException's getMessage appends " -> other" and ": reason" to the file when
        // they are set, so a bare "/a/b" shows that both were left null.
        assertEquals("/a/b", loop.getMessage());
        assertNull(loop.getReason());
        assertEquals("/c", plain.getFile());
        assertNull(plain.getReason());
    }

    @Test
    public void stageChecksReportCompletion() {
        // Each stage call subscribes at once and these sources emit synchronously, so every stage
        // has finished before its check runs. The casts work because RxJava returns its stage
        // subscriber or observer as the CompletionStage.
        assertTrue(ModelOutlineHelper.isFlowableFirstStageDone(
                (FlowableFirstStageSubscriber) Flowable.just(1).firstStage(0)));
        assertTrue(ModelOutlineHelper.isFlowableLastStageDone(
                (FlowableLastStageSubscriber) Flowable.just(1).lastStage(0)));
        // An error still counts as finished, since the stage then ends exceptionally.
        assertTrue(ModelOutlineHelper.isFlowableSingleStageDone(
                (FlowableSingleStageSubscriber) Flowable.error(new Exception()).singleStage(0)));
        assertTrue(ModelOutlineHelper.isObservableFirstStageDone(
                (ObservableFirstStageObserver) Observable.just(1).firstStage(0)));
        assertTrue(ModelOutlineHelper.isObservableLastStageDone(
                (ObservableLastStageObserver) Observable.empty().lastStage(0)));
        // never() emits nothing and never ends, so this stage stays unfinished and the check is
        // false.
        assertFalse(ModelOutlineHelper.isObservableSingleStageDone(
                (ObservableSingleStageObserver) Observable.never().singleStage(0)));
        // A null argument ends in NullPointerException, not in false.
        assertThrows(NullPointerException.class, () -> ModelOutlineHelper.isFlowableFirstStageDone(null));
    }
}
