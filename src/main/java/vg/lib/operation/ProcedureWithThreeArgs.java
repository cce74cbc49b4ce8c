package vg.lib.operation;

/**
 * Functional non-result-able interface that accepts three arguments
 *
 * @param <Arg1> first argument
 * @param <Arg2> second argument
 * @param <Arg3> third argument
 */
@FunctionalInterface
public interface ProcedureWithThreeArgs<Arg1, Arg2, Arg3> {
  void execute(Arg1 arg1, Arg2 arg2, Arg3 arg3);
}
