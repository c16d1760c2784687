package csdk.gluapptracking.util;

/**
 * A callback taking two arguments.
 */
public interface IAction2<T1, T2> {
    void apply(T1 arg0, T2 arg1);
}
