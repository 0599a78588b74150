package unnamed;

/**
 * A slot of LogConfig; no member of it is called yet.
 */
public interface Limiter {
}
