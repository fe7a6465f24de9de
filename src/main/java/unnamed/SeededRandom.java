/*
 * Linear congruential generator over a 48-bit state; next(bits) advances the state and returns its
 * top bits.
 */
package unnamed;

/**
 * Seed-based pseudo-random generator.
 */
public final class SeededRandom {
    private long seed;

    public SeededRandom() {
        this(System.currentTimeMillis());
    }

    public SeededRandom(long seedValue) {
        setSeed(seedValue);
    }

    public final synchronized void setSeed(long seedValue) {
        // The seed is scrambled with the multiplier and masked to 48 bits.
        this.seed = (seedValue ^ 0x5deece66dL) & 0xffffffffffffL;
    }

    public final synchronized int next(int bits) {
        this.seed = (this.seed * 0x5deece66dL + 11L) & 0xffffffffffffL;
        return (int) (this.seed >>> 48 - bits);
    }

    public final int nextInt() {
        return this.next(32);
    }

    public final int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        // For powers of two the high bits are scaled directly.
        if ((bound & -bound) == bound) {
            return (int) ((bound * (long) this.next(31)) >> 31);
        }
        int value;
        int remainder;
        do {
            value = this.next(31);
            remainder = value % bound;
        } while (value - remainder + (bound - 1) < 0);
        return remainder;
    }
}
