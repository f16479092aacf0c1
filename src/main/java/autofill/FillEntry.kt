/*
 * One stored credential; its label prefixes both suggestions built from it.
 */
package autofill

class FillEntry {
    var label: String = ""
    var username: String = ""
    var password: String = ""
}
