/*
 * Pins Security's contract: the check functions return null to allow or a fixed reason string to
 * refuse, and each expected string must match those messages exactly.
 */
package com.ellelin.node

import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SecurityTest {
    /**
     * A literal address needs no DNS lookup, and isPrivateIp must class it as public for the allow
     * cases to pass.
     */
    private val public = "203.0.113.10"

    @Test
    fun checkFetchUrlAllowsAllowlistedPublicUrl() {
        assertNull(Security.checkFetchUrl("https://$public/path", listOf(public)))
    }

    @Test
    fun checkConnectTargetVetsPortAndHost() {
        assertNull(Security.checkConnectTarget(public, 8443, listOf(public)))
        assertEquals("port 22 not allowed", Security.checkConnectTarget(public, 22, listOf(public)))
        // Host matching ignores case: "LocalHost" passes the "localhost" entry and is refused only
        // once its address resolves.
        assertEquals("resolves to private ip", Security.checkConnectTarget("LocalHost", 80, listOf("localhost")))
    }

    @Test
    fun isPrivateIpTellsPrivateFromPublic() {
        // Covers loopback, private, link-local, unspecified and multicast addresses; each address
        // string doubles as the failure message.
        for (a in listOf("127.0.0.1", "10.1.2.3", "169.254.1.1", "0.0.0.0", "224.0.0.1")) {
            assertTrue(Security.isPrivateIp(InetAddress.getByName(a)), a)
        }
        assertFalse(Security.isPrivateIp(InetAddress.getByName(public)))
    }

    @Test
    fun malformedHostlessAndOtherSchemesAreRejected() {
        assertEquals("malformed url", Security.checkFetchUrl("http://bad host/", listOf(public)))
        assertEquals("missing host", Security.checkFetchUrl("file:///etc/passwd", listOf(public)))
        assertEquals("scheme not allowed", Security.checkFetchUrl("ftp://$public/", listOf(public)))
    }

    @Test
    fun schemeDefaultPortStandsInForAMissingPort() {
        assertNull(Security.checkFetchUrl("http://$public/", listOf(public)))
        // Without a port, the scheme default of 80 for http is checked, so the bare URL passes
        // while an explicit 8081 is refused.
        assertEquals("port 8081 not allowed", Security.checkFetchUrl("http://$public:8081/", listOf(public)))
    }

    @Test
    fun negationWinsWhereverItStands() {
        val url = "https://api.example.invalid/"
        // A "!" entry matching the host rejects it wherever it stands, even when a broader entry
        // also matches.
        assertEquals("domain not allowlisted", Security.checkFetchUrl(url, listOf("!api.example.invalid", "example.invalid")))
        assertEquals("domain not allowlisted", Security.checkFetchUrl(url, listOf("example.invalid", "!api.example.invalid")))
    }

    @Test
    fun dotBoundaryAndResolution() {
        val allowlist = listOf("example.invalid", "localhost")
        // Suffix matching respects dot boundaries, so "badexample.invalid" does not match
        // "example.invalid".
        assertEquals("domain not allowlisted", Security.checkFetchUrl("https://badexample.invalid/", allowlist))
        assertEquals("dns resolution failed", Security.checkFetchUrl("https://api.example.invalid/", allowlist))
        assertEquals("resolves to private ip", Security.checkFetchUrl("http://localhost:8080/", allowlist))
    }
}
