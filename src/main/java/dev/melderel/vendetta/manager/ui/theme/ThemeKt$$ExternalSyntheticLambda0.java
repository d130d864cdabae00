/*
 * Re-runs a theme, commit, commit-list, library-item or theme-picker composable with a stored
 * argument and stored changed flags when this lambda is called with a composer and an Integer.
 * classId picks the target and the argument is cast to that target's parameter type, so the two
 * fields must be set as a matching pair.
 */
package dev.melderel.vendetta.manager.ui.theme;

import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.RecomposeScopeImplKt;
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

public final class ThemeKt$$ExternalSyntheticLambda0 implements Function2 {
    public final int classId;
    /**
     * Its type must match the branch picked by classId; a mismatched pair fails with a
     * ClassCastException inside invoke.
     */
    public final Object argument;
    public final int changedFlags;

    /**
     * Takes the flags first, then the selector, then the argument, which differs from the field
     * order.
     */
    public ThemeKt$$ExternalSyntheticLambda0(int changedFlags, int classId, Object argument) {
        this.classId = classId;
        this.argument = argument;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        // The incoming Integer is only touched, through getClass or intValue, so a null throws in
        // every branch; the flags that are passed on come from changedFlags.
        Integer changed = (Integer) changedArg;
        switch (this.classId) {
            case 0:
                changed.getClass();
                // Like every branch, this ORs 1 into the saved flags before updateChangedFlags, so
                // saved flags of 4 are sent as 5.
                CharsKt.VendettaManagerTheme((ComposableLambdaImpl) this.argument, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 1:
                changed.intValue();
                ResultKt.Commit((Commit) this.argument, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 2:
                changed.intValue();
                UnsignedKt.CommitList((LazyPagingItems) this.argument, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 3:
                changed.intValue();
                CharsKt.LibraryItem((Library) this.argument, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            // Any classId other than 0 through 3 reaches the theme picker with the argument cast
            // to PreferenceManager.
            default:
                changed.intValue();
                UnsignedKt.ThemePicker((PreferenceManager) this.argument, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
