/* Stand-in for the integration server's enum helper (host API, not part of the adapters). */
package emds.util;

/** Static enum utilities. */
public final class Enums {

	private Enums() {
	}

	/**
	 * Returns the constant of the enum type with the given ordinal.
	 *
	 * @throws IllegalArgumentException if the ordinal is out of range
	 */
	public static <E extends Enum<E>> E fromOrdinal(int ordinal, Class<E> type) {
		E[] constants = type.getEnumConstants();
		if (ordinal < 0 || ordinal >= constants.length) {
			throw new IllegalArgumentException("No constant with ordinal " + ordinal + " in " + type.getName());
		}
		return constants[ordinal];
	}
}
