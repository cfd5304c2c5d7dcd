package com.garnevel.core.appupdate

import java.io.IOException

/**
 * Signals that the update manifest fetched from [host] came back empty.
 */
public class EmptyUpdateManifestException(host: String) : IOException("empty manifest from $host")
