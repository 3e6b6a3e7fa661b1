/*
 * An alert with its id and text, whose toString gives only the text.
 */
package pt.velmenia.radio

data class AlertItem(val id: String, val text: String) {
    override fun toString() = text
}
