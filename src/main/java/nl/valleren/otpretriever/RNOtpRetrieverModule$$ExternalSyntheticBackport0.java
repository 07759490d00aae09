/*
 * Declares an empty final class with no members.
 */
package nl.valleren.otpretriever;

public final class RNOtpRetrieverModule$$ExternalSyntheticBackport0 {}
