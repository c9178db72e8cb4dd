/*
 * Builds the JSON fixtures the tests share. scenario makes an Xray-style config with remarks and
 * one outbound whose vnext points at a host and port. subscriptionFile writes such configs as one
 * JSON array to a temporary file for SubscriptionServer to serve. forgetViewModelFactory reaches
 * the private static field by reflection, so a rename of that field in the lifecycle library makes
 * getDeclaredField throw NoSuchFieldException.
 */
package ru.solviro.android

import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** One Xray scenario whose first outbound points at [host]:[port]. */
fun scenario(name: String, port: Int, host: String = "127.0.0.1", protocol: String = "vless"): JSONObject =
    JSONObject().put("remarks", name).put("outbounds", JSONArray().put(JSONObject().put("protocol", protocol)
        .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", host).put("port", port))))))

/**
 * With no arguments this writes "[]", which the repository tests use for a subscription that has
 * no routes.
 */
fun subscriptionFile(vararg scenarios: JSONObject): File =
    File.createTempFile("subscription", ".json").apply { deleteOnExit(); writeText(JSONArray(scenarios.toList()).toString()) }

/**
 * AndroidViewModelFactory keeps the first Application in a static field; Robolectric starts a new
 * Application for every test, so the next test's SaifViewModel would get an old repository.
 */
fun forgetViewModelFactory() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
