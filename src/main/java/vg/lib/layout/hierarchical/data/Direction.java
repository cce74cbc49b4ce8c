/*
 * Lists the direction kinds, including combined ones such as BOTH_AND_TOP, plus UNKNOWN and ALL.
 */
package vg.lib.layout.hierarchical.data;

public enum Direction {
    TOP,
    BOTTOM,
    BOTH,
    BOTH_AND_TOP,
    BOTH_AND_BOTTOM,
    UNKNOWN,
    ALL
}
