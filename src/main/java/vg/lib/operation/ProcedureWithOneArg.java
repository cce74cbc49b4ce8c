package vg.lib.operation;

/**
 * Functional non-result-able interface that accepts one argument.
 *
 * @param <Arg1> first argument
 */
@FunctionalInterface
public interface ProcedureWithOneArg<Arg1> {
  void execute(Arg1 arg1);
}
