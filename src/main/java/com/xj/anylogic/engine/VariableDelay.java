/*
 * Delays a scalar or HyperArray signal by a time that can change during the run, keeping samples
 * in a ring of cells spaced HTOL apart from the creation time. Each storeSample call first runs
 * checkDelayTime, which fills skipped cells and re-aligns, grows or shrinks the ring when the
 * delay changes; it then writes one cell and advances the reading and write indices together.
 * getScalar and getArray read at the reading index, stepping forward when time has run past the
 * next cell. Subclasses supply getDelayTime and the getInput variant for their mode.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.SnapshotInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;

public abstract class VariableDelay implements Serializable {
	private static final long serialVersionUID = -7758956657883566283L;
	
	/**
	 * Selects how a change of delay is absorbed: exact delay moves the reading index, so old
	 * samples are dropped or repeated, while the other two types move the write index. Material
	 * delay also tracks which cells still hold material and accumulates into them.
	 */
	public enum Type {
		EXACT_DELAY,

		INFORMATION_DELAY,

		MATERIAL_DELAY
	}
	
	private Type type;
	/**
	 * Cell spacing in model time, taken from the engine; every cell time and queue length is
	 * derived from it.
	 */
	private double HTOL;
	/**
	 * At 0.2 and 0.1 HTOL: a sample up to 0.1 HTOL early is held as pending for the next cell, and
	 * a pending sample replaces the input only when the real write comes more than 0.2 HTOL late.
	 */
	private final double htolToleranceToRejectTime;
	private final double htolToleranceToAcceptPendingSample;
	
	/**
	 * Only one queue is used: scalarQueue when dimensions is null, arrayQueue otherwise.
	 */
	private double[] scalarQueue;
	private HyperArray[] arrayQueue;
	/**
	 * Used only by material delay, to mark the cells whose content has not yet left the delay.
	 */
	private BitSet materialPositions;
	
	/**
	 * Stays negative until the first sample; checkDelayTime compares each newly read delay against
	 * it to detect a change.
	 */
	private double delayTime;
	/**
	 * The write index is kept the required length ahead of the reading index, modulo the ring
	 * length, so their distance encodes the current delay.
	 */
	private int readingIndex;	
	private int nextCellWriteIndex;
	private double nextCellWriteTime;
	/**
	 * Cell times are computed as birthTime plus this index times HTOL rather than by repeated
	 * addition, so rounding does not build up.
	 */
	private long nextCellWriteTimeIndex;

	/**
	 * Starts at negative infinity, so the first shrink is never held back by time.
	 */
	private double nextQueueShrinkMinTime;
	private final double minQueueShrinkInterval;

	/**
	 * NaN means there is no pending sample; otherwise this is the time at which an early sample
	 * was captured into one of the two containers below.
	 */
	private double pendingSampleTime;
	private HyperArray pendingSampleContainerArray;
	private double pendingSampleContainerScalar;

	private final double birthTime;
	private final Dimension[] dimensions;
	private transient Engine engine;

	public VariableDelay(Type type, ActiveObject instance) {
		this(type, instance, (Dimension[]) null);
	}

	/**
	 * A null dimensions array selects scalar mode; any array, even an empty one, selects
	 * HyperArray mode with a reusable container for pending samples.
	 */
	public VariableDelay(Type type, ActiveObject instance, Dimension... dimensions) {
		if (type == null) {
			throw new IllegalArgumentException(Messages.VariableDelay_errorInvalidType);
		}
		if (instance == null) {
			throw new IllegalArgumentException(Messages.VariableDelay_errorInvalidAO);
		}
		this.type = type;
		this.dimensions = dimensions;
		this.delayTime = -1.0;
		this.readingIndex = 0;
		this.nextCellWriteIndex = 0;
		this.pendingSampleTime = Double.NaN;
		this.nextQueueShrinkMinTime = Double.NEGATIVE_INFINITY;
		if (dimensions == null) {
		    this.scalarQueue = new double[0];
		} else {
		    this.arrayQueue = new HyperArray[0];
		    this.pendingSampleContainerArray = new HyperArray(dimensions);
		}
		if (type == Type.MATERIAL_DELAY) {
			this.materialPositions = new BitSet();
		}

		this.engine = instance.getEngine();
		this.HTOL = engine.getHTOL();
		this.htolToleranceToAcceptPendingSample = HTOL * 0.1;
		this.htolToleranceToRejectTime = 2.0 * htolToleranceToAcceptPendingSample;
		this.birthTime = engine.time();
		// Shrinks are spaced by a tenth of the run length when the stop time is finite and after
		// the start; for example, start 0 and stop 100 give 10. Otherwise the spacing is 10000
		// HTOL.
		this.minQueueShrinkInterval = !Double.isInfinite(engine.getStopTime()) && engine.getStopTime() > engine.getStartTime()
				? (engine.getStopTime() - engine.getStartTime()) / 10.0
				: 10000.0 * HTOL;
		this.nextCellWriteTime = this.birthTime;
		this.nextCellWriteTimeIndex = 0;
	}

	public final void storeSample() {
		storeSample(engine.time());
	}

	final void storeSample(double now) {
		// This runs first, so skipped cells are filled and the ring is resized before this sample
		// is placed.
		checkDelayTime(now);
		// samples arriving slightly before the next cell time are kept as pending
		if (now < nextCellWriteTime) {
			// With HTOL 1 and the next cell at 5, a sample at 4.95 becomes pending, while a sample
			// at 4.8 discards any earlier pending one.
			if (now >= nextCellWriteTime - htolToleranceToAcceptPendingSample) {
				recordPendingSample(now);
			} else {
				pendingSampleTime = Double.NaN;
			}
			return;
		}

		// The pending value is used only when this call is more than 0.2 HTOL past the cell time
		// and the pending sample lay within 0.1 HTOL before it. For example, with the cell at 5
		// and a pending sample at 4.95, a call at 5.3 writes the pending value, while a call at
		// 5.1 reads the input afresh.
		if (!(now > nextCellWriteTime + htolToleranceToRejectTime)
				|| !(pendingSampleTime >= nextCellWriteTime - htolToleranceToAcceptPendingSample)) {
			pendingSampleTime = Double.NaN;
		}

		final int currentQueueLength;
		if (dimensions == null) {
			currentQueueLength = scalarQueue.length;
			double inputScalar = Double.isNaN(pendingSampleTime) ? getInput() : pendingSampleContainerScalar;
			// Material delay adds into a cell that still holds material, except the reading cell,
			// whose content leaves now; the other types overwrite.
			if (type != Type.MATERIAL_DELAY || nextCellWriteIndex == readingIndex || !materialPositions.get(nextCellWriteIndex)) {
				scalarQueue[nextCellWriteIndex] = inputScalar;
			} else {
				scalarQueue[nextCellWriteIndex] += inputScalar;
			}
		} else {
			currentQueueLength = arrayQueue.length;
			if (type != Type.MATERIAL_DELAY || nextCellWriteIndex == readingIndex || !materialPositions.get(nextCellWriteIndex)) {
				if (Double.isNaN(pendingSampleTime)) {
					getInput(arrayQueue[nextCellWriteIndex]);
				} else {
					arrayQueue[nextCellWriteIndex].copyFrom(pendingSampleContainerArray);
				}
			} else {
				if (Double.isNaN(pendingSampleTime)) {
					getInput(pendingSampleContainerArray);
				}
				arrayQueue[nextCellWriteIndex].add(pendingSampleContainerArray);
			}
		}
		// The reading cell's content leaves the delay, and the cell just written now holds
		// material.
		if (type == Type.MATERIAL_DELAY) {
			materialPositions.clear(readingIndex);
			materialPositions.set(nextCellWriteIndex);
		}

		// Both indices advance together and keep their distance.
		nextCellWriteIndex = (nextCellWriteIndex + 1) % currentQueueLength;
		readingIndex = (readingIndex + 1) % currentQueueLength;
		advanceNextCellWriteTime();

		// A pending sample used for this cell may still count as early for the following cell if
		// now lies within 0.1 HTOL of that cell's time; otherwise it is dropped.
		if (!Double.isNaN(pendingSampleTime)) {
			if (now >= nextCellWriteTime - htolToleranceToAcceptPendingSample) {
				recordPendingSample(now);
			} else {
				pendingSampleTime = Double.NaN;
			}
		}
	}

	/**
	 * Captures the current input into the pending container and stamps it with now, replacing any
	 * earlier pending sample.
	 */
	private void recordPendingSample(double now) {
		if (dimensions == null) {
			pendingSampleContainerScalar = getInput();
		} else {
			getInput(pendingSampleContainerArray);
		}
		pendingSampleTime = now;

	}

	private void advanceNextCellWriteTime() {
		nextCellWriteTimeIndex += 1;
		nextCellWriteTime = this.birthTime + nextCellWriteTimeIndex * HTOL;
	}

	// fills skipped cells with the latest stored sample
	private void storeLostSamples(double now) {
		// Acts only when now is at least one full HTOL past the next cell time. For example, with
		// HTOL 1, the next cell at 5 and now 7.4, cells 5 and 6 get copies of the cell before
		// them, and cell 7 is left for storeSample. The pending sample is discarded because it
		// belonged to a skipped cell.
		if (now - nextCellWriteTime < HTOL) {
			return;
		}

		pendingSampleTime = Double.NaN;

		do {
			final int currentQueueLength;
			if (dimensions == null) {
				currentQueueLength = scalarQueue.length;
				scalarQueue[nextCellWriteIndex] = scalarQueue[(nextCellWriteIndex + currentQueueLength - 1) % currentQueueLength];
			} else {
				currentQueueLength = arrayQueue.length;
				HyperArray lastest = arrayQueue[(nextCellWriteIndex + currentQueueLength - 1) % currentQueueLength];
				HyperArray next = arrayQueue[nextCellWriteIndex];
				next.copyFrom(lastest);
			}
			if (type == Type.MATERIAL_DELAY) {
				materialPositions.clear(readingIndex);
				materialPositions.set(nextCellWriteIndex);
			}

			nextCellWriteIndex = (nextCellWriteIndex + 1) % currentQueueLength;
			readingIndex = (readingIndex + 1) % currentQueueLength;
			advanceNextCellWriteTime();
		} while (now - nextCellWriteTime >= HTOL);
	}

	/**
	 * Throws on a NaN or infinite delay and treats a negative delay as zero; an unchanged delay
	 * only fills skipped cells.
	 */
	private void checkDelayTime(double now) {
		double newDelayTime = getDelayTime();
		if (Double.isNaN(newDelayTime) || Double.isInfinite(newDelayTime)) {
			throw new RuntimeException(Messages.VariableDelay_errorInvalidDelayTime
					+ newDelayTime);
		}
		if (newDelayTime < 0) {
			newDelayTime = 0;
		}

		if (newDelayTime == this.delayTime) {
			storeLostSamples(now);
			return;
		}

		final int oldRequiredQueueLength;
		if (this.delayTime > 0) {
			oldRequiredQueueLength = getRequiredQueueLength(delayTime);
		} else {
			// A delay of zero or less needs one cell, which matches getRequiredQueueLength(0).
			oldRequiredQueueLength = 1;
		}
		final int newRequiredQueueLength = getRequiredQueueLength(newDelayTime);

		// On the very first sample, at birthTime or later, the whole queue is filled with the initial
		// value before the cells missed since birthTime are stored, and no delay-change adjustment
		// is done.
		if (now == birthTime || this.delayTime < 0) {
			fillInitialValues(newRequiredQueueLength);
			this.delayTime = newDelayTime;
			storeLostSamples(now);
			return;
		}
		// Skipped cells are filled using the old delay's layout before the ring is adjusted for
		// the new delay.
		storeLostSamples(now);

		// When the required length shrinks, exact delay drops the oldest excess samples by
		// advancing the reading index, while the other types pull the write index back so the
		// newest excess cells are overwritten. For example, going from 6 to 4 moves the chosen
		// index by 2.
		if (newRequiredQueueLength < oldRequiredQueueLength) {
			final int currentQueueLength = dimensions == null? scalarQueue.length : arrayQueue.length;
			final int excess = oldRequiredQueueLength - newRequiredQueueLength;
			switch (type) {
				case EXACT_DELAY:
					readingIndex = (readingIndex + excess) % currentQueueLength;
					break;
				case INFORMATION_DELAY:
				case MATERIAL_DELAY:
					nextCellWriteIndex = (nextCellWriteIndex - excess + currentQueueLength) % currentQueueLength;
					if (nextCellWriteIndex < 0) {
						throw new IllegalStateException();
					}
					break;
			}
		}

		// Resizing happens after the shrink adjustment, so the copy that starts at the reading
		// index keeps only cells still in use; the resize also rotates the ring so that the
		// reading index becomes 0.
		final int currentQueueLength = ensureStorageSize(newRequiredQueueLength, now);
		if (newRequiredQueueLength > oldRequiredQueueLength) {

			// When exact delay grows, the reading index moves back by missing cells: the old
			// reading value is copied to the new reading position, and the cells in between get
			// getMissingValue. By default that value is the same oldest sample, so the output
			// holds it for longer.
			int missing = newRequiredQueueLength - oldRequiredQueueLength;
			switch (type) {
				case EXACT_DELAY:
					if (dimensions == null) {
						scalarQueue[(readingIndex - missing + currentQueueLength) % currentQueueLength] = scalarQueue[readingIndex];

						double missingValue = getMissingValue();

						for (int i = missing; i > 0; i--) {
							scalarQueue[readingIndex] = missingValue;
							readingIndex = (readingIndex - 1 + currentQueueLength) % currentQueueLength;
						}
						
					} else {
						arrayQueue[(readingIndex - missing + currentQueueLength) % currentQueueLength].copyFrom(arrayQueue[readingIndex]);

						// The reading cell itself holds the missing value; the default
						// getMissingValue copies the cell onto itself, which leaves it unchanged.
						HyperArray missingValue = arrayQueue[readingIndex];
						getMissingValue(missingValue);
						
						
						readingIndex = (readingIndex - 1 + currentQueueLength) % currentQueueLength;

						for (int i = missing - 1; i > 0; i--) {
							arrayQueue[readingIndex].copyFrom(missingValue);
							readingIndex = (readingIndex - 1 + currentQueueLength) % currentQueueLength;
						}
					}
					break;
				// When information or material delay grows, the write index advances by missing
				// cells. Information delay repeats the newest sample there; material delay writes
				// getMissingValue, which is zero by default, and leaves cells that still hold
				// material untouched.
				case INFORMATION_DELAY:
				case MATERIAL_DELAY:
					HyperArray theSameSample = null;
					if (dimensions == null) {
						double theSame = type == Type.INFORMATION_DELAY ? scalarQueue[(nextCellWriteIndex - 1 + currentQueueLength) % currentQueueLength] : getMissingValue();
						for (int i = missing; i > 0; i--) {
							if (type != Type.MATERIAL_DELAY || !materialPositions.get(nextCellWriteIndex)) {
								scalarQueue[nextCellWriteIndex] = theSame;
							}
							nextCellWriteIndex = (nextCellWriteIndex + 1) % currentQueueLength;
						}
					} else {
						int i;
						// Leading cells that still hold material are skipped and counted as
						// filled, so the first free cell can serve as the template that the rest
						// copy.
						if (type == Type.MATERIAL_DELAY) {
							while (missing > 0 && materialPositions.get(nextCellWriteIndex)) {
								nextCellWriteIndex = (nextCellWriteIndex + 1) % currentQueueLength;
								missing--;
							}
						}
						if (missing > 0) {
							
							theSameSample = arrayQueue[nextCellWriteIndex];

							if (type == Type.MATERIAL_DELAY) {
								getMissingValue(theSameSample);
							} else {
								theSameSample.copyFrom(arrayQueue[(nextCellWriteIndex - 1 + currentQueueLength) % currentQueueLength]);
							}

							nextCellWriteIndex = (nextCellWriteIndex + 1) % currentQueueLength;
							missing--;
							for (i = missing; i > 0; i--) {
								if (type != Type.MATERIAL_DELAY ||  !materialPositions.get(nextCellWriteIndex)) {
									arrayQueue[nextCellWriteIndex].copyFrom(theSameSample);
								}
								nextCellWriteIndex = (nextCellWriteIndex + 1) % currentQueueLength;
							}
						}
					}
					break;
			}
		}

		this.delayTime = newDelayTime;
	}

	/**
	 * For example, a delay of 2.5 with HTOL 1 gives ceil(2.5) + 1 = 4 cells, and a zero delay
	 * gives 1 cell.
	 */
	private int getRequiredQueueLength(double delayTime) {
		return (int) Math.ceil(delayTime / HTOL) + 1;
	}

	/**
	 * Grows the storage when it is too small, or, when mayBeShrunk allows, shrinks it to 1.5 times
	 * the required length plus one; after a shrink, the next shrink waits minQueueShrinkInterval.
	 * Returns the resulting ring length, which callers use for their index arithmetic.
	 */
	private int ensureStorageSize(int newRequiredQueueLength, double now) {

		if (dimensions == null) {
			int currentQueueLength = scalarQueue.length;
			if (newRequiredQueueLength > currentQueueLength) {
				int newQueueLength = calcExpandedCapacity(currentQueueLength, newRequiredQueueLength, now);
				resizeScalarQueueStorage(newQueueLength);
			} else if (mayBeShrunk(currentQueueLength, newRequiredQueueLength, now)) {
				int newQueueLength = calcExpandedStorageSize(newRequiredQueueLength);
				resizeScalarQueueStorage(newQueueLength);
				nextQueueShrinkMinTime = now + minQueueShrinkInterval;
			}
			return scalarQueue.length;
		} else {
			int currentQueueLength = arrayQueue.length;
			if (newRequiredQueueLength > currentQueueLength) {
				int newQueueLength = calcExpandedCapacity(currentQueueLength, newRequiredQueueLength, now);
				resizeArrayQueueStorage(newQueueLength);
			} else if (mayBeShrunk(currentQueueLength, newRequiredQueueLength, now)) {
				int newQueueLength = calcExpandedStorageSize(newRequiredQueueLength);
				resizeArrayQueueStorage(newQueueLength);
				nextQueueShrinkMinTime = now + minQueueShrinkInterval;
			}
			return arrayQueue.length;
		}
	}

	private int calcExpandedStorageSize(int requiredLength) {
		// Integer arithmetic: 4 gives 7 and 1 gives 2.
		int expandedLength = (requiredLength * 3 / 2) + 1;
		return expandedLength;
	}

	/**
	 * Fills every cell with the initial value, growing the ring if needed but never shrinking it.
	 * It then sets the reading index to 0 and the write index newQueueLength cells ahead: a ring
	 * of 7 with a requirement of 4 gives write index 4, while equal sizes give 0, a full ring.
	 */
	private void fillInitialValues(int newQueueLength) {
		int queueLength;

		if (dimensions == null) {
			queueLength = scalarQueue.length;

			if (newQueueLength > queueLength) {
				scalarQueue = new double[newQueueLength];
				queueLength = newQueueLength;
			}
			double initialValue = getInitialValue();
			Arrays.fill(this.scalarQueue, initialValue);
		} else {
			queueLength = arrayQueue.length;

			if (newQueueLength > queueLength) {
				HyperArray[] newQueue = new HyperArray[newQueueLength];
				System.arraycopy(arrayQueue, 0, newQueue, 0, Math.min(arrayQueue.length, newQueue.length));
				for (int i = Math.min(arrayQueue.length, newQueue.length); i < newQueue.length; i++) {
					newQueue[i] = new HyperArray(dimensions);
				}
				arrayQueue = newQueue;
				queueLength = newQueueLength;
			}
			if (queueLength > 0) {
				// The initial value is computed once into cell 0 and copied to the other cells.
				HyperArray initialValue = arrayQueue[0];
				getInitialValue(initialValue);
				for (int i = 1; i < queueLength; i++) {
					arrayQueue[i].copyFrom(initialValue);
				}
			}
		}

		readingIndex = 0;
		nextCellWriteIndex = newQueueLength % queueLength;
		// The first newQueueLength cells start out holding material.
		if (type == Type.MATERIAL_DELAY) {
			materialPositions.set(0, newQueueLength);
		}
	}

	/**
	 * Reallocates the ring and rotates it so the reading index becomes 0 while keeping its
	 * distance to the write index. Before the first sample delayTime is negative, so nothing is
	 * copied. Material marks are rotated first because that step needs the old indices.
	 */
	private void resizeScalarQueueStorage(int newSize) {
		if (type == Type.MATERIAL_DELAY) {
			resizeMaterialPositions(newSize, scalarQueue.length);
		}
		double[] newStorage = new double[newSize];

		if (delayTime >= 0) {
			if (readingIndex < nextCellWriteIndex) {
				// Without material, only the span from the reading index to the write index is
				// needed; material delay copies the whole ring from the reading index on, limited
				// by the new size, because cells beyond the write index may still hold material.
				if (type != Type.MATERIAL_DELAY) {
					int inUseSlice = nextCellWriteIndex - readingIndex;
					System.arraycopy(scalarQueue, readingIndex, newStorage, 0, inUseSlice);
				} else {
					int upperCopySlice = Math.min(scalarQueue.length - readingIndex, newStorage.length);
					System.arraycopy(scalarQueue, readingIndex, newStorage, 0, upperCopySlice);
					int lowerCopySlice = Math.min(readingIndex, newStorage.length - upperCopySlice);
					if (lowerCopySlice > 0) {
						System.arraycopy(scalarQueue, 0, newStorage, upperCopySlice, lowerCopySlice);
					}
				}
				nextCellWriteIndex = (nextCellWriteIndex - readingIndex) % newSize;
				readingIndex = 0;
			} else {
				int inUseSliceA = scalarQueue.length - readingIndex;
				System.arraycopy(scalarQueue, readingIndex, newStorage, 0, inUseSliceA);
				if (type != Type.MATERIAL_DELAY) {
					System.arraycopy(scalarQueue, 0, newStorage, inUseSliceA, nextCellWriteIndex);
				} else {
					int		inUseSliceB = Math.min(readingIndex, newStorage.length - inUseSliceA);
					System.arraycopy(scalarQueue, 0, newStorage, inUseSliceA, inUseSliceB);
				}
				nextCellWriteIndex = (nextCellWriteIndex + inUseSliceA) % newSize;
				readingIndex = 0;
			}
		}
		scalarQueue = newStorage;
	}

	/**
	 * Moves the HyperArray objects themselves, not their contents, copying from the reading index
	 * on as far as the new size allows; every slot left unfilled gets a new HyperArray with the
	 * stored dimensions.
	 */
	private void resizeArrayQueueStorage(int newSize) {
		if (type == Type.MATERIAL_DELAY) {
			resizeMaterialPositions(newSize, arrayQueue.length);
		}
		HyperArray[] newStorage = new HyperArray[newSize];

		int inUsedSize = 0;
		if (delayTime >= 0) {
			if (readingIndex < nextCellWriteIndex) {
				int upperCopySlice = Math.min(arrayQueue.length - readingIndex, newStorage.length);
				System.arraycopy(arrayQueue, readingIndex, newStorage, 0, upperCopySlice);
				int lowerCopySlice = Math.min(readingIndex, newStorage.length - upperCopySlice);
				if (lowerCopySlice > 0) {
					System.arraycopy(arrayQueue, 0, newStorage, upperCopySlice, lowerCopySlice);
				}
				nextCellWriteIndex = (nextCellWriteIndex - readingIndex) % newSize;
				readingIndex = 0;
				inUsedSize = upperCopySlice + lowerCopySlice;
			} else {
				int upperCopySlice = arrayQueue.length - readingIndex;
				System.arraycopy(arrayQueue, readingIndex, newStorage, 0, upperCopySlice);
				int lowerCopySlice = Math.min(readingIndex, newStorage.length - upperCopySlice);
				System.arraycopy(arrayQueue, 0, newStorage, upperCopySlice, lowerCopySlice);
				nextCellWriteIndex = (nextCellWriteIndex + upperCopySlice) % newSize;
				readingIndex = 0;
				inUsedSize = upperCopySlice + lowerCopySlice;
			}
		}
		arrayQueue = newStorage;
		for (int i = inUsedSize; i < arrayQueue.length; i++) {
			arrayQueue[i] = new HyperArray(dimensions);
		}
	}

	/**
	 * Rotates the material marks the same way as the cells, so the reading index's bit lands at 0
	 * and the low cells follow the high ones; BitSet.get(from, to) returns that range shifted down
	 * to 0.
	 */
	private void resizeMaterialPositions(int newSize, int oldSize) {
		BitSet newMaterialPositions;
		if (readingIndex < nextCellWriteIndex) {
			int upperCopySlice = Math.min(oldSize - readingIndex, newSize);
			newMaterialPositions = materialPositions.get(readingIndex, readingIndex + upperCopySlice);
			int lowerCopySlice = Math.min(readingIndex, newSize - upperCopySlice);
			if (lowerCopySlice > 0) {
				for (int i = materialPositions.nextSetBit(0); i >= 0 && i < lowerCopySlice; i = materialPositions.nextSetBit(i + 1)) {
					newMaterialPositions.set(upperCopySlice + i);
				}
			}
		} else {
			int upperCopySlice = oldSize - readingIndex;
			newMaterialPositions = materialPositions.get(readingIndex, oldSize);
			int lowerCopySlice = Math.min(readingIndex, newSize - upperCopySlice);
			if (lowerCopySlice > 0) {
				for (int i = materialPositions.nextSetBit(0); i >= 0 && i < lowerCopySlice; i = materialPositions.nextSetBit(i + 1)) {
					newMaterialPositions.set(upperCopySlice + i);
				}
			}
		}
		materialPositions = newMaterialPositions;
	}

	/**
	 * Allows a shrink only when the required length is under a third of the current length (9 of
	 * 30 qualifies, 10 does not) and the shrink time has come. For material delay it also refuses
	 * while the in-use span is longer than required or any marked cell lies outside that span,
	 * since a resize keeps only cells from the reading index on.
	 */
	private boolean mayBeShrunk(int currentQueueLength, int newRequiredQueueLength, double now) {
		if (newRequiredQueueLength >= currentQueueLength / 3 || !(now >= nextQueueShrinkMinTime)) {
			return false;
		}
		if (type != Type.MATERIAL_DELAY) {
			return true;
		} else {
			if (readingIndex < nextCellWriteIndex) {
				if (nextCellWriteIndex - readingIndex > newRequiredQueueLength) {
					return false;
				} else if (materialPositions.nextSetBit(nextCellWriteIndex) >= 0) {
					return false;
				} else if (materialPositions.nextSetBit(0) >= 0 && materialPositions.nextSetBit(0) < readingIndex) {
					return false;
				} else {
					return true;
				}
			} else {
				if (nextCellWriteIndex + currentQueueLength - readingIndex > newRequiredQueueLength) {
					return false;
				} else if (materialPositions.nextSetBit(nextCellWriteIndex) >= 0 && materialPositions.nextSetBit(nextCellWriteIndex) < readingIndex) {
					return false;
				} else {
					return true;
				}
			}
		}
	}

	private int calcExpandedCapacity(int currentQueueLength, int newRequiredQueueLength, double now) {
	    // Exact delay that has not yet passed its birth time gets exactly the required length.
	    // Otherwise the ring grows by half plus one, or to the required length if that is larger:
	    // current 4 and required 5 give 7, while current 0 and required 10 give 10.
	    if (type == Type.EXACT_DELAY && !(now > birthTime)) {
			return newRequiredQueueLength;
		}
		int expandedLength = calcExpandedStorageSize(currentQueueLength);
		if (expandedLength < newRequiredQueueLength) {
			expandedLength = newRequiredQueueLength;
		}
		return expandedLength;
	}

	/**
	 * This default throws, so a scalar-mode subclass must override it; the HyperArray variant
	 * below has the same rule for array mode.
	 */
	public double getInput() {
		throw new RuntimeException(Messages.VariableDelay_errorInputNotSpecified);
	}

	public double getInitialValue() {
		return 0.0;
	}


	/**
	 * Supplies the value for cells added when the delay grows: the oldest stored sample for exact
	 * delay, and zero otherwise.
	 */
	public double getMissingValue() {
		return type == Type.EXACT_DELAY? scalarQueue[readingIndex] : 0.0;
	}
	public void getInput(HyperArray value) {
		throw new RuntimeException(Messages.VariableDelay_errorInputNotSpecified);
	}

	/**
	 * Zero-fills the array returned by getData.
	 */
	public void getInitialValue(HyperArray value) {
		double[] data = value.getData();
		Arrays.fill(data, 0.0);
	}


	public void getMissingValue(HyperArray value) {
		if (type == Type.EXACT_DELAY) {
			value.copyFrom(arrayQueue[readingIndex]);
		} else {
			Arrays.fill(value.getData(), 0.0);
		}
	}
	public abstract double getDelayTime();
	public final double getScalar() {
		// Before the first sample, this lazily creates a one-cell ring holding the initial value;
		// fillInitialValues later overwrites that cell.
		if (delayTime < 0) {
			if (scalarQueue.length == 0) {
				scalarQueue = new double[1];
				scalarQueue[0] = getInitialValue();
			}
			return scalarQueue[0];
		}

		double now = engine.time();
		int currentQueueLength = scalarQueue.length;
		int readAtIndex = getActualReadingIndex(now, currentQueueLength);
		double res = scalarQueue[readAtIndex];
		return res;
	}

	/**
	 * Returns the stored HyperArray object itself, not a copy.
	 */
	public final HyperArray getArray() {
		if (delayTime < 0) {
			if (arrayQueue.length == 0) {
				arrayQueue = new HyperArray[] { new HyperArray(dimensions) };
				HyperArray res = arrayQueue[0];
				getInitialValue(res);
			}
			return arrayQueue[0];
		}

		double now = engine.time();
		int currentQueueLength = arrayQueue.length;
		int readAtIndex = getActualReadingIndex(now, currentQueueLength);
		HyperArray res = arrayQueue[readAtIndex];
		return res;
	}

	/**
	 * Chooses the cell to read at now. It stays at the reading index while now is before the next
	 * cell time; otherwise it moves one cell further for the first cell time reached and one more
	 * for each further full HTOL, but never past the newest cell written. For example, with HTOL
	 * 1, the next cell at 5 and now 6.5, it reads two cells after the reading index.
	 */
	private int getActualReadingIndex(double now, int currentQueueLength) {
		int readAtIndex;
		double excess = now - nextCellWriteTime;
		if (excess < 0) {
			readAtIndex = readingIndex;
		} else {
			readAtIndex = readingIndex;
			while (true) {
				readAtIndex = (readAtIndex + 1) % currentQueueLength;
				if (readAtIndex == nextCellWriteIndex) {
					readAtIndex = (nextCellWriteIndex - 1 + currentQueueLength) % currentQueueLength;
					break;
				}
				excess -= HTOL;
				if (!(excess >= 0)) {
					break;
				}

			}
		}
		return readAtIndex;
	}

	/**
	 * The engine field is transient, so it is reattached from the snapshot stream after the
	 * default fields are read.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		engine = SnapshotInputStream.getEngine(ois);
	}
}
