/*
 * Lists the four delivery states a message can be in.
 */
package chat.qrm

enum class DeliveryState { Sending, Pending, Delivered, Undelivered }
