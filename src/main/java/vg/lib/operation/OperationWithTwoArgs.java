package vg.lib.operation;

/**
 * Functional result-able interface for operation that accepts two
 * arguments. Returns result.
 *
 * @param <Arg1>       first argument
 * @param <Arg2>       second argument
 * @param <ResultType> the result type
 */
@FunctionalInterface
public interface OperationWithTwoArgs<Arg1, Arg2, ResultType> {
  ResultType execute(Arg1 arg1, Arg2 arg2);
}
