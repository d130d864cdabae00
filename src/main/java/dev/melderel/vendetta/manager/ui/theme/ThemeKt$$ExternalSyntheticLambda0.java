package dev.melderel.vendetta.manager.ui.theme;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.paging.compose.LazyPagingItems;

import com.mikepenz.aboutlibraries.entity.Library;

import dev.melderel.vendetta.manager.domain.manager.PreferenceManager;
import dev.melderel.vendetta.manager.network.dto.Commit;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.UnsignedKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.CharsKt;

/**
 * Dispatches on classId to one of five composables, casting argument to the type that composable
 * takes. An argument of the wrong type fails with ClassCastException only when invoke runs.
 */
public final class ThemeKt$$ExternalSyntheticLambda0 implements Function2 {
    public final int classId;
    public final Object argument;
    public final int changedFlags;

    public ThemeKt$$ExternalSyntheticLambda0(int changedFlags, int classId, Object argument) {
        this.classId = classId;
        this.argument = argument;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int i = this.classId;
        ComposerImpl composer = (ComposerImpl) composerArg;
        // A changed argument that is not an Integer fails this cast before any branch runs.
        Integer changed = (Integer) changedArg;
        switch (i) {
            case 0:
                // Calling getClass throws NullPointerException on a null changed value, as
                // intValue does in the other branches.
                changed.getClass();
                int updateChangedFlags = AnchoredGroupPath.updateChangedFlags(this.changedFlags | 1);
                CharsKt.VendettaManagerTheme((ComposableLambdaImpl) this.argument, composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 1:
                changed.intValue();
                int updateChangedFlags2 = AnchoredGroupPath.updateChangedFlags(this.changedFlags | 1);
                ResultKt.Commit((Commit) this.argument, composer, updateChangedFlags2);
                return Unit.INSTANCE;
            case 2:
                changed.intValue();
                int updateChangedFlags3 = AnchoredGroupPath.updateChangedFlags(this.changedFlags | 1);
                UnsignedKt.CommitList((LazyPagingItems) this.argument, composer, updateChangedFlags3);
                return Unit.INSTANCE;
            case 3:
                changed.intValue();
                int updateChangedFlags4 = AnchoredGroupPath.updateChangedFlags(this.changedFlags | 1);
                CharsKt.LibraryItem((Library) this.argument, composer, updateChangedFlags4);
                return Unit.INSTANCE;
            // Only 0 to 3 are matched; any other classId runs ThemePicker.
            default:
                changed.intValue();
                int updateChangedFlags5 = AnchoredGroupPath.updateChangedFlags(this.changedFlags | 1);
                UnsignedKt.ThemePicker((PreferenceManager) this.argument, composer, updateChangedFlags5);
                return Unit.INSTANCE;
        }
    }
}
