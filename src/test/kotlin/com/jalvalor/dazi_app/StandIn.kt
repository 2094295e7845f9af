package com.jalvalor.dazi_app

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Starts the server stand-in (stubs/server) once per test JVM on free ports and points the app at it through
 * the system properties that ApiBase and ColyseusClient read. Its console (the SMS codes) is kept in a
 * StringBuffer stored in the system properties, so every Robolectric sandbox sees the same one.
 */
object StandIn {
    private const val CONSOLE = "dazi.standin.console"

    val console: StringBuffer get() = System.getProperties()[CONSOLE] as StringBuffer

    fun start() = synchronized(CONSOLE.intern()) {
        if (System.getProperties()[CONSOLE] != null) return
        val buf = StringBuffer()
        val pb = ProcessBuilder("node", "stubs/server/server.js").directory(File(".").absoluteFile).redirectErrorStream(true)
        pb.environment()["API_PORT"] = "0"
        pb.environment()["MATCH_PORT"] = "0"
        val p = pb.start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val ready = CountDownLatch(1)
        thread(isDaemon = true) {
            p.inputStream.bufferedReader().forEachLine { line ->
                buf.append(line).append('\n')
                Regex("stand-in ready api=(\\d+) match=(\\d+)").find(line)?.let {
                    System.setProperty("dazi.api.base", "http://127.0.0.1:${it.groupValues[1]}")
                    System.setProperty("dazi.match.endpoint", "http://127.0.0.1:${it.groupValues[2]}")
                    ready.countDown()
                }
            }
        }
        check(ready.await(60, TimeUnit.SECONDS)) { "server stand-in did not start: $buf" }
        System.getProperties()[CONSOLE] = buf
    }

    /** The last SMS code the stand-in printed for [phone] (its console line may arrive just after the reply). */
    fun smsCode(phone: String): String {
        repeat(100) {
            Regex("SMS code for $phone: (\\d{6})").findAll(console).lastOrNull()?.let { return it.groupValues[1] }
            Thread.sleep(50)
        }
        error("no SMS code for $phone")
    }
}
