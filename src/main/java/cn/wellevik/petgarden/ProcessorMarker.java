/*
 * Declares an empty abstract class with no members or behaviour.
 */
package cn.wellevik.petgarden;

public abstract class ProcessorMarker {
}
