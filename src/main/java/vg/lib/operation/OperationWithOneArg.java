package vg.lib.operation;

/**
 * Functional result-able interface for operation that accepts one argument
 * and returns result.
 *
 * @param <Arg1>       first argument
 * @param <ResultType> the result type
 */
@FunctionalInterface
public interface OperationWithOneArg<Arg1, ResultType> {
  ResultType execute(Arg1 arg1);
}
