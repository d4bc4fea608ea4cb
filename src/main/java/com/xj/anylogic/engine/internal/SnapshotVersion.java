/*
 * Immutable major.minor snapshot format version, with value equality, ordering and a compatibility
 * test. CURRENT_VER is 1.1.
 */
package com.xj.anylogic.engine.internal;

/**
 * Версия формата снимков.
 */
public final class SnapshotVersion implements Comparable<SnapshotVersion> {

	/**
	 * Версия 1.0
	 */
	public static final SnapshotVersion VER_1_0 = new SnapshotVersion(1, 0);
	/**
	 * Версия 1.1
	 */
	public static final SnapshotVersion VER_1_1 = new SnapshotVersion(1, 1);

	public static final SnapshotVersion CURRENT_VER = VER_1_1;

	private final int majorVersion;
	private final int minorVersion;

	public SnapshotVersion(int majorVersion, int minorVersion) {
		super();
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For 1.1 this gives 31*(31+1)+1 = 993.
		result = prime * result + majorVersion;
		result = prime * result + minorVersion;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SnapshotVersion other = (SnapshotVersion) obj;
		if (majorVersion != other.majorVersion) {
			return false;
		}
		if (minorVersion != other.minorVersion) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return majorVersion + "." + minorVersion;
	}

	@Override
	public int compareTo(SnapshotVersion another) {
		// Orders by major version first and uses minor only on a tie, so 1.1 comes after 1.0 and
		// before 2.0. Comparing the ints through Double avoids overflow from subtraction.
		int result = Double.compare(majorVersion, another.majorVersion);
		if (result != 0) {
			return result;
		}
		result = Double.compare(minorVersion, another.minorVersion);
		return result;
	}

	public boolean before(SnapshotVersion another) {
		if (compareTo(another) < 0) {
			return true;
		}
		return false;
	}

	public boolean after(SnapshotVersion another) {
		if (compareTo(another) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * True when this version is equal to or later than another.
	 */
	public boolean since(SnapshotVersion another) {
		return !before(another);
	}

	/**
	 * Проверка совместимости с другой версией
	 * 
	 * @param other другая версия
	 * @return <code>true</code>, если старшие номера версий совпадают, а младший номер этой версии
	 *         не меньше младшего номера версии <code>other</code>
	 */
	public boolean isCompatibleWith(SnapshotVersion other) {
		// Compatibility is one-way. 1.1 is compatible with 1.0, but 1.0 is not compatible with
		// 1.1, and 2.0 is not compatible with 1.1.
		return majorVersion == other.majorVersion && minorVersion >= other.minorVersion;
	}
}
