package vg.lib.operation;

/**
 * Functional result-able interface for operation that returns result
 *
 * @param <ResultType> the result type
 */
@FunctionalInterface
public interface Operation<ResultType> {
  ResultType execute();
}
