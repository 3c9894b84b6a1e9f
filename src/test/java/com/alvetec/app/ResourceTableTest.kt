/*
 * Uses reflection over every nested type of the committed R class to check that each id resolves,
 * in the runtime resource table, to a resource of the same type and name.
 */
package com.alvetec.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceTableTest {

    /** Every id in the committed R must name the same resource in the aapt-built table. */
    @Test
    fun everyCommittedIdMatchesTheResourceTable() {
        val res = RuntimeEnvironment.getApplication().resources
        var checked = 0
        // Each nested class of R is one resource type, and its fields hold that type's ids.
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                assertEquals("type of ${type.simpleName}.${field.name}", type.simpleName, res.getResourceTypeName(id))
                // Entry names can hold dots where the matching R field has underscores, so dots
                // are replaced before comparing.
                assertEquals("name of 0x${Integer.toHexString(id)}", field.name, res.getResourceEntryName(id).replace('.', '_'))
                checked++
            }
        }
        // Makes the test fail if the loops checked few or no fields.
        assertTrue(checked > 400)
    }
}
