/*
 * Gives a fragment a delegate that holds a value while the fragment's view exists. The value is
 * cleared when the view's lifecycle reaches ON_DESTROY, and reading it when unset throws.
 */
package org.readium.r2.testapp.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property of a Fragment whose value is dropped when the fragment's view is destroyed. */
fun <T : Any> Fragment.viewLifecycle(): ReadWriteProperty<Fragment, T> =
    object : ReadWriteProperty<Fragment, T> {
        private var value: T? = null

        override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
            value ?: throw IllegalStateException("${property.name} is only set while the view exists")

        override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
            this.value = value
            // viewLifecycleOwner throws when no view exists, so the value must be set between
            // onCreateView and onDestroyView; each set adds one more observer.
            thisRef.viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) this.value = null
            })
        }
    }
