/*
 * Declares an empty public class with no fields or methods, holding no state.
 */
package nl.valleren.otpretriever;

public class RNOtpRetrieverModuleHelper {
}
