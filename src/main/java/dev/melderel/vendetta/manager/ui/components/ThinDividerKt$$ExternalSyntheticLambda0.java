/*
 * Re-runs one of four composable functions when Compose calls this lambda with a composer and an
 * Integer, passing the stored flag value back in. classId picks the function and value holds the
 * flags, so a single class serves several call sites.
 */
package dev.melderel.vendetta.manager.ui.components;

import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.CharsKt;

public final class ThinDividerKt$$ExternalSyntheticLambda0 implements Function2 {
    /**
     * Chooses the branch in invoke: 0, 1 and 2 pick fixed functions, and any other number falls to
     * the default branch.
     */
    public final int classId;
    public final int value;

    /**
     * The flags come first and the selector second, which is the reverse of the field order.
     */
    public ThinDividerKt$$ExternalSyntheticLambda0(int value, int classId) {
        this.classId = classId;
        this.value = value;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        ((Integer) changedArg).intValue();
        switch (this.classId) {
            case 0:
                // Each branch passes value with its lowest bit set through updateChangedFlags; for
                // example, value 6 is sent as 7 before that call.
                ResultKt.ThinDivider(RecomposeScopeImplKt.updateChangedFlags(this.value | 1), composer);
                return Unit.INSTANCE;
            case 1:
                CharsKt.StoragePermissionsDialog(RecomposeScopeImplKt.updateChangedFlags(this.value | 1), composer);
                return Unit.INSTANCE;
            case 2:
                CharsKt.ManageStorageDialog(RecomposeScopeImplKt.updateChangedFlags(this.value | 1), composer);
                return Unit.INSTANCE;
            default:
                CharsKt.ExternalStorageDialog(RecomposeScopeImplKt.updateChangedFlags(this.value | 1), composer);
                return Unit.INSTANCE;
        }
    }
}
