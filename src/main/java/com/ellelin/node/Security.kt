/*
 * Vets outbound targets, returning null when a URL or host and port may be contacted and a short
 * reason string otherwise. Both entry points run the same chain: port against a fixed set, then
 * host against the allowlist, then DNS resolution. Any private, loopback, link-local, wildcard or
 * multicast address rejects the target.
 */
package com.ellelin.node

import java.net.URI

object Security {
    private val ALLOWED_PORTS = setOf(80, 443, 8080, 8443)

    fun isPrivateIp(addr: java.net.InetAddress): Boolean {
        return addr.isSiteLocalAddress || addr.isLoopbackAddress || addr.isLinkLocalAddress || 
               addr.isAnyLocalAddress || addr.isMulticastAddress
    }

    fun checkFetchUrl(url: String, allowlist: List<String>): String? {
        val uri = try { URI(url) } catch (_: Exception) { return "malformed url" }
        val host = uri.host?.lowercase() ?: return "missing host"
        
        if (uri.scheme != "https" && uri.scheme != "http") return "scheme not allowed"
        
        val port = if (uri.port == -1) {
            if (uri.scheme == "https") 443 else 80
        } else uri.port
        
        if (port !in ALLOWED_PORTS) return "port $port not allowed"
        
        if (!isAllowlisted(host, allowlist)) return "domain not allowlisted"
        
        return checkIp(host)
    }

    fun checkConnectTarget(host: String, port: Int, allowlist: List<String>): String? {
        val lowerHost = host.lowercase()
        if (port !in ALLOWED_PORTS) return "port $port not allowed"
        if (!isAllowlisted(lowerHost, allowlist)) return "domain not allowlisted"
        return checkIp(lowerHost)
    }

    /**
     * Negated entries win regardless of their position: with ["example.com", "!bad.example.com"],
     * x.bad.example.com is refused even though example.com also matches it.
     */
    private fun isAllowlisted(host: String, allowlist: List<String>): Boolean {
        // Check denylist first (negations)
        for (item in allowlist) {
            if (item.startsWith("!") && matchesDomain(host, item.drop(1))) {
                return false
            }
        }
        // Check allowlist
        for (item in allowlist) {
            if (!item.startsWith("!") && matchesDomain(host, item)) {
                return true
            }
        }
        return false
    }

    private fun matchesDomain(host: String, pattern: String): Boolean {
        // The leading dot keeps notexample.com from matching example.com.
        return host == pattern || host.endsWith(".$pattern")
    }

    private fun checkIp(host: String): String? {
        return try {
            // Every resolved address must pass, so one private address among several rejects the
            // host, and a failed lookup rejects it too.
            val addresses = java.net.InetAddress.getAllByName(host)
            for (addr in addresses) {
                if (isPrivateIp(addr)) {
                    return "resolves to private ip"
                }
            }
            null
        } catch (_: Exception) {
            "dns resolution failed"
        }
    }
}
