package vg.lib.operation;

/**
 * Functional result-able interface for operation that accepts three
 * arguments. Returns result.
 *
 * @param <Arg1>       first argument
 * @param <Arg2>       second argument
 * @param <Arg3>       third argument
 * @param <ResultType> the result type
 */
@FunctionalInterface
public interface OperationWithThreeArgs<Arg1, Arg2, Arg3, ResultType> {
  ResultType execute(Arg1 arg1, Arg2 arg2, Arg3 arg3);
}
