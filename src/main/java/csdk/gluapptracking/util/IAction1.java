package csdk.gluapptracking.util;

/**
 * A callback taking one argument.
 */
public interface IAction1<T> {
    void apply(T arg);
}
