/*
 * Subclass of androidx FileProvider that adds or overrides nothing.
 */
package com.pelmerio.airgood.Util;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
