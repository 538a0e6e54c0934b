// Stand-in for androidx.databinding's BaseObservable (databinding-runtime, not served here): the
// base class of User, which binds no views.
package androidx.databinding

/**
 * Empty, unlike databinding's BaseObservable, which registers and notifies property-change
 * callbacks.
 */
open class BaseObservable
