package dev.melderel.vendetta.manager.ui.components;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.CharsKt;

/**
 * Dispatches on classId to one of four composables, passing the stored value on as its flags.
 */
public final class ThinDividerKt$$ExternalSyntheticLambda0 implements Function2 {
    public final int classId;
    public final int value;

    public ThinDividerKt$$ExternalSyntheticLambda0(int value, int classId) {
        this.classId = classId;
        this.value = value;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int i = this.classId;
        ComposerImpl composer = (ComposerImpl) composerArg;
        ((Integer) changedArg).intValue();
        // Only 0, 1 and 2 are matched; any other classId runs ExternalStorageDialog.
        switch (i) {
            case 0:
                // The lowest bit is always set on the stored value before updateChangedFlags sees
                // it.
                int updateChangedFlags = AnchoredGroupPath.updateChangedFlags(this.value | 1);
                ResultKt.ThinDivider(updateChangedFlags, composer);
                return Unit.INSTANCE;
            case 1:
                CharsKt.StoragePermissionsDialog(AnchoredGroupPath.updateChangedFlags(this.value | 1), composer);
                return Unit.INSTANCE;
            case 2:
                CharsKt.ManageStorageDialog(AnchoredGroupPath.updateChangedFlags(this.value | 1), composer);
                return Unit.INSTANCE;
            default:
                CharsKt.ExternalStorageDialog(AnchoredGroupPath.updateChangedFlags(this.value | 1), composer);
                return Unit.INSTANCE;
        }
    }
}
