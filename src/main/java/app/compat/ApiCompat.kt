/*
 * Builds ICU locale builders and platform locale lists, and passes autofill hints to the three
 * card input views, so callers reach these APIs through one object.
 */
package app.compat

import android.icu.util.ULocale
import android.os.LocaleList
import com.adyen.checkout.card.ui.CardNumberInput
import com.adyen.checkout.card.ui.ExpiryDateInput
import com.adyen.checkout.card.ui.SecurityCodeInput
import java.util.Locale

object ApiCompat {
    fun newUlocaleBuilder(): ULocale.Builder = ULocale.Builder()
    /**
     * The array is spread into the vararg constructor, so the list keeps the array's order.
     */
    fun newLocaleList(locales: Array<Locale>): LocaleList = LocaleList(*locales)

    /**
     * Hints are spread into the vararg setter unchanged, nulls included; the two overloads below
     * do the same.
     */
    fun setAutofillHints(input: CardNumberInput, hints: Array<String?>) {
        input.setAutofillHints(*hints)
    }

    fun setAutofillHints(input: ExpiryDateInput, hints: Array<String?>) {
        input.setAutofillHints(*hints)
    }

    fun setAutofillHints(input: SecurityCodeInput, hints: Array<String?>) {
        input.setAutofillHints(*hints)
    }

    /**
     * Has no effect when called.
     */
    fun doNothing() {
    }
}
