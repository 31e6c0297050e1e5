/*
 * Replaces AssetManager's native listing in Robolectric from API 34 on. It asks
 * ShadowArscAssetManager10 for the names, keeps only the first path segment of each, and drops
 * repeats in first-seen order. A folder holding en/words.txt and en/tasks.bin therefore lists just
 * en, which lets Loader find the language folders.
 */
package com.obnovia.likekids.grammar;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The host's fix, not the app's: Robolectric lists an asset folder's files with their sub-paths
 * ("en/words.txt") and never the sub-folders themselves, as Android does ("en").
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetFolders extends ShadowArscAssetManager14
{
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException
	{
		final String[] names = ShadowArscAssetManager10.nativeList(ptr, path);
		if (names == null)
		{
			// A null listing is passed through unchanged.
			return null;
		}
		final Set<String> entries = new LinkedHashSet<String>();
		for (final String name : names)
		{
			// A name without a slash stays as it is.
			entries.add(name.split("/")[0]);
		}
		return entries.toArray(new String[0]);
	}
}
