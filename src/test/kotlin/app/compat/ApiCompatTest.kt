/*
 * Checks that the ApiCompat wrappers give the platform's own results: a ULocale built from nl and
 * NL prints nl_NL, and a German and French list gives de,fr.
 */
package app.compat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ApiCompatTest {
  @Test
  fun localeWrappersForwardToThePlatform() {
    assertEquals("nl_NL", ApiCompat.newUlocaleBuilder().setLanguage("nl").setRegion("NL").build().toString())
    assertEquals("de,fr", ApiCompat.newLocaleList(arrayOf(Locale.GERMAN, Locale.FRENCH)).toLanguageTags())
  }
}
