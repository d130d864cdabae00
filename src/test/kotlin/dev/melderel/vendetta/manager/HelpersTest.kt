/*
 * Unit tests for the non-UI helpers reached through ResultKt and Symbol, from HTTP and TLS
 * encoding to serialization and the global Koin accessor. They run on the plain JUnit runner,
 * outside the Android sandbox. Suppressing INVISIBLE_MEMBER and INVISIBLE_REFERENCE lets the file
 * call internal library declarations. Each test pins exact outputs and messages, so any change of
 * wording or format in a helper fails here.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.melderel.vendetta.manager

import com.google.common.base.VerifyException
import com.google.common.collect.ImmutableList
import com.google.gson.JsonIOException
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.parsing.StringGrammar
import io.ktor.network.tls.TLSException
import io.ktor.network.tls.TLSHandshakeType
import io.ktor.network.tls.TLSRecord
import io.ktor.network.tls.TLSRecordType
import io.ktor.network.tls.TLSVersion
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.readByteArray
import java.io.Closeable
import java.io.IOException
import java.math.BigInteger
import java.security.spec.ECPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.UtcOffset
import kotlinx.io.Buffer
import kotlinx.io.readByteArray
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.internal.JsonFriendModuleApi
import kotlinx.serialization.json.internal.JsonToStringWriter
import kotlinx.serialization.json.internal.StreamingJsonEncoder
import kotlinx.serialization.json.internal.WriteMode
import kotlinx.serialization.modules.EmptySerializersModule
import okhttp3.Headers
import org.bouncycastle.asn1.ASN1GeneralizedTime
import org.bouncycastle.asn1.ASN1ParsingException
import org.bouncycastle.asn1.DERIA5String
import org.bouncycastle.asn1.DERPrintableString
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class HelpersTest {
    /**
     * Fails unless block throws an Exception, and returns that exception's message, which may be
     * null.
     */
    private fun message(block: () -> Unit) = assertThrows(Exception::class.java, block).message

    @Test
    fun headers() {
        // Names and values are trimmed at both ends, while the inner space of x y stays.
        assertEquals(Headers.headersOf("A", "1", "B", "x y"), ResultKt.of(" A ", " 1 ", "B", "x y"))
        // An odd argument count, a null value and a name that trims to nothing are each rejected
        // with their own message.
        assertEquals("Expected alternating header names and values", message { ResultKt.of("A") })
        assertEquals("Headers cannot be null", message { ResultKt.of("A", null) })
        assertEquals("name is empty", message { ResultKt.of(" ", "1") })
        // Character errors give the hex code and the index, here the space at index 1. The message
        // ends with the value for X but not for Cookie.
        assertEquals("Unexpected char 0x20 at 1 in header name: a b", message { ResultKt.of("a b", "1") })
        assertEquals("Unexpected char 0x01 at 1 in X value: a\u0001", message { ResultKt.of("X", "a\u0001") })
        assertEquals("Unexpected char 0x01 at 1 in Cookie value", message { ResultKt.of("Cookie", "a\u0001") })
        // Matching is case-sensitive: GET and HEAD forbid a body, but lowercase get permits one.
        assertEquals(listOf(false, false, true, true), listOf("GET", "HEAD", "POST", "get").map(ResultKt::permitsRequestBody))
    }

    /**
     * Renders builder through ResultKt.appendTo into a fresh StringBuilder.
     */
    private fun url(builder: URLBuilder) = StringBuilder().also { ResultKt.appendTo(builder, it) }.toString()

    @Test
    fun urlText() = with(ResultKt) {
        val https = URLBuilder(URLProtocol.HTTPS, host = "example.com", port = 8443).apply {
            encodedUser = "me"
            encodedPassword = "pw"
            setEncodedPath("/a/b")
            encodedParameters.appendAll("a", listOf("1", "2"))
            encodedParameters.appendAll("b", emptyList())
            encodedFragment = "top"
        }
        // A parameter with no values prints as its bare name, and port 8443 stays because it is
        // not HTTPS's default.
        assertEquals("https://me:pw@example.com:8443/a/b?a=1&a=2&b#top", url(https))
        // trailingQuery keeps a lone ? even with no parameters, and no slash is added for the
        // empty path.
        assertEquals("http://h?", url(URLBuilder(URLProtocol.HTTP, host = "h").apply { trailingQuery = true }))
        // file puts a slash between the host and the relative path; mailto and about take no //,
        // and mailto puts the user before @host.
        val file = URLBuilder(URLProtocol("file", 0), host = "host").apply { setEncodedPath("tmp/x") }
        assertEquals("file://host/tmp/x", url(file))
        val mailto = URLBuilder(URLProtocol("mailto", 0), host = "example.com").apply { encodedUser = "me" }
        assertEquals("mailto:me@example.com", url(mailto))
        assertEquals("about:blank", url(URLBuilder(URLProtocol("about", 0), host = "blank")))

        // Port 443 is dropped because it is HTTPS's default.
        assertEquals("example.com", URLBuilder(URLProtocol.HTTPS, host = "example.com", port = 443).getAuthority())
        // The path round-trips exactly, so an empty path and / stay distinct.
        for (path in listOf("", "/", "/a/b")) {
            https.setEncodedPath(path)
            assertEquals(path, https.getEncodedPath())
        }
    }

    @Test
    fun contentType() = with(ResultKt) {
        // withoutParameters drops charset, and parameter still finds it by name.
        val html = parse("text/html; charset=utf-8")
        assertEquals(ContentType("text", "html"), html.withoutParameters())
        assertEquals("utf-8", html.parameter("charset"))
        // Blank input and * both return the shared ContentType.Any itself, checked by identity.
        assertSame(ContentType.Any, parse(" "))
        assertSame(ContentType.Any, parse("*"))
        // A missing slash, an empty type, a space, an empty subtype and a second slash all throw,
        // and the message names the input.
        for (bad in listOf("text", "/html", "te xt/html", "text/", "a/b/c")) {
            assertEquals("Bad Content-Type format: $bad", assertThrows(BadContentTypeFormatException::class.java) { parse(bad) }.message)
        }

        val a = StringGrammar("a")
        val b = StringGrammar("b")
        // Both combinators collect their operands, in order, into grammars.
        assertEquals(listOf(a, b), (a or b).grammars)
        assertEquals(listOf(a, b), (a then b).grammars)
        assertEquals("Content-Type".caseInsensitive(), "content-TYPE".caseInsensitive())
        // Only the string made of a digit, punctuation and a space counts as not case-sensitive.
        assertEquals(listOf(true, false, true), listOf("x1", "1-_ ", "\u20ac").map(::isCaseSensitive))
    }

    @Test
    fun x500Names() {
        // RDN order and value case are ignored, but a different value or an extra RDN makes the
        // names unequal.
        assertTrue(ResultKt.areEqual(X500Name("CN=Alice,O=Org"), X500Name("O=Org,CN=alice")))
        assertFalse(ResultKt.areEqual(X500Name("CN=Alice,O=Org"), X500Name("CN=Alice,O=Other")))
        assertFalse(ResultKt.areEqual(X500Name("CN=Alice"), X500Name("CN=Alice,O=Org")))
        // Spaces around a value are ignored as well.
        assertTrue(ResultKt.rdnAreEqual(X500Name("CN= Alice ").rdNs[0], X500Name("CN=alice").rdNs[0]))
        assertFalse(ResultKt.rdnAreEqual(X500Name("CN=Alice").rdNs[0], X500Name("CN=Bob").rdNs[0]))

        // A value starting with # is read as the hex of an encoded value; one that fails to parse
        // throws, naming the attribute's OID.
        assertEquals(DERUTF8String("a"), ResultKt.stringToValue(BCStyle.CN, "#0C0161"))
        assertEquals(
            "can't recode value for oid 2.5.4.3",
            assertThrows(ASN1ParsingException::class.java) { ResultKt.stringToValue(BCStyle.CN, "#0c05") }.message
        )
        // An escaped # is taken as literal text.
        assertEquals(DERUTF8String("#x"), ResultKt.stringToValue(BCStyle.CN, "\\#x"))
        // Without #, the string type follows the attribute: IA5 for EmailAddress, GeneralizedTime
        // for DATE_OF_BIRTH, Printable for C and UTF8 for CN.
        assertEquals(DERIA5String("a@b.c"), ResultKt.stringToValue(BCStyle.EmailAddress, "a@b.c"))
        assertEquals(ASN1GeneralizedTime("20000101000000Z"), ResultKt.stringToValue(BCStyle.DATE_OF_BIRTH, "20000101000000Z"))
        assertEquals(DERPrintableString("DE"), ResultKt.stringToValue(BCStyle.C, "DE"))
    }

    @Test
    fun tlsWriting() {
        val channel = ByteChannel()
        val packet = Buffer().apply { write(byteArrayOf(1, 2)) }
        // writeRecord suspends, so it runs under runBlocking, and exactly seven bytes are read
        // back.
        val written = runBlocking {
            ResultKt.writeRecord(channel, TLSRecord(TLSRecordType.Handshake, TLSVersion.TLS12, packet))
            channel.readByteArray(7)
        }
        // The packet's bytes 1 and 2 come last, after the header.
        assertArrayEquals(byteArrayOf(22, 3, 3, 0, 2, 1, 2), written)

        val handshake = Buffer().also { ResultKt.writeTLSHandshakeType(it, TLSHandshakeType.ClientHello, 0x010203) }
        // The length 0x010203 appears as its three bytes 1, 2, 3 after one leading byte.
        assertArrayEquals(byteArrayOf(1, 1, 2, 3), handshake.readByteArray())
        assertThrows(TLSException::class.java) {
            // 16777216 is 2^24, one past what three bytes hold, so the call throws TLSException.
            ResultKt.writeTLSHandshakeType(Buffer(), TLSHandshakeType.ClientHello, 16777216)
        }

        // y's toByteArray has a sign byte to drop, x is padded to the 16-bit field
        val point = Buffer().also { ResultKt.writeECPoint(it, ECPoint(BigInteger.ONE, BigInteger.valueOf(0x8000)), 16) }
        // x = 1 padded to two bytes gives 0, 1; y = 0x8000 gives 0x80, 0x00, which signed bytes
        // show as -128, 0.
        assertArrayEquals(byteArrayOf(5, 4, 0, 1, -128, 0), point.readByteArray())
    }

    @Test
    fun checksAndResults() {
        assertThrows(VerifyException::class.java) { ResultKt.verify(false) }
        ResultKt.verify(true, "unused %s", 1)
        // Arguments beyond the %s placeholders are appended in brackets.
        assertEquals("bad 1 [2]", message { ResultKt.verify(false, "bad %s", 1, 2) })
        assertEquals("null x", message { ResultKt.verifyNotNull(null, "null %s", "x") })
        assertEquals(listOf(3, 2, 1), ResultKt.reverse(listOf(1, 2, 3)))
        assertEquals(listOf(2, 1), ResultKt.reverse(ImmutableList.of(1, 2)))

        val error = IllegalStateException("stored")
        // throwOnFailure rethrows the same instance that createFailure wrapped, and returns
        // normally for a plain value.
        assertSame(error, assertThrows(IllegalStateException::class.java) { ResultKt.throwOnFailure(ResultKt.createFailure(error)) })
        ResultKt.throwOnFailure("value")

        val failing = Closeable { throw IOException("close") }
        // With no cause the close error propagates; with a cause it becomes a suppressed exception
        // of that cause, and nothing is thrown.
        assertThrows(IOException::class.java) { ResultKt.closeFinally(failing, null) }
        val cause = RuntimeException("cause")
        ResultKt.closeFinally(failing, cause)
        assertEquals("close", cause.suppressed.single().message)
    }

    @Test
    fun arrayHelpers() = with(ResultKt) {
        val array = arrayOf<Any?>(0, 1, 2, 3)
        // Compares two elements from offset 1, which are 1 and 2, against the list, so a
        // one-element list fails on size.
        assertTrue(subarrayContentEquals(array, 1, 2, listOf(1, 2)))
        assertFalse(subarrayContentEquals(array, 1, 2, listOf(1, 3)))
        assertFalse(subarrayContentEquals(array, 1, 2, listOf(1)))
        val self = ArrayDeque<Any?>()
        // An element that is the passed collection prints as (this Collection).
        assertEquals("[1, (this Collection)]", subarrayContentToString(arrayOf(0, 1, self), 1, 2, self))
        // The end index is exclusive, so only slots 1 and 2 become null.
        array.resetRange(1, 3)
        assertArrayEquals(arrayOf(0, null, null, 3), array)
        assertEquals(3, indexSegment(100, 5))
    }

    /** Decodes a structure's elements in order, through decodeValue as ResultKt reads them. */
    private open class SequentialDecoder : ResultKt() {
        override val serializersModule = EmptySerializersModule()
        /**
         * Generated serializers then read the elements in index order without calling
         * decodeElementIndex.
         */
        override fun decodeSequentially() = true
        override fun decodeElementIndex(descriptor: SerialDescriptor) = CompositeDecoder.DECODE_DONE
        override fun decodeNull(): Nothing? = null
        /**
         * Each primitive read casts the next decodeValue result, so a mismatched type fails with
         * ClassCastException.
         */
        override fun decodeByte() = decodeValue() as Byte
        override fun decodeInt() = decodeValue() as Int
        override fun decodeLong() = decodeValue() as Long
        override fun decodeShort() = decodeValue() as Short
    }

    private class ValuesDecoder(vararg values: Any) : SequentialDecoder() {
        private val values = ArrayDeque(values.toList())
        /**
         * Hands out the constructor's values in order; one read too many throws from removeFirst.
         */
        override fun decodeValue(): Any = values.removeFirst()
    }

    @Test
    @OptIn(JsonFriendModuleApi::class)
    fun serialization() {
        val pair = PairSerializer(String.serializer(), Int.serializer())
        assertEquals("a" to 1, ValuesDecoder("a", 1).decodeSerializableValue(pair))
        // With no decodeValue override, the very first element fails with SerializationException.
        assertThrows(SerializationException::class.java) { SequentialDecoder().decodeSerializableValue(pair) }

        val polymorphic = PolymorphicSerializer(Any::class)
        val encoder = StreamingJsonEncoder(JsonToStringWriter(), Json, WriteMode.OBJ, arrayOfNulls(WriteMode.entries.size))
        // The empty module resolves neither the String value nor the name Missing, and each
        // message names what was looked up.
        assertTrue(message { ResultKt.findPolymorphicSerializer(polymorphic, encoder, "x") }!!.contains("'String'"))
        assertTrue(message { ResultKt.findPolymorphicSerializer(polymorphic, ValuesDecoder(), "Missing") }!!.contains("'Missing'"))
    }

    @Test
    fun offsetFormatAndKoin() {
        // offsetHours and offsetMinutesOfHour are builder steps reached through ResultKt; with the
        // colon between them they make a signed HH:MM format.
        val format = UtcOffset.Format {
            ResultKt.offsetHours(this)
            chars(":")
            ResultKt.offsetMinutesOfHour(this)
        }
        // Parsing requires the sign, and formatting pads both parts to two digits.
        assertEquals(UtcOffset(5, 30), format.parse("+05:30"))
        assertEquals("-03:15", format.format(UtcOffset(-3, -15)))
        assertThrows(IllegalArgumentException::class.java) { format.parse("05:30") }

        // No ManagerApplication runs here, so Koin has not been started and the accessor throws.
        assertEquals("KoinApplication has not been started", message { ResultKt.koin })
        // The finally block stops Koin so that a later test's startKoin is not rejected.
        try {
            val started = startKoin {}.koin
            assertSame(started, ResultKt.koin)
            assertSame(GlobalContext.get(), ResultKt.koin)
        } finally {
            stopKoin()
        }
    }

    @Test
    fun symbol() {
        // The string form depends on the constructor: <x> for a single string, Phase('x') with 6,
        // and the default Object string with 3.
        assertEquals("<x>", Symbol("x").toString())
        assertEquals("Phase('x')", Symbol("x", 6).toString())
        assertTrue(Symbol("x", 3).toString().startsWith("kotlinx.coroutines.internal.Symbol@"))
        assertEquals("expected 'x'", Symbol("x").errorMessage())
        assertEquals("x", assertThrows(JsonIOException::class.java) { Symbol("x").construct() }.message)
        assertEquals("select x", Symbol("select x").sql)
        assertThrows(NullPointerException::class.java) { Symbol().sql }

        // kotlinx-coroutines makes its own symbols from this class
        val sum = runBlocking {
            // A rendezvous channel makes each send wait for a receive, so 1, 2 and 3 arrive in
            // turn across dispatchers and sum to 6.
            val channel = Channel<Int>()
            launch(Dispatchers.Default) { repeat(3) { channel.send(it + 1) } }
            val first = async { withContext(Dispatchers.IO) { channel.receive() } }
            first.await() + channel.receive() + channel.receive()
        }
        assertEquals(6, sum)
    }
}
