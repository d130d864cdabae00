/*
 * Groups unrelated helpers as static companion members: Compose screens for storage permissions,
 * theming and license lists; URL, header and content-type building and checks; X.500 name
 * comparison and value parsing; TLS and EC point writing; JSON-to-list parsing; and Result and
 * verification shortcuts. Most helpers stand alone, and the links run inside groups. appendTo uses
 * getAuthority and getEncodedPath, of runs checkName then checkValue, areEqual calls rdnAreEqual
 * for each RDN, writeECPoint calls writeAligned, and StoragePermissionsDialog picks one of the two
 * storage dialogs by API level. The class itself is an abstract decoder that sends typed reads
 * through one untyped decodeValue and treats nested structures as itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_RECEIVER_TYPE")

package kotlin

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.common.base.VerifyException
import com.google.common.collect.ImmutableList
import com.google.common.collect.Lists
import com.mikepenz.aboutlibraries.entity.Library
import com.mikepenz.aboutlibraries.entity.License

import dev.melderel.vendetta.manager.R
import dev.melderel.vendetta.manager.domain.manager.PreferenceManager
import dev.melderel.vendetta.manager.domain.manager.Theme
import dev.melderel.vendetta.manager.ui.theme.Typography

import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ROOT_PATH
import io.ktor.http.parseHeaderValue
import io.ktor.http.parsing.Grammar
import io.ktor.http.parsing.OrGrammar
import io.ktor.http.parsing.SequenceGrammar
import io.ktor.network.tls.TLSHandshakeType
import io.ktor.network.tls.TLSException
import io.ktor.network.tls.TLSRecord
import io.ktor.util.CaseInsensitiveString
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.core.remaining
import io.ktor.utils.io.core.writeFully
import io.ktor.utils.io.core.writePacket
import io.ktor.utils.io.writeByte
import io.ktor.utils.io.writePacket
import io.ktor.utils.io.writeShort

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.security.spec.ECPoint
import java.util.RandomAccess

import com.google.common.base.Strings.lenientFormat

import kotlinx.coroutines.internal.Symbol
import kotlinx.datetime.format.DateTimeFormatBuilder.WithUtcOffset
import kotlinx.io.Buffer
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.internal.throwSubtypeNotRegistered
import kotlinx.serialization.json.internal.StreamingJsonEncoder

import okhttp3.Headers
import okhttp3.internal.format
import okhttp3.internal.isSensitiveHeader

import org.bouncycastle.asn1.ASN1GeneralizedTime
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1ParsingException
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.DERIA5String
import org.bouncycastle.asn1.DERPrintableString
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.x500.RDN
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils
import org.bouncycastle.util.Strings
import org.json.JSONArray
import org.json.JSONObject
import org.koin.compose.koinInject
import org.koin.core.Koin
import org.koin.core.context.GlobalContext

/**
 * Abstract decoder in which each reader of a boxed primitive or string casts the result of
 * decodeValue, and each element reader ignores the descriptor and index and reads the next value.
 * A subclass must implement decodeByte, decodeShort, decodeInt and decodeLong, and must either
 * override decodeValue or override every other reader, because the default decodeValue throws.
 * Structures and inline values reuse this same instance, so one subclass keeps all read state.
 */
public abstract class ResultKt : Decoder, CompositeDecoder {

    public companion object {

        @JvmStatic
        public fun findPolymorphicSerializer(
            serializer: PolymorphicSerializer<*>,
            encoder: StreamingJsonEncoder,
            value: Any
        ) {
            // Never returns; it always throws. The name comes from simpleName, or from the full
            // class string when simpleName is null, as it is for anonymous and local classes. The
            // encoder argument is not read.
            throwSubtypeNotRegistered(
                value::class.simpleName ?: value::class.toString(),
                serializer.baseClass
            )
        }

        @JvmStatic
        public fun forEachObject(array: JSONArray?, convert: (JSONObject) -> Any?): List<Any?> {
            // A null array gives an empty list, not an error.
            if (array == null) return emptyList()
            val list = mutableListOf<Any>()
            for (i in 0 until array.length()) {
                // Any element that convert maps to null is dropped, so the result can be shorter
                // than the array. For example, three objects where the second converts to null
                // give a two-item list.
                convert(array.getJSONObject(i))?.let { list.add(it) }
            }
            return list
        }

        @JvmStatic
        public fun verify(expression: Boolean) {
            // Throws VerifyException with no message when the check fails, and does nothing
            // otherwise.
            if (!expression) throw VerifyException()
        }

        @JvmStatic
        public fun verify(expression: Boolean, errorMessageTemplate: String, vararg errorMessageArgs: Any?) {
            // lenientFormat fills each %s in the template with the next argument in order. The
            // message is only built when the check fails.
            if (!expression) throw VerifyException(lenientFormat(errorMessageTemplate, *errorMessageArgs))
        }

        @JvmStatic
        public fun forEachObject(root: JSONObject?): List<Any?> {
            // Each license needs a "name" field, or getString throws JSONException. The other four
            // fields fall back to null when absent, and the object's key in the root map is passed
            // as the last constructor argument.
            val parseLicense = { json: JSONObject, key: String ->
                License(json.getString("name"), json.optString("url", null), json.optString("year", null),
                    json.optString("spdxId", null), json.optString("content", null), key)
            }
            // A null root gives an empty list. Otherwise the list holds one License per key, in
            // the order that keys() returns them.
            if (root == null) return emptyList()
            val list = mutableListOf<Any?>()
            root.keys().forEach { key ->
                list.add(parseLicense(root.getJSONObject(key), key))
            }
            return list
        }

        @JvmStatic
        public fun findPolymorphicSerializer(
            serializer: PolymorphicSerializer<*>,
            decoder: CompositeDecoder,
            klassName: String?
        ) {
            // Always throws; klassName may be null when the input carries no type name.
            throwSubtypeNotRegistered(klassName, serializer.baseClass)
        }

        @Composable
        @JvmStatic
        public fun ManageStorageDialog() {
            // The access state is read once and kept across recompositions. After that it is only
            // refreshed when the settings activity returns, so a grant made elsewhere is not seen
            // until then. Environment.isExternalStorageManager exists from API 30, which is why
            // StoragePermissionsDialog only calls this on R and above.
            var isExternalStorageManager by remember { mutableStateOf(Environment.isExternalStorageManager()) }

            if (!isExternalStorageManager) {
                // The empty onDismissRequest and the disabled back-press and outside-click
                // dismissal keep the dialog on screen until access is granted. Once the state
                // flips to true, the dialog leaves the composition.
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {
                        // Re-check the access once the user comes back from the settings screen
                        val launcher = rememberLauncherForActivityResult(
                            ActivityResultContracts.StartActivityForResult()
                        ) {
                            // The activity result itself is ignored; only the fresh system check
                            // decides whether the dialog stays.
                            isExternalStorageManager = Environment.isExternalStorageManager()
                        }
                        Button(
                            onClick = {
                                launcher.launch(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                            }
                        ) {
                            Text(text = stringResource(R.string.action_open_settings))
                        }
                    },
                    title = { Text(text = stringResource(R.string.permissions_storage_title)) },
                    text = { Text(text = stringResource(R.string.permissions_storage_description)) },
                    properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
                )
            }
        }

        @OptIn(ExperimentalPermissionsApi::class)
        @Composable
        @JvmStatic
        public fun ExternalStorageDialog() {
            // The accompanist permission state recomposes this function when the user answers the
            // request. A grant therefore hides the dialog with no manual refresh.
            val permissionState = rememberPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE)

            // Shown while WRITE_EXTERNAL_STORAGE is not granted, and, like the all-files dialog,
            // it cannot be dismissed by back press or an outside click.
            if (!permissionState.status.isGranted) {
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {
                        Button(onClick = { permissionState.launchPermissionRequest() }) {
                            Text(text = stringResource(R.string.action_grant))
                        }
                    },
                    title = { Text(text = stringResource(R.string.permissions_storage_title)) },
                    text = { Text(text = stringResource(R.string.permissions_storage_description)) },
                    properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
                )
            }
        }

        @OptIn(ExperimentalMaterial3Api::class)
        @Composable
        @JvmStatic
        public fun LicenseBottomSheet(license: License, title: String, onDismiss: () -> Unit) {
            // onDismiss is the caller's only signal that the sheet closed, so the caller must
            // clear whatever state shows the sheet.
            ModalBottomSheet(onDismissRequest = onDismiss) {
                // The column scrolls vertically, so long license texts are readable inside the
                // sheet.
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {
                    Text(text = title, style = MaterialTheme.typography.titleLarge)
                    // A license without content shows an empty body instead of failing.
                    Text(text = license.licenseContent.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        @OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
        @Composable
        @JvmStatic
        public fun LibraryItem(library: Library) {
            val uriHandler = LocalUriHandler.current
            // Set by a long press; it stays set until the sheet reports dismissal.
            var open by remember { mutableStateOf(false) }

            if (open) {
                val license = library.licenses.firstOrNull()
                // The sheet is only composed when the first license has text to show. A library
                // with no licenses, or whose first license has no content, shows nothing on long
                // press.
                if (license?.licenseContent != null) {
                    LicenseBottomSheet(
                        license = library.licenses.first(),
                        title = library.name,
                        onDismiss = {
                            open = false
                        }
                    )
                }
            }

            // A tap opens the library's website when it has one, and does nothing otherwise. A
            // long press asks for the license sheet.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .combinedClickable(
                        onClick = {
                            library.website?.let { uriHandler.openUri(it) }
                        },
                        onLongClick = {
                            open = true
                        }
                    )
                    .fillMaxWidth()
                    .padding(16.dp),
            ) {
                Text(
                    text = library.name,
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                val description = library.description
                // Null or whitespace-only descriptions are skipped, so no empty line of faded text
                // is drawn.
                if (!description.isNullOrBlank())
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = LocalContentColor.current.copy(alpha = 0.7f),
                        fontSize = 15.sp
                    )

                // One small label per license. FlowRow wraps the labels onto new lines when they
                // do not fit the width.
                FlowRow(
                    modifier = Modifier
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    library.licenses.forEach {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Licenses whose name is null or blank still get an empty Row but no
                            // text.
                            if (!it.name.isNullOrBlank())
                                CompositionLocalProvider(
                                    LocalTextStyle provides MaterialTheme.typography.labelSmall
                                ) {
                                    Text(
                                        text = it.name,
                                        style = TextStyle.Default.copy(
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Black,
                                            letterSpacing = (-0.4).sp,
                                            lineHeight = 14.sp
                                        ),
                                        overflow = TextOverflow.Ellipsis,
                                        softWrap = true,
                                        maxLines = 1,
                                        textAlign = null,
                                        modifier = Modifier
                                    )
                                }
                        }
                    }
                }
            }
        }

        @OptIn(ExperimentalFoundationApi::class)
        @Composable
        @JvmStatic
        public fun RowScope.SegmentedButton(
            icon: ImageVector,
            text: String,
            onClick: () -> Unit
        ) {
            // weight(1f) splits the row's width equally among sibling segments. The call order
            // matters: the click area and background are applied before the 16dp padding, so they
            // cover the padding too.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                modifier = Modifier
                    .clickable { onClick() }
                    .background(
                        MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp),
                        shape = RectangleShape
                    )
                    .weight(1f)
                    .padding(16.dp)
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )

                // A label that does not fit on one line scrolls as a marquee instead of wrapping
                // or being cut.
                Text(
                    text = text,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    modifier = Modifier.basicMarquee()
                )
            }
        }

        @Composable
        @JvmStatic
        public fun StoragePermissionsDialog() {
            // Android 11 (R) and newer use the all-files-access settings screen. Older versions
            // request the WRITE_EXTERNAL_STORAGE runtime permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ManageStorageDialog()
            } else {
                ExternalStorageDialog()
            }
        }

        @Composable
        @JvmStatic
        public fun VendettaManagerTheme(content: @Composable () -> Unit) {
            // The preference manager must be registered with Koin before this composes, or the
            // injection fails.
            val prefs: PreferenceManager = koinInject()
            val monet = prefs.monet
            val theme = prefs.theme

            // SYSTEM follows the device's dark mode; DARK and LIGHT force a mode whatever the
            // system setting.
            val isDark = when (theme) {
                Theme.SYSTEM -> isSystemInDarkTheme()
                Theme.DARK -> true
                Theme.LIGHT -> false
            }

            val colorScheme = when {
                // Wallpaper-based dynamic colors need both the monet preference and Android 12 (S)
                // or newer. Otherwise the fixed Material dark or light scheme is used.
                monet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                    val context = LocalContext.current
                    if (isDark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(
                        context
                    )
                }

                isDark -> darkColorScheme()
                else -> lightColorScheme()
            }

            MaterialTheme(
                colorScheme = colorScheme,
                typography = Typography,
                content = content
            )
        }

        @JvmStatic
        public fun appendTo(url: URLBuilder, out: StringBuilder) {
            // Output always starts with the protocol name. Three protocols then take their own
            // short forms and return early; every other protocol falls through to the general form
            // below.
            out.append(url.protocol.name)
            when (url.protocol.name) {
                "file" -> {
                    val host = url.host
                    val encodedPath = url.getEncodedPath()
                    out.append("://")
                    out.append(host)
                    if (!encodedPath.startsWith('/')) {
                        out.append('/')
                    }
                    out.append(encodedPath)
                    return
                }

                "mailto" -> {
                    // A mailto URL becomes "mailto:" plus an optional "user[:password]@" plus the
                    // host, with no "//". The password is only written when a user is present.
                    val userInfo = StringBuilder()
                    val encodedUser = url.encodedUser
                    val encodedPassword = url.encodedPassword
                    if (encodedUser != null) {
                        userInfo.append(encodedUser)
                        if (encodedPassword != null) {
                            userInfo.append(':')
                            userInfo.append(encodedPassword)
                        }
                        userInfo.append("@")
                    }
                    out.append(":")
                    out.append(userInfo.toString())
                    out.append(url.host)
                    return
                }

                "about" -> {
                    // An about URL becomes "about:" plus the host, for example "about:blank" when
                    // the host is "blank".
                    out.append(":")
                    out.append(url.host)
                    return
                }
            }

            out.append("://")
            out.append(url.getAuthority())
            val encodedPath = url.getEncodedPath()
            val encodedParameters = url.encodedParameters
            val trailingQuery = url.trailingQuery
            if (encodedPath.isNotBlank() && !encodedPath.startsWith("/")) {
                out.append('/')
            }
            out.append(encodedPath)
            // "?" is written when there are parameters, or when trailingQuery asks for a bare "?"
            // even with no parameters.
            if (!encodedParameters.isEmpty() || trailingQuery) {
                out.append("?")
            }
            // Each value of a key becomes its own "key=value" pair, and a key with no values is
            // written bare. For example, q=[1,2] and flag=[] give "q=1&q=2&flag". Keys and values
            // are written as already encoded.
            encodedParameters.entries()
                .flatMap { (key, value) ->
                    if (value.isEmpty()) listOf<Pair<String, String?>>(key to null) else value.map { key to it }
                }
                .joinTo(out, "&") {
                    if (it.second == null) it.first else "${it.first}=${it.second}"
                }
            // The fragment and its "#" are only written when the fragment is non-empty.
            if (url.encodedFragment.length > 0) {
                out.append('#')
                out.append(url.encodedFragment)
            }
        }

        @JvmStatic
        public fun isCaseSensitive(text: String): Boolean {
            for (c in text) {
                // Returns true as soon as it meets any letter or any non-ASCII character. Text of
                // only ASCII digits, spaces and punctuation, such as "42-7", gives false.
                if (c.code >= 128 || Character.isLetter(c)) return true
            }
            return false
        }

        @JvmStatic
        public fun subarrayContentEquals(array: Array<Any?>, offset: Int, length: Int, other: List<*>): Boolean {
            // The slice [offset, offset + length) of the array must match the list element by
            // element with ==. A length mismatch fails at once, before any element is read.
            if (length != other.size) return false
            for (i in 0 until length) {
                if (array[offset + i] != other[i]) return false
            }
            return true
        }

        @JvmStatic
        public fun subarrayContentToString(
            array: Array<Any?>,
            offset: Int,
            length: Int,
            thisCollection: AbstractMutableList<*>
        ): String {
            // The capacity is a guess of three characters per element plus the brackets; the
            // builder grows past it as needed.
            val sb = StringBuilder(length * 3 + 2)
            sb.append("[")
            for (i in 0 until length) {
                if (i > 0) sb.append(", ")
                val element = array[offset + i]
                // An element that is the collection itself is written as a placeholder. Calling
                // its toString here would recurse with no end.
                if (element === thisCollection) {
                    sb.append("(this Collection)")
                } else {
                    sb.append(element)
                }
            }
            return sb.append("]").toString()
        }

        @JvmStatic
        public fun areEqual(left: X500Name, right: X500Name): Boolean {
            // Both RDN arrays are copied first, because matched entries of the right-hand copy are
            // set to null. This must not touch the names' own arrays.
            val lhs = left.rdNs.clone()
            val rhs = right.rdNs.copyOf()

            // Names with a different count of RDNs never match.
            if (lhs.size != rhs.size) return false

            // Match from the end when the two names list their RDNs in opposite order
            val oppositeOrder: Boolean = lhs[0].first?.let { lhsFirst ->
                rhs[0].first?.let { rhsFirst ->
                    lhsFirst.type != rhsFirst.type
                }
            } ?: false

            // Each left RDN must claim a distinct, still unclaimed right RDN; the claimed entry is
            // nulled so it cannot match twice. The search runs backwards when the names appear to
            // be in opposite order. Any left RDN that finds no partner ends the check with false.
            loop@ for (lhsRdn in lhs) {
                if (oppositeOrder) {
                    for (r in rhs.indices.reversed()) {
                        if (rhs[r] != null && rdnAreEqual(lhsRdn, rhs[r])) {
                            rhs[r] = null
                            continue@loop
                        }
                    }
                } else {
                    for (r in rhs.indices) {
                        if (rhs[r] != null && rdnAreEqual(lhsRdn, rhs[r])) {
                            rhs[r] = null
                            continue@loop
                        }
                    }
                }

                return false
            }

            return true
        }

        @JvmStatic
        public fun String.caseInsensitive(): CaseInsensitiveString {
            // Wraps the string so that equality and hashing ignore letter case.
            return CaseInsensitiveString(this)
        }

        @JvmStatic
        public fun checkName(name: String) {
            // An empty name is rejected before the character scan.
            if (name.length <= 0) {
                throw IllegalArgumentException("name is empty")
            }
            for (i in 0 until name.length) {
                val c = name[i]
                // Only printable ASCII from '!' (0x21) to '~' (0x7E) is allowed, so spaces, tabs,
                // control characters and non-ASCII all fail. The message gives the character's
                // code and its index.
                if ('!' > c || c >= '\u007f') {
                    throw IllegalArgumentException(
                        format("Unexpected char %#04x at %d in header name: %s", c.code, i, name)
                    )
                }
            }
        }

        @JvmStatic
        public fun checkValue(value: String, name: String) {
            for (i in 0 until value.length) {
                val c = value[i]
                // Values allow a tab and printable ASCII from space (0x20) to '~'. For headers
                // that isSensitiveHeader flags, the value is left out of the message so it does
                // not leak into logs.
                if (c != '\t' && (' ' > c || c >= '\u007f')) {
                    throw IllegalArgumentException(
                        format("Unexpected char %#04x at %d in %s value", c.code, i, name) +
                            (if (isSensitiveHeader(name)) "" else ": $value")
                    )
                }
            }
        }

        @JvmStatic
        public fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                // With no pending exception, a failure in close propagates normally. When one is
                // pending, the close failure is attached to it as suppressed, so the original
                // exception is the one that surfaces.
                if (cause == null) {
                    closeable.close()
                } else {
                    try {
                        closeable.close()
                    } catch (closeException: Throwable) {
                        cause.addSuppressed(closeException)
                    }
                }
            }
        }

        @JvmStatic
        public fun Modifier.contentDescription(code: Int, vararg args: Any): Modifier {
            // composed is needed because stringResource is a composable call and a plain Modifier
            // chain cannot make it. The description is resolved from the resource id and format
            // arguments each time the modifier is composed.
            return composed {
                val description = stringResource(code, *args)
                semantics { this.contentDescription = description }
            }
        }

        @JvmStatic
        public fun createFailure(exception: Throwable): Any {
            // Wraps the exception in the internal failure form, which throwOnFailure later
            // recognises and rethrows.
            return Result.Failure(exception)
        }

        @JvmStatic
        public fun URLBuilder.getAuthority(): String {
            val authority = StringBuilder()
            val userInfo = StringBuilder()
            val user = encodedUser
            val password = encodedPassword
            // User info is written only when a user exists, as "user@" or "user:password@"; a
            // password with no user is dropped.
            if (user != null) {
                userInfo.append(user)
                if (password != null) {
                    userInfo.append(':')
                    userInfo.append(password)
                }
                userInfo.append("@")
            }
            authority.append(userInfo.toString())
            authority.append(host)
            // The port is left out when it is 0 or the protocol's default. For example, https on
            // 443 gives "host", while 8443 gives "host:8443".
            if (port != 0 && port != protocol.defaultPort) {
                authority.append(":")
                authority.append(port.toString())
            }
            return authority.toString()
        }

        @JvmStatic
        public fun URLBuilder.getEncodedPath(): String {
            val segments = encodedPathSegments
            // No segments gives "", a single empty segment gives "/", and a single non-empty
            // segment is returned as is. Several segments are joined with "/", so ["", "a", "b"]
            // gives "/a/b", while ["a", "b"] gives "a/b" with no leading slash.
            return if (segments.isEmpty()) "" else if (segments.size == 1) if (segments.first().length == 0) "/" else segments.first() else segments.joinToString(
                "/"
            )
        }

        @JvmStatic
        public val koin: Koin
            get() = GlobalContext.getOrNull()
                ?: throw IllegalStateException("KoinApplication has not been started")

        @JvmStatic
        public fun indexSegment(index: Int, shift: Int): Int {
            // Takes the 5-bit slice of index that starts at bit shift, giving a value from 0 to
            // 31. For example, index 100 with shift 5 gives (100 >> 5) and 31 = 3.
            return index shr shift and 31
        }

        @JvmStatic
        public fun of(vararg inputs: String?): Headers {
            // Arguments must alternate name, value, name, value, so an odd count is rejected
            // before anything else is checked.
            if (inputs.size % 2 != 0) {
                throw IllegalArgumentException("Expected alternating header names and values")
            }
            // Works on a copy, so trimming does not change the caller's array. Every entry, name
            // or value, must be non-null and is trimmed of surrounding whitespace.
            val namesAndValues: Array<String?> = inputs.copyOf() as Array<String?>
            for (i in namesAndValues.indices) {
                val name = namesAndValues[i] ?: throw IllegalArgumentException("Headers cannot be null")
                namesAndValues[i] = name.trim()
            }

            // Validation runs on the trimmed text, so " X-Id " and "X-Id" are both accepted as the
            // name "X-Id". The step of 2 pairs each name at an even index with the value after it.
            for (i in namesAndValues.indices step 2) {
                val name = namesAndValues[i]!!
                val value = namesAndValues[i + 1]!!
                checkName(name)
                checkValue(value, name)
            }

            @Suppress("UNCHECKED_CAST")
            return Headers.headersOf(*(namesAndValues as Array<String>))
        }

        @JvmStatic
        public fun offsetHours(builder: WithUtcOffset) {
            // Passes through to the builder, adding the hour part of a UTC offset to the format
            // being built.
            builder.offsetHours()
        }

        @JvmStatic
        public fun offsetMinutesOfHour(builder: WithUtcOffset) {
            // Passes through to the builder, adding the minutes-within-the-hour part of a UTC
            // offset.
            builder.offsetMinutesOfHour()
        }

        @JvmStatic
        public infix fun Grammar.or(other: Grammar): OrGrammar {
            // Builds an alternative of exactly these two grammars, so a or b or c nests as ((a or
            // b) or c).
            return OrGrammar(listOf(this, other))
        }

        @JvmStatic
        public fun parse(value: String): ContentType {
            // Blank input means any content type and is not an error.
            if (value.isBlank()) return ContentType.Any

            // Only the last comma-separated value of the header is used. For example, "text/plain,
            // text/html;q=0.5" parses as text/html with parameter q=0.5.
            val headerValue = parseHeaderValue(value).last()
            val content = headerValue.value
            val slash = content.indexOf('/')

            // Without a slash, only a lone "*" is accepted (giving any type); text such as "text"
            // throws.
            if (slash == -1) {
                if (content.trim() != "*") {
                    throw BadContentTypeFormatException(value)
                }
                return ContentType.Any
            }

            val type = content.substring(0, slash).trim()
            if (type.length == 0) {
                throw BadContentTypeFormatException(value)
            }

            val subtype = content.substring(slash + 1).trim()
            // Inner spaces in type or subtype are rejected, for example "text /html" after
            // trimming still fails. A missing subtype, as in "text/", or a second slash, as in
            // "a/b/c", also fails.
            if (type.contains(' ') || subtype.contains(' ')) {
                throw BadContentTypeFormatException(value)
            }
            if (subtype.length == 0 || subtype.contains('/')) {
                throw BadContentTypeFormatException(value)
            }

            return ContentType(type, subtype, headerValue.params)
        }

        @JvmStatic
        public fun permitsRequestBody(method: String): Boolean {
            // Only GET and HEAD are refused a body. The comparison is case-sensitive, so "get" is
            // treated as allowing one.
            return !(method == "GET" || method == "HEAD")
        }

        @JvmStatic
        public fun rdnAreEqual(rdn1: RDN, rdn2: RDN): Boolean {
            // Attributes are compared by position, so two multi-valued RDNs holding the same
            // attributes in a different order are not equal. Values are compared in IETF canonical
            // string form, which makes case and extra spaces in values not count.
            if (rdn1.size() != rdn2.size()) return false

            val atvs1 = rdn1.typesAndValues
            val atvs2 = rdn2.typesAndValues
            if (atvs1.size != atvs2.size) return false

            for (i in atvs1.indices) {
                val atv1 = atvs1[i]
                val atv2 = atvs2[i]
                if (atv1 !== atv2 && (atv1 == null || atv2 == null || atv1.type != atv2.type ||
                        IETFUtils.canonicalString(atv1.value) != IETFUtils.canonicalString(atv2.value))
                ) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        public fun Array<Any?>.resetRange(fromIndex: Int, toIndex: Int) {
            // Sets every slot from fromIndex inclusive to toIndex exclusive to null; an empty or
            // inverted range does nothing.
            for (i in fromIndex until toIndex) {
                this[i] = null
            }
        }

        @JvmStatic
        public fun reverse(list: List<Any?>): List<*> = when (list) {
            is ImmutableList<*> -> list.reverse()
            else -> Lists.reverse(list)
        }

        @JvmStatic
        public fun URLBuilder.setEncodedPath(value: String) {
            // A blank value clears the path and "/" maps to the shared root path. Anything else is
            // split on every slash, so "/a/b" becomes ["", "a", "b"], which getEncodedPath joins
            // back to "/a/b".
            encodedPathSegments = when {
                value.isBlank() -> emptyList()
                value == "/" -> ROOT_PATH
                else -> value.split('/').toMutableList()
            }
        }

        // A hex digit's value, as BC reads them: letters of either case count from 10
        private fun convertHex(c: Char): Int =
            if (c in '0'..'9') c - '0' else if (c in 'a'..'f') c - 'a' + 10 else c - 'A' + 10

        @JvmStatic
        public fun stringToValue(oid: ASN1ObjectIdentifier, value: String): ASN1Primitive {
            // "#" introduces the hex encoding of a DER value
            if (value.length != 0 && value[0] == '#') {
                try {
                    // Each pair of hex digits after "#" becomes one byte, and a lone trailing
                    // digit is ignored by the integer division. For example, "#0a1B" gives the
                    // bytes 0x0A and 0x1B. The bytes must form a valid DER encoding, or the
                    // IOException from fromByteArray is reported as ASN1ParsingException.
                    val length = (value.length - 1) / 2
                    val data = ByteArray(length)
                    for (index in 0 until length) {
                        val offset = index * 2
                        val left = value[offset + 1]
                        val right = value[offset + 2]
                        val high = convertHex(left) shl 4
                        data[index] = (convertHex(right) or high).toByte()
                    }
                    return ASN1Primitive.fromByteArray(data)
                } catch (e: IOException) {
                    throw ASN1ParsingException("can't recode value for oid " + oid.id)
                }
            }

            var text = value
            // A leading backslash escapes the first character, so "\#abc" is stored as the literal
            // text "#abc" instead of being read as hex.
            if (text.length != 0 && text[0] == '\\') {
                text = text.substring(1)
            }

            // The attribute type picks the string encoding: IA5 for email and domain component,
            // GeneralizedTime for date of birth, PrintableString for country, serial number, DN
            // qualifier and telephone number, and UTF8String for every other attribute. A date of
            // birth must be in GeneralizedTime form, or the constructor throws.
            return when {
                oid == BCStyle.EmailAddress || oid == BCStyle.DC -> DERIA5String(text)
                oid == BCStyle.DATE_OF_BIRTH -> ASN1GeneralizedTime(text)
                oid == BCStyle.C || oid == BCStyle.SN || oid == BCStyle.DN_QUALIFIER ||
                    oid == BCStyle.TELEPHONE_NUMBER -> DERPrintableString(text)

                else -> {
                    val stream = ByteArrayOutputStream()
                    try {
                        // A failure to encode the text as UTF-8 is reported as
                        // IllegalStateException. The UTF8String is then built from the text
                        // itself.
                        Strings.toUTF8ByteArray(text.toCharArray(), stream)
                    } catch (e: IOException) {
                        throw IllegalStateException("cannot encode string to byte array!")
                    }
                    DERUTF8String(text)
                }
            }
        }

        @JvmStatic
        public infix fun Grammar.then(other: Grammar): SequenceGrammar {
            // Builds a sequence of exactly these two grammars, so a then b then c nests as ((a
            // then b) then c).
            return SequenceGrammar(listOf(this, other))
        }

        @JvmStatic
        public fun throwOnFailure(result: Any?) {
            // Rethrows the wrapped exception of a failure value; any other value passes silently.
            if (result is Result.Failure) throw result.exception
        }

        @JvmStatic
        public fun verifyNotNull(reference: Any?, errorMessageTemplate: String, vararg errorMessageArgs: Any?) {
            // Throws VerifyException with the formatted message when the reference is null, and
            // does nothing otherwise.
            if (reference == null) throw VerifyException(lenientFormat(errorMessageTemplate, *errorMessageArgs))
        }

        @JvmStatic
        public fun withContext(libs: Symbol, context: Context) {
            // Looks up the raw resource named "aboutlibraries" at runtime. If it is missing, the
            // id is 0 and opening it throws, which the catch below handles.
            val identifier = context.resources.getIdentifier("aboutlibraries", "raw", context.packageName)
            try {
                // The whole resource is read as text into libs.symbol, and use closes the reader
                // even if reading fails.
                libs.symbol = context.resources.openRawResource(identifier).bufferedReader().use {
                    it.readText()
                }
            } catch (e: Throwable) {
                // Any failure is logged and printed and then swallowed, leaving libs.symbol
                // unchanged.
                Log.e("AboutLibraries", "Unable to retrieve library information given the `raw` resource identifier. \nPlease make sure either the gradle plugin is properly set up, or the file is manually provided. ")
                System.out.println("Could not retrieve libraries")
            }
        }

        @JvmStatic
        public fun writeAligned(writer: Buffer, encoded: ByteArray, size: Int) {
            // Rounds the field size in bits up to whole bytes. For example, 521 bits gives 66
            // bytes and 256 gives 32.
            val byteLength = (size + 7) ushr 3
            // Leading zero bytes, such as the sign byte BigInteger.toByteArray adds, are skipped.
            // For example, with size 256, a 33-byte array whose first byte is zero writes its last
            // 32 bytes, and a 31-byte magnitude gets one zero byte of left padding.
            val firstNonZero = encoded.indexOfFirst { it != 0.toByte() }
            val padSize = byteLength - (encoded.size - firstNonZero)
            if (padSize > 0) writer.writeFully(ByteArray(padSize), 0, padSize)

            writer.writeFully(encoded, firstNonZero, encoded.size - firstNonZero)
        }

        @JvmStatic
        public fun writeECPoint(writer: Buffer, point: ECPoint, size: Int) {
            // The point is built in its own buffer first, because its total length must be known
            // before the one-byte length prefix is written.
            val pointData = Buffer()
            // uncompressed point format
            pointData.writeByte(4)
            // X and Y are each padded to the field width, giving 1 + 2 × ceil(size / 8) bytes.
            // That is 65 for a 256-bit curve, which must stay under 256 for the one-byte prefix to
            // hold the length.
            writeAligned(pointData, point.affineX.toByteArray(), size)
            writeAligned(pointData, point.affineY.toByteArray(), size)

            writer.writeByte(pointData.remaining.toByte())
            writer.writePacket(pointData)
        }

        @JvmStatic
        public suspend fun writeRecord(channel: ByteChannel, record: TLSRecord) {
            // Record header: content type byte, major version 3, minor version byte, then a
            // two-byte body length. The body follows, and flush sends the record without waiting
            // for more writes.
            channel.writeByte(record.type.code.toByte())

            // major protocol version
            channel.writeByte(3)
            channel.writeByte(record.version.code.toByte())

            // The length comes from the packet's remaining bytes before it is written, and must
            // fit in 16 bits for the header to be correct.
            channel.writeShort(record.packet.remaining.toShort())

            channel.writePacket(record.packet)
            channel.flush()
        }

        @JvmStatic
        @Throws(TLSException::class)
        public fun writeTLSHandshakeType(writer: Buffer, type: TLSHandshakeType, size: Int) {
            // The length field has 24 bits, so anything above 16777215 (2^24 - 1) is rejected
            // before writing.
            if (size > 16777215) throw TLSException("TLS handshake size limit exceeded: $size")
            // handshake type in the top byte, 24-bit length below it
            val value = (type.code shl 24) or size
            // Writes four bytes in all. For example, type code 1 with size 512 gives 0x01000200.
            writer.writeInt(value)
        }
    }

    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder {
        // Nested structures are read by this same decoder, so any position state a subclass keeps
        // carries across structure boundaries.
        return this
    }

    /**
     * Like every other boxed reader here, a value of the wrong runtime type from decodeValue fails
     * with ClassCastException.
     */
    override fun decodeBoolean(): Boolean = decodeValue() as Boolean

    override fun decodeBooleanElement(descriptor: SerialDescriptor, index: Int): Boolean {
        return decodeBoolean()
    }

    abstract override fun decodeByte(): Byte

    override fun decodeByteElement(descriptor: SerialDescriptor, index: Int): Byte {
        return decodeByte()
    }

    override fun decodeChar(): Char = decodeValue() as Char

    override fun decodeCharElement(descriptor: SerialDescriptor, index: Int): Char {
        return decodeChar()
    }

    override fun decodeDouble(): Double = decodeValue() as Double

    override fun decodeDoubleElement(descriptor: SerialDescriptor, index: Int): Double {
        return decodeDouble()
    }

    /**
     * The untyped value must already be the enum's ordinal index as an Int.
     */
    override fun decodeEnum(enumDescriptor: SerialDescriptor): Int = decodeValue() as Int

    override fun decodeFloat(): Float = decodeValue() as Float

    override fun decodeFloatElement(descriptor: SerialDescriptor, index: Int): Float {
        return decodeFloat()
    }

    override fun decodeInline(descriptor: SerialDescriptor): Decoder {
        return this
    }

    override fun decodeInlineElement(descriptor: SerialDescriptor, index: Int): Decoder {
        // Hands the descriptor of the element at index to decodeInline, which also just returns
        // this decoder.
        return decodeInline(descriptor.getElementDescriptor(index))
    }

    abstract override fun decodeInt(): Int

    override fun decodeIntElement(descriptor: SerialDescriptor, index: Int): Int {
        return decodeInt()
    }

    abstract override fun decodeLong(): Long

    override fun decodeLongElement(descriptor: SerialDescriptor, index: Int): Long {
        return decodeLong()
    }

    /**
     * Always reports a value present, so this decoder never reads a null marker unless a subclass
     * overrides this.
     */
    override fun decodeNotNullMark(): Boolean = true

    override fun <T : Any> decodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T?>,
        previousValue: T?
    ): T? {
        // Returns null only when the deserializer's type is not nullable and decodeNotNullMark
        // reports false. With the default decodeNotNullMark, it always decodes a value.
        return if (!deserializer.descriptor.isNullable && !decodeNotNullMark()) null
        else decodeSerializableValue(deserializer)
    }

    override fun <T> decodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T>,
        previousValue: T?
    ): T {
        // Ignores previousValue, so each element is decoded fresh and never merged with an earlier
        // value.
        return decodeSerializableValue(deserializer)
    }

    override fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T {
        // The deserializer drives reading by calling back into this decoder's typed methods.
        return deserializer.deserialize(this)
    }

    abstract override fun decodeShort(): Short

    override fun decodeShortElement(descriptor: SerialDescriptor, index: Int): Short {
        return decodeShort()
    }

    override fun decodeString(): String = decodeValue() as String

    override fun decodeStringElement(descriptor: SerialDescriptor, index: Int): String {
        return decodeString()
    }

    /**
     * Default for every untyped read. A subclass that does not override this must override each
     * typed reader that depends on it, or those readers throw SerializationException.
     */
    public open fun decodeValue(): Any =
        throw SerializationException("${this::class} can't retrieve untyped values")

    override fun endStructure(descriptor: SerialDescriptor) {
    }
}
