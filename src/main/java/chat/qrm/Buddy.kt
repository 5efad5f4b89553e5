/*
 * Holds a buddy's address and a legacy nickname, which defaults to empty.
 */
package chat.qrm

data class Buddy(val address: String, val legacyNickname: String = "")
