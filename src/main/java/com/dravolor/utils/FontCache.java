package com.dravolor.utils;

/**
 * The older package's name for {@link com.dravolor.util.FontCache}.
 */
public class FontCache extends com.dravolor.util.FontCache {
}
