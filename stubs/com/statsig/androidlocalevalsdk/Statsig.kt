// A stand-in for Statsig's on-device evaluation SDK, which no reachable registry serves. It holds
// only the members this library calls: it keeps the global user and the environment, answers gate
// checks from a table that stays empty unless a test puts a gate into it (no project definition
// can be downloaded here), and writes events to the Android log.
package com.statsig.androidlocalevalsdk

import android.app.Application
import android.util.Log

private const val logTag = "Statsig"

object Statsig {
    private val client = StatsigClient()

    fun getClient(): StatsigClient = client
}

class StatsigClient {
    /** Gate name to result; a gate that is not here fails. */
    val gates: MutableMap<String, Boolean> = mutableMapOf()

    private var globalUser: StatsigUser? = null

    suspend fun initialize(application: Application, sdkKey: String, options: StatsigOptions?) {
        require(sdkKey.isNotBlank()) { "Statsig needs an SDK key" }
        Log.i(logTag, "initialized for ${application.packageName} with environment ${options?.environment}")
    }

    fun getGlobalUser(): StatsigUser? = globalUser

    fun setGlobalUser(user: StatsigUser) {
        globalUser = user
    }

    fun checkGate(user: StatsigUser?, gateName: String): Boolean = gates[gateName] ?: false

    fun logEvent(user: StatsigUser?, eventName: String, value: String?, metadata: Map<String, String>?) {
        val userID = (user ?: globalUser)?.userID
        Log.i(logTag, "event $eventName value=$value metadata=$metadata user=$userID")
    }
}

class StatsigUser(val userID: String?) {
    private var email: String? = null

    fun getEmail(): String? = email

    fun setEmail(email: String?) {
        this.email = email
    }
}

class StatsigOptions {
    val environment: MutableMap<String, String> = mutableMapOf()

    fun setEnvironmentParameter(key: String, value: String) {
        environment[key] = value
    }
}
