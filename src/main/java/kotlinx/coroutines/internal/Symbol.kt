/*
 * Symbol carries one string that serves whichever role the caller needs. It can name a tag in
 * toString, fill a parser error message or become the message of the exception construct throws.
 * It can also be the SQL of an argument-free query, or hold the library metadata JSON that build
 * parses. build reads licences first and indexes them by hash so toLibrary can resolve each
 * library's licence hashes. A null string throws, while any parse failure is logged and gives an
 * empty Libs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.internal

import android.util.Log
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import com.google.gson.JsonIOException
import com.google.gson.internal.ObjectConstructor
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.entity.Developer
import com.mikepenz.aboutlibraries.entity.Funding
import com.mikepenz.aboutlibraries.entity.Library
import com.mikepenz.aboutlibraries.entity.License
import com.mikepenz.aboutlibraries.entity.Organization
import com.mikepenz.aboutlibraries.entity.Scm
import kotlinx.collections.immutable.toImmutableList
import kotlinx.collections.immutable.toImmutableSet
import kotlinx.datetime.internal.format.parser.NumberConsumptionError
import org.json.JSONObject

internal class Symbol : SupportSQLiteQuery, ObjectConstructor<Any>,
    NumberConsumptionError {
    @JvmField val classId: Int
    @JvmField var symbol: String? = null

    constructor() {
        // classId 5 has no case in toString, so this form prints the default object text.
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

    // kotlinx-coroutines creates its symbols with the name alone; classId 0 prints them as <name>
    constructor(symbol: String) : this(symbol, 0)

    /**
     * Parses the library metadata JSON held in [symbol].
     */
    fun build(): Libs {
        val data = symbol
            ?: throw IllegalStateException("Please provide the required library data via the available APIs.\nDepending on the platform this can be done for example via `LibsBuilder().withJson()`.\nFor Android there exists an `LibsBuilder.withContext()`, automatically loading the `aboutlibraries.json` file from the `raw` resources folder.\nWhen using compose or other parent modules, please check their corresponding APIs.")
        val (libraries, licenses) = try {
            val metaData = JSONObject(data)
            val licenses = ResultKt.forEachObject(metaData.getJSONObject("licenses")) as List<License>
            // associateBy keeps the last licence when a hash repeats.
            val licensesByHash = licenses.associateBy { it.hash }
            val libraries = ResultKt.forEachObject(metaData.getJSONArray("libraries")) { it.toLibrary(licensesByHash) } as List<Library>
            libraries to licenses
        } catch (e: Throwable) {
            Log.e("AboutLibraries", "Failed to parse the meta data *.json file: $e")
            // Any failure, such as a missing key, discards both lists instead of keeping a partial
            // result.
            emptyList<Library>() to emptyList<License>()
        }
        // Names are compared lowercased, so beta sorts before Zeta.
        return Libs(libraries.sortedWith(compareBy { it.name.lowercase() }).toImmutableList(), licenses.toImmutableSet())
    }

    /**
     * Construction always throws, carrying symbol.
     */
    override fun construct(): Any = throw JsonIOException(symbol)
    override fun errorMessage() = "expected '$symbol'"
    /**
     * classId 0 prints <name> and 6 prints Phase('name'); every other id falls back to
     * Any.toString.
     */
    override fun toString(): String = when (classId) {
        0 -> "<$symbol>"
        6 -> "Phase('$symbol')"
        else -> super.toString()
    }

    /**
     * There is nothing to bind because argCount is 0; sql is the symbol itself and throws when
     * symbol is null.
     */
    override fun bindTo(statement: SupportSQLiteProgram) {}
    override val argCount: Int get() = 0
    override val sql: String get() = symbol!!
}

/**
 * A library of the AboutLibraries JSON, with its licences looked up by the hashes it lists.
 */
private fun JSONObject.toLibrary(licensesByHash: Map<String, License>): Library {
    // getString throws when uniqueId is absent, unlike the optString reads below.
    val uniqueId = getString("uniqueId")
    val developers = ResultKt.forEachObject(optJSONArray("developers")) {
        Developer(it.optString("name", null), it.optString("organisationUrl", null))
    } as List<Developer>
    // Unknown hashes are dropped and a missing array gives an empty list; for example, hashes [a,
    // x] with only a known yield one licence.
    val licenses = optJSONArray("licenses")?.let { hashes ->
        (0 until hashes.length()).mapNotNull { licensesByHash[hashes.getString(it)] }
    }.orEmpty()
    val funding = ResultKt.forEachObject(optJSONArray("funding")) {
        Funding(it.getString("platform"), it.getString("url"))
    } as List<Funding>
    // name falls back to uniqueId; organization and scm are null when their objects are absent.
    return Library(
        uniqueId, optString("artifactVersion", null), optString("name", uniqueId), optString("description", null),
        optString("website", null), developers.toImmutableList(),
        optJSONObject("organization")?.let { Organization(it.getString("name"), it.optString("url", null)) },
        optJSONObject("scm")?.let {
            Scm(it.optString("connection", null), it.optString("developerConnection", null), it.optString("url", null))
        },
        licenses.toImmutableSet(), funding.toImmutableSet(), optString("tag", null)
    )
}
