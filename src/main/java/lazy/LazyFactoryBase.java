/*
 * Adds nothing to LazyKt; createLazy stays reachable through this type.
 */
package lazy;

abstract class LazyFactoryBase extends LazyKt {
}
