/*
 * Declares an empty package-private subclass that adds no members to PupTerminalEncoder.
 */
package es.lorlavan.paysys.PUP;

class PupRequestBuilder extends PupTerminalEncoder {
}
