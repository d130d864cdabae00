/*
 * Gathers several unrelated callbacks and static helpers into one class: a SQLite open-helper
 * factory, a Gson object constructor chosen by classId, a network observer that always reports
 * online, and a logger for profile-installer results. The static helpers check a calendar item
 * style, build straight-line paths, deflate a byte source, and check conditions with formatted
 * messages. Only construct reads classId, and the static methods share no state.
 */
package io.ktor.events;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import androidx.arch.core.executor.ArchTaskExecutor$$ExternalSyntheticLambda0;
import androidx.core.util.Preconditions;
import androidx.profileinstaller.ProfileInstaller;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import coil.network.NetworkObserver;
import coil.util._Collections;

import com.android.tools.build.apkzlib.bytestorage.AbstractCloseableByteSourceFromOutputStreamBuilder;
import com.android.tools.build.apkzlib.bytestorage.ByteStorage;
import com.android.tools.build.apkzlib.zip.CompressionResult;
import com.android.tools.build.apkzlib.zip.utils.CloseableByteSource;
import com.google.android.material.R;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.common.base.VerifyException;
import com.google.common.io.ByteStreams;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import kotlin.coroutines.CoroutineContext;

public final class EventDefinition implements ProfileInstaller.DiagnosticsCallback, CoroutineContext.Key, SupportSQLiteOpenHelper.Factory, NetworkObserver, ObjectConstructor {
    /**
     * Read only by construct; the factory, observer and logging methods behave the same for every
     * value.
     */
    public final int classId;

    public EventDefinition(int classId) {
        this.classId = classId;
    }

    @Override
    public final SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        // Copies five fields of the configuration into a new framework helper and ignores classId.
        return new FrameworkSQLiteOpenHelper(configuration.context, configuration.name, configuration.callback, configuration.useNoBackupDirectory, configuration.allowDataLossOnRecovery);
    }

    /**
     * The lambda argument is not used; classId 11 has no case in construct, so it yields the
     * default LinkedTreeMap.
     */
    public EventDefinition(ArchTaskExecutor$$ExternalSyntheticLambda0 lambda) {
        this.classId = 11;
    }

    public static EventDefinition create(Context context, int styleResId) {
        // A style id of 0 fails here, before any attributes are read.
        Preconditions.checkArgument(styleResId != 0, "Cannot create a CalendarItemStyle with a styleResId of 0");
        TypedArray attributes = context.obtainStyledAttributes(styleResId, R.styleable.MaterialCalendarItem);
        // Attribute indexes don't follow left-top-right-bottom order: left is 0, top is 2, right
        // is 1 and bottom is 3.
        int left = attributes.getDimensionPixelOffset(0, 0);
        int top = attributes.getDimensionPixelOffset(2, 0);
        int right = attributes.getDimensionPixelOffset(1, 0);
        int bottom = attributes.getDimensionPixelOffset(3, 0);
        Rect rect = new Rect(left, top, right, bottom);
        _Collections.getColorStateList(context, attributes, 4);
        _Collections.getColorStateList(context, attributes, 9);
        _Collections.getColorStateList(context, attributes, 7);
        attributes.getDimensionPixelSize(8, 0);
        ShapeAppearanceModel.builder(context, attributes.getResourceId(5, 0), attributes.getResourceId(6, 0), new AbsoluteCornerSize(0)).build();
        // The array is recycled after its last read, so the checks below use only the copied rect.
        attributes.recycle();
        // A negative inset throws IllegalArgumentException; on success the result is always
        // classId 13, whatever the style held.
        Preconditions.checkArgumentNonnegative(rect.left);
        Preconditions.checkArgumentNonnegative(rect.top);
        Preconditions.checkArgumentNonnegative(rect.right);
        Preconditions.checkArgumentNonnegative(rect.bottom);
        return new EventDefinition(13);
    }

    /**
     * Builds a single straight segment from the start point to the end point.
     */
    public static Path getPath(float startX, float startY, float endX, float endY) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        return path;
    }

    public static CompressionResult immediateCompress(CloseableByteSource closeableByteSource, ByteStorage byteStorage) throws IOException {
        // Level -1 is the default compression level, and nowrap true writes raw deflate data
        // without a zlib header or checksum.
        Deflater deflater = new Deflater(-1, true);
        AbstractCloseableByteSourceFromOutputStreamBuilder builder = byteStorage.makeBuilder();
        InputStream input = closeableByteSource.openBufferedStream();
        try {
            // Closing this stream flushes the remaining compressed bytes into builder, and that
            // must happen before build is called.
            try (DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(builder, deflater)) {
                ByteStreams.copy(input, deflaterOutputStream);
            }
        } catch (Throwable error) {
            // On failure the input is closed here and any close error is attached as suppressed,
            // so the first error is the one rethrown.
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
            }
            throw error;
        } finally {
            // A deflater handed to DeflaterOutputStream is not ended when the stream closes.
            deflater.end();
        }
        // Reached only on success, where the input has not yet been closed.
        input.close();
        CloseableByteSource build = builder.build();
        // Keep the original data when deflating does not make it smaller
        if (build.size() >= closeableByteSource.size()) {
            build.close();
            // For example, a 100-byte source that deflates to 120 bytes is returned as is with
            // size 100. One that deflates to 40 bytes returns the built output with size 40.
            return new CompressionResult(closeableByteSource, 1, closeableByteSource.size());
        }
        return new CompressionResult(build, 2, build.size());
    }

    /**
     * String.format runs only when the condition is false, so the message costs nothing on the
     * passing path.
     */
    public static void verify(boolean condition, String format, Object... args) {
        if (condition) {
            return;
        }
        throw new VerifyException(String.format(format, args));
    }

    @Override
    public final Object construct() {
        // Codes 15 to 22 map to a fixed collection type each; any other code, including 11 and 13,
        // yields an insertion-ordered LinkedTreeMap.
        switch (this.classId) {
            case 15:
                return new TreeSet();
            case 16:
                return new LinkedHashSet();
            case 17:
                return new ArrayDeque();
            case 18:
                return new ArrayList();
            case 19:
                return new ConcurrentSkipListMap();
            case 20:
                return new ConcurrentHashMap();
            case 21:
                return new TreeMap();
            case 22:
                return new LinkedHashMap();
            default:
                return new LinkedTreeMap(true);
        }
    }

    @Override
    public final boolean isOnline() {
        // Always reports online, whatever the device state.
        return true;
    }

    @Override
    public final void onDiagnosticReceived() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public final void onResultReceived(int code, Serializable data) {
        String str;
        // Code 9 and any unknown code are logged with an empty message.
        switch (code) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 9:
            default:
                str = "";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // Error results carry a throwable as their data
        if (!(code == 6 || code == 7) && code != 8) {
            Log.d("ProfileInstaller", str);
        } else {
            Log.e("ProfileInstaller", str, (Throwable) data);
        }
    }

    @Override
    public final void shutdown() {
    }
}
