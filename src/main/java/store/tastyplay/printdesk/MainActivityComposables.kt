/*
 * Keeps the main screen's fixed UI pieces as composable lambdas. Each one is created once when the
 * object initializes, so every caller gets the same instance rather than a new lambda. Labels with
 * a RowScope receiver fit button-style content slots. The plain composable texts fit title or body
 * slots.
 */
package store.tastyplay.printdesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MainActivityComposables {

    val printAppContent: @Composable () -> Unit = { PrintApp() }

    /**
     * This lambda reads printAppContent only when it runs, after the object has set up both
     * values. As a result, PrintApp is drawn inside ProShell.
     */
    val proShellContent: @Composable () -> Unit = { ProShell(content = printAppContent) }

    val demoLabel: @Composable RowScope.() -> Unit = { Text("Пример DEMO") }

    val fromGcodeLabel: @Composable RowScope.() -> Unit = { Text("Из G-code") }

    val addMaterialLabel: @Composable RowScope.() -> Unit = { Text("+ Материал") }

    val addPrinterLabel: @Composable RowScope.() -> Unit = { Text("+ Принтер") }

    val editLabel: @Composable RowScope.() -> Unit = { Text("Править") }

    val deleteLabel: @Composable RowScope.() -> Unit = { Text("Удалить") }

    val openCalcLabel: @Composable RowScope.() -> Unit = { Text("Открыть расчёт") }

    val appPolicyLabel: @Composable RowScope.() -> Unit = { Text("Политика приложения") }

    val closeDialogLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

    val applyLabel: @Composable RowScope.() -> Unit = { Text("Подставить") }

    val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

    val gcodeDataText: @Composable () -> Unit = { Text("Данные из G-code") }

    val closeRecordLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

    val deleteRecordLabel: @Composable RowScope.() -> Unit = { Text("Удалить запись") }

    /**
     * Several values here have the same text ("Удалить", "Отмена", "Закрыть"), but each is its own
     * val. Changing one label's wording does not change the others.
     */
    val deleteRecordConfirmLabel: @Composable RowScope.() -> Unit = { Text("Удалить") }

    val cancelRecordLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

    val deleteRecordQuestionText: @Composable () -> Unit = { Text("Удалить запись?") }

    val deleteRecordWarningText: @Composable () -> Unit = { Text("Удалится только эта локальная запись. Остальные расчёты и исходные файлы сохранятся.") }

    val replaceBookLabel: @Composable RowScope.() -> Unit = { Text("Заменить книгу") }

    val cancelReplaceLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

    val replaceBookQuestionText: @Composable () -> Unit = { Text("Заменить текущую книгу?") }
}
