/*
 * Declares an empty public class with no fields or methods, holding no state.
 */
package com.adyen.checkout.qrcode;

public class TimerDataHelper {
}
