package vg.lib.operation;

/**
 * Functional non-result-able interface.
 */
@FunctionalInterface
public interface Procedure {
  void execute();
}
