/*
 * Holds five fixed Compose content lambdas for the refund screen: a back-arrow icon, the
 * optional-reason label, the minus and plus button labels, and the done button label. Each is
 * built once into a static field and handed out through a getter, so every call site receives the
 * same instance. Each field wraps a static body method through composableLambdaInstance under its
 * own integer key. That body asks the composer whether it may skip, records trace events only
 * while tracing is on, and emits one icon or text through RefundScreenContentKt. The
 * three-argument lambdas also receive the RowScope of the button they fill.
 */
package com.garnevel.fullservice.lite.ui.refund;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.filled.ArrowBackKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.garnevel.fullservice.lite.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

/** Composable lambdas of RefundScreen held as singletons. */
public final class ComposableSingletons$RefundScreenKt {

    /**
     * Shared instance through which callers reach the getters; the lambda fields themselves are
     * static, so they exist once per class load.
     */
    public static final ComposableSingletons$RefundScreenKt INSTANCE = new ComposableSingletons$RefundScreenKt();

    /**
     * The integer key given here is the same one passed to traceEventStart in backIcon$lambda$0,
     * so the trace events carry the lambda's key.
     */
    private static Function2<Composer, Integer, Unit> backIcon = (Function2) ComposableLambdaKt.composableLambdaInstance(-1916058216, false, new Function2() {
        @Override
        public final Object invoke(Object composer, Object changed) {
            // The adapter unboxes the Integer change flags before calling the static body; a null
            // flags object would fail at intValue with a NullPointerException.
            return ComposableSingletons$RefundScreenKt.backIcon$lambda$0((Composer) composer, ((Integer) changed).intValue());
        }
    });

    private static Function2<Composer, Integer, Unit> reasonLabel = (Function2) ComposableLambdaKt.composableLambdaInstance(-318043008, false, new Function2() {
        @Override
        public final Object invoke(Object composer, Object changed) {
            return ComposableSingletons$RefundScreenKt.reasonLabel$lambda$0((Composer) composer, ((Integer) changed).intValue());
        }
    });

    /**
     * The Function3 form adds the RowScope receiver of the OutlinedButton whose content this
     * lambda supplies.
     */
    private static Function3<RowScope, Composer, Integer, Unit> minusText = (Function3) ComposableLambdaKt.composableLambdaInstance(-1972255636, false, new Function3() {
        @Override
        public final Object invoke(Object scope, Object composer, Object changed) {
            return ComposableSingletons$RefundScreenKt.minusText$lambda$0((RowScope) scope, (Composer) composer, ((Integer) changed).intValue());
        }
    });

    private static Function3<RowScope, Composer, Integer, Unit> plusText = (Function3) ComposableLambdaKt.composableLambdaInstance(702360277, false, new Function3() {
        @Override
        public final Object invoke(Object scope, Object composer, Object changed) {
            return ComposableSingletons$RefundScreenKt.plusText$lambda$0((RowScope) scope, (Composer) composer, ((Integer) changed).intValue());
        }
    });

    private static Function3<RowScope, Composer, Integer, Unit> doneText = (Function3) ComposableLambdaKt.composableLambdaInstance(-1852968101, false, new Function3() {
        @Override
        public final Object invoke(Object scope, Object composer, Object changed) {
            return ComposableSingletons$RefundScreenKt.doneText$lambda$0((RowScope) scope, (Composer) composer, ((Integer) changed).intValue());
        }
    });

    static final Unit backIcon$lambda$0(Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "C69@3342L38,69@3279L102:RefundScreen.kt#klqh9j");
        // shouldExecute gets whether the change flags masked with 3 differ from 2, plus the lowest
        // flag bit; when it returns false, skipToGroupEnd keeps the content emitted earlier and
        // nothing below runs.
        if (!$composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            $composer.skipToGroupEnd();
        } else {
            // traceEventStart and traceEventEnd run only while a trace is in progress, and each
            // start is matched by an end in the same branch.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1916058216, $changed, -1, "com.garnevel.fullservice.lite.ui.refund.ComposableSingletons$RefundScreenKt.lambda$-1916058216.<anonymous> (RefundScreen.kt:69)");
            }
            // The receipts_back string is the icon's content description for accessibility. Modifier
            // and tint take their defaults.
            RefundScreenContentKt.RefundSingletonIcon(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), StringResources_androidKt.stringResource(R.string.receipts_back, $composer, 0), $composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        // Returns Unit so that the Function2 adapter has an object to hand back.
        return Unit.INSTANCE;
    }

    /**
     * Each call returns the same stored lambda rather than building a new one, so callers compare
     * equal across recompositions.
     */
    public final Function2<Composer, Integer, Unit> getBackIcon() {
        return backIcon;
    }

    static final Unit reasonLabel$lambda$0(Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "C141@6870L49,141@6865L55:RefundScreen.kt#klqh9j");
        if (!$composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-318043008, $changed, -1, "com.garnevel.fullservice.lite.ui.refund.ComposableSingletons$RefundScreenKt.lambda$-318043008.<anonymous> (RefundScreen.kt:141)");
            }
            // Only the text is supplied, and all other Text parameters take their defaults.
            RefundScreenContentKt.RefundSingletonText(StringResources_androidKt.stringResource(R.string.receipts_reason_optional, $composer, 0), $composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    public final Function2<Composer, Integer, Unit> getReasonLabel() {
        return reasonLabel;
    }

    static final Unit minusText$lambda$0(RowScope rowScope, Composer $composer, int $changed) {
        // A null RowScope is rejected with an exception that names the receiver parameter, before
        // any composer call.
        Intrinsics.checkNotNullParameter(rowScope, "$this$OutlinedButton");
        ComposerKt.sourceInformation($composer, "C199@9761L9:RefundScreen.kt#klqh9j");
        // The three-argument bodies mask the flags with 17 instead of 3 and compare against 16; as
        // above, a false result keeps the earlier content.
        if (!$composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1972255636, $changed, -1, "com.garnevel.fullservice.lite.ui.refund.ComposableSingletons$RefundScreenKt.lambda$-1972255636.<anonymous> (RefundScreen.kt:199)");
            }
            // The minus label is a literal rather than a string resource, and it is passed with
            // change flags 6 instead of the 0 used for resource text.
            RefundScreenContentKt.RefundSingletonText("−", $composer, 6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getMinusText() {
        return minusText;
    }

    static final Unit plusText$lambda$0(RowScope rowScope, Composer $composer, int $changed) {
        Intrinsics.checkNotNullParameter(rowScope, "$this$OutlinedButton");
        ComposerKt.sourceInformation($composer, "C209@10281L9:RefundScreen.kt#klqh9j");
        if (!$composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(702360277, $changed, -1, "com.garnevel.fullservice.lite.ui.refund.ComposableSingletons$RefundScreenKt.lambda$702360277.<anonymous> (RefundScreen.kt:209)");
            }
            // The plus label follows the same pattern as the minus label: a fixed literal passed
            // with change flags 6.
            RefundScreenContentKt.RefundSingletonText("+", $composer, 6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getPlusText() {
        return plusText;
    }

    static final Unit doneText$lambda$0(RowScope rowScope, Composer $composer, int $changed) {
        // This receiver comes from a Button rather than an OutlinedButton, which only changes the
        // parameter name reported if it is null.
        Intrinsics.checkNotNullParameter(rowScope, "$this$Button");
        ComposerKt.sourceInformation($composer, "C229@11163L38,229@11158L44:RefundScreen.kt#klqh9j");
        if (!$composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1852968101, $changed, -1, "com.garnevel.fullservice.lite.ui.refund.ComposableSingletons$RefundScreenKt.lambda$-1852968101.<anonymous> (RefundScreen.kt:229)");
            }
            // The done label is looked up through stringResource on each run of this body, so it
            // follows the current resource configuration.
            RefundScreenContentKt.RefundSingletonText(StringResources_androidKt.stringResource(R.string.receipts_done, $composer, 0), $composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getDoneText() {
        // Returns the single done-label lambda created when the class loaded.
        return doneText;
    }
}
