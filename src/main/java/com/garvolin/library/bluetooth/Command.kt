/*
 * Holds a command's vendor id, command id, optional payload and bytes.
 */
package com.garvolin.library.bluetooth

data class Command(var vendorId: Int, var commandId: Int, var payload: ByteArray?, var bytes: ByteArray) {

}
