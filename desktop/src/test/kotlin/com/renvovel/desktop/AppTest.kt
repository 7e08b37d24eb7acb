/*
 * Drives the whole desktop UI against an in-process API stub. It starts from an empty settings
 * directory, with the stub's address stored and no saved country. It opens the country picker,
 * chooses a country and checks that the choice is persisted. It then visits the account tab, which
 * shows the paywall because the stub grants no access, and returns to the connection tab, which
 * shows the disconnected state.
 */
package com.renvovel.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.renvovel.stubs.FelsApiStub
import java.io.File
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class AppTest {
    @Test
    fun appShowsBothTabsTheCountryListAndThePaywall() {
        val stub = FelsApiStub().start()
        // Wipes ~/.felsvpn so no earlier token, device id or settings leak into this run.
        File(System.getProperty("user.home"), ".felsvpn").deleteRecursively()
        DesktopProfileStore.setApiUrl(stub.baseUrl)
        DesktopProfileStore.setSavedProxy("")
        try {
            runComposeUiTest {
                setContent { App() }
                fun shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
                // The long timeout covers the first country list fetch. "Германия" is the stub's
                // first country, so it is the default selection shown on the button.
                waitUntil(timeoutMillis = 15_000) { shown("Германия") }
                onNodeWithText("Германия").performClick()
                waitUntil(timeoutMillis = 5_000) { shown("Нидерланды") && shown("Финляндия") }
                onNodeWithText("Нидерланды").performClick()
                // Waits on the store rather than the screen, proving that the pick is saved and
                // not just displayed.
                waitUntil(timeoutMillis = 5_000) { DesktopProfileStore.savedProxy() == "NL" }
                onNodeWithText("Аккаунт").performClick()
                // The stub never grants access on its own, so an unpaid account must show both the
                // inactive notice and the link-device action.
                waitUntil(timeoutMillis = 15_000) { shown("Подписка неактивна") && shown("Добавить устройство") }
                onNodeWithText("Подключение").performClick()
                waitUntil(timeoutMillis = 5_000) { shown("Отключено") }
            }
        } finally {
            stub.stop()
        }
    }
}
