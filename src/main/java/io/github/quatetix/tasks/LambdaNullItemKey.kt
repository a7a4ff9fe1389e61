/*
 * A function object that returns null for any item it receives.
 */
package io.github.quatetix.tasks

object LambdaNullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
