/*
 * An extension's id, as it appears in manifests, records and the /ext/{extensionId} routes.
 */
package com.jetbrains.daemon.extensions.impl

typealias ExtensionId = String
