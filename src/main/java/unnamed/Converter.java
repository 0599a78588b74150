package unnamed;

/**
 * A slot of LogConfig, keyed by the class it handles; no member of it is called yet.
 */
public interface Converter<T> {
}
