/*
 * Declares an empty abstract class with no members or behavior.
 */
package cn.wellevik.petgarden;

public abstract class ResourceEntryBase {}
