/*
 * A ByteArrayBuffer under its own type, adding no members.
 */
package PelveBex;

class IoBuffer extends ByteArrayBuffer {
}
