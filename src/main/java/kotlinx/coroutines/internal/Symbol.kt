package kotlinx.coroutines.internal

import android.text.TextUtils
import android.util.Log
import androidx.emoji2.text.EmojiProcessor
import androidx.emoji2.text.TypefaceEmojiRasterizer
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import coil.network.HttpException
import com.google.gson.internal.ObjectConstructor
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.entity.Library
import com.mikepenz.aboutlibraries.entity.License
import kotlinx.collections.immutable.toImmutableList
import kotlinx.collections.immutable.toImmutableSet
import kotlinx.datetime.internal.format.parser.NumberConsumptionError
import org.json.JSONObject

/**
 * One class serves several roles; toString output depends on classId.
 */
internal class Symbol : EmojiProcessor.EmojiProcessCallback<Any>, SupportSQLiteQuery, ObjectConstructor<Any>,
    NumberConsumptionError {
    @JvmField val classId: Int
    @JvmField var symbol: String? = null

    /**
     * The no-argument form always gets classId 5 and leaves symbol null.
     */
    constructor() {
        classId = 5
    }

    constructor(classId: Int, symbol: String?, marker: Boolean) {
        this.classId = classId
        this.symbol = symbol
    }

    constructor(symbol: String, classId: Int) {
        this.classId = classId
        this.symbol = symbol
    }

    /**
     * Parses the library metadata JSON held in [symbol].
     */
    fun build(): Libs {
        // A null symbol fails fast instead of producing an empty result.
        val data = symbol
            ?: throw IllegalStateException("Please provide the required library data via the available APIs.\nDepending on the platform this can be done for example via `LibsBuilder().withJson()`.\nFor Android there exists an `LibsBuilder.withContext()`, automatically loading the `aboutlibraries.json` file from the `raw` resources folder.\nWhen using compose or other parent modules, please check their corresponding APIs.")
        // Any parse failure is logged and yields empty libraries and licenses rather than
        // propagating.
        val (libraries, licenses) = try {
            val metaData = JSONObject(data)
            val licenses: List<License> = metaData.getJSONObject("licenses").forEachObject()
            // Libraries resolve licenses by hash; if hashes repeat, the last license wins.
            val licensesByHash = licenses.associateBy { it.hash }
            val libraries: List<Library> = metaData.getJSONArray("libraries").forEachObject { toLibrary(licensesByHash) }
            libraries to licenses
        } catch (e: Throwable) {
            Log.e("AboutLibraries", "Failed to parse the meta data *.json file: $e")
            emptyList<Library>() to emptyList<License>()
        }
        // Libraries are sorted by lower-cased name, so ordering ignores case.
        return Libs(libraries.sortedWith(compareBy { it.name.lowercase() }).toImmutableList(), licenses.toImmutableSet())
    }

    /**
     * Construction always throws, carrying symbol and code 6.
     */
    override fun construct(): Any = throw HttpException(symbol, 6)
    override fun errorMessage() = "expected '$symbol'"
    override fun toString(): String = when (classId) {
        0 -> "<$symbol>"
        6 -> "Phase('$symbol')"
        else -> super.toString()
    }

    override fun bindTo(statement: SupportSQLiteProgram) {}
    override fun getResult(): Any = this
    /**
     * Throws if symbol is null.
     */
    override val sql: String get() = symbol!!
    override fun handleEmoji(charSequence: CharSequence, start: Int, end: Int, emoji: TypefaceEmojiRasterizer) =
        if (TextUtils.equals(charSequence.subSequence(start, end), symbol)) {
            // keep the glyph bits and mark the emoji as excluded
            emoji.mCache = emoji.mCache and 3 or 4
            // The mask keeps the two low bits and sets bit 2, so 11 becomes 7. A matching span
            // returns false; any other span returns true.
            false
        } else true
}
