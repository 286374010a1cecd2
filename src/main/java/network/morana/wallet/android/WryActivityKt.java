/*
 * Declares an empty final class with no members or behaviour.
 */
package network.morana.wallet.android;

public final class WryActivityKt {}
