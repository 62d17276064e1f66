/*
 * Routes targets containing "://" to the URL check, others to the host-and-port check, printing
 * any refusal.
 */
package com.ellelin.node

// Example caller: a target ("scheme://..." or "host:port"), then allowlist entries.
fun main(args: Array<String>) {
    val target = args[0]
    val allowlist = args.drop(1)
    val reason = if ("://" in target) {
        Security.checkFetchUrl(target, allowlist)
    } else {
        // Splits at the last colon: "h:443" becomes host "h", port 443.
        Security.checkConnectTarget(target.substringBeforeLast(":"), target.substringAfterLast(":").toInt(), allowlist)
    }
    println(reason ?: "allowed")
}
