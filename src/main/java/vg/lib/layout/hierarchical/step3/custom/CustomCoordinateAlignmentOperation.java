/*
 * Declares a class with no fields or methods.
 */
package vg.lib.layout.hierarchical.step3.custom;

public class CustomCoordinateAlignmentOperation {

}
